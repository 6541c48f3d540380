/*
 * Full-screen maintenance screen that hides the navigation bar and relaunches the splash screen
 * whenever the user comes back to it, so the startup checks run again.
 */
package jp.co.seldalia.KamihimeBrowser

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity

class MaintenanceActivity : AppCompatActivity() {

    companion object{
        var running: Boolean = false
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance)

        // Hide navigation bar
        this.window.decorView.apply { systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE }

        Log.d("mainte", "activiti")
    }

    override fun onRestart() {
        // onRestart follows only onStop, so a mere pause does not relaunch; this activity is not
        // finished and stays on the back stack.
        startActivity(Intent(this@MaintenanceActivity, SplashActivity::class.java));

        super.onRestart()
    }
}
