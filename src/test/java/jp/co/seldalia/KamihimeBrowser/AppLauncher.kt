package jp.co.seldalia.KamihimeBrowser

import android.content.pm.PackageManager

import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The start command of the README (not one of the tests): Android's part under Robolectric. Starts
 * the app from its launcher against the stand-in game server, grants the phone-state permission as
 * a player would, and prints the screens that come up and the page the game screen loads.
 */
class AppLauncher : AppTest() {
    @Test
    fun start() {
        val splash = launchSplash()
        println("screen up: SplashActivity")
        val next = shadowOf(splash).nextStartedActivity
        println("after 1500 ms: splash finishing=" + splash.isFinishing + ", starts " + next.component!!.shortClassName)

        val game = Robolectric.buildActivity(WebviewActivity::class.java, next).setup().get()
        deliverPermission(game, PackageManager.PERMISSION_GRANTED)
        println("screen up: WebviewActivity, READ_PHONE_STATE granted")
        println("user agent: " + game.webView!!.settings.userAgentString)
        println("page loaded: " + shadowOf(game.webView).lastLoadedUrl)
    }
}
