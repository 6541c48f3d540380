package jp.co.seldalia.KamihimeBrowser

import android.app.Activity
import android.view.View

/**
 * Hides the navigation again, with the flags the activity set, whenever the system bars come back.
 */
class SystemUiVisibilityListener(private val activity: Activity) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        if (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0) {
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }
}
