/*
 * Startup screen that waits 1.5 seconds and then opens the WebView activity without a transition
 * animation. When the domain check is enabled in EnvConfig, TellMeDomain is consulted first. A
 * deprecated status shows a non-cancelable dialog that sends the user to the store page, and a
 * review status replaces the environment switcher with the API's value.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.johren.game.sdk.JohrenSdk
import com.johren.game.sdk.util.JohrenUtil

import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig
import jp.co.seldalia.KamihimeBrowser.utils.TellMeDomain

class SplashActivity : AppCompatActivity() {
    // Splash screen timer
    private val SPLASH_TIME_OUT: Long = 1500

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hide navigation bar
        this.window.decorView.apply { systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE}

        // 一定時間経過後にWebViewActivityに遷移するタイマーセット
        Handler().postDelayed({
            // Back or a rotation destroyed this splash; the game is not started from it.
            if (isDestroyed) return@postDelayed
            // The flag is a string resource compared with "true", so any other value, including
            // "True", skips the domain check.
            if (EnvConfig.getString(R.string.is_use_tell_me_domain_api).equals("true")) {
            TellMeDomain.prepare()
            if (TellMeDomain.isDeprecated()){
                showDeprecated()
                // Returning here leaves the splash open and never starts WebviewActivity, so the
                // dialog becomes the only way on.
                return@postDelayed
            }

            // レビュー中の場合は、EnvConfig.khEnvSwitcherの値をAPIから取得されたものに書き換える
            if (TellMeDomain.isReview()) {
                EnvConfig.setKhEnvSwitcher(TellMeDomain.getSwitcherConfig())
            }
        }
        startActivity(Intent(this@SplashActivity, WebviewActivity::class.java))
        // Turn off animations when transferring between activities
        overridePendingTransition(0, 0)
        finish()

        }, SPLASH_TIME_OUT)
    }
    fun redirectPlayStorePage() {

        val storeLink: String = String.format(
                "http://%s",
                JohrenUtil.getMenuDomain(
                        JohrenSdk.getSettings().environment,
                        JohrenSdk.getSettings().isAdult
                )
        )
        val url: String = storeLink + "/games/app/" + JohrenSdk.getSettings().gameName
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    fun showDeprecated() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("存在更新數據")
        builder.setMessage("已公開最新版本的APP。請於平台上進行下載並更新。\n\n※版本更新時會佔用一定時間。如果有發現版本未更新的情況、請稍做一段時間後再度進行嘗試。")

        builder.setPositiveButton("OK") { di, i ->
            redirectPlayStorePage()
            // The dialog is shown again after the store opens, so the app stays blocked when the
            // user comes back.
            showDeprecated()
        }
        builder.setCancelable(false)
        builder.show()
    }
}
