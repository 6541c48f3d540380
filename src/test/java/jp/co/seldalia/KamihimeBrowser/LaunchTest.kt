/*
 * Covers SplashActivity before the game screen: the API base URL and platform settings it loads,
 * the domain request it sends, and its hand-off to WebviewActivity at 1500 ms. Two tests check how
 * the server's release type or a failed version check changes that path.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.AlertDialog
import android.content.Intent

import com.johren.game.sdk.JohrenSdk

import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class LaunchTest : AppTest() {
    @Test
    fun launchSetsUpAndHandsOnToTheGameAfterTheSplashTime() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("http://127.0.0.1:18765", EnvConfig.getString(R.string.api_server_url))
        assertEquals("kamihime", JohrenSdk.getSettings().gameName)
        // At 1400 ms nothing has started; the extra 100 ms, reaching 1500, starts WebviewActivity
        // and finishes the splash.
        idle(1400)
        assertNull(startedActivity(splash))

        idle(100)
        assertEquals(WebviewActivity::class.java.name, startedActivity(splash).component!!.className)
        assertTrue(splash.isFinishing)
        assertTrue(server.requests.contains("POST /tell_me_domain"))
    }

    @Test(timeout = 30_000)
    fun failedVersionCheckKeepsTheLastAnswerAndHandsOnToTheGame() {
        // The first launch leaves an answer behind. The second, with version checks failing, must
        // still hand on, and the timeout ends the test if the check blocks.
        launchSplash()
        server.versionCheckDown = true
        val splash = launchSplash()
        assertEquals(WebviewActivity::class.java.name, startedActivity(splash).component!!.className)
    }

    @Test
    fun reviewSwitchesBothServersBeforeTheGameStarts() {
        // This release type makes the app add a path after the port to the API base before
        // sign-in, so both the token request and the game page use the longer base.
        server.releaseType = "review"
        val activity = launchGame()

        assertEquals("http://127.0.0.1:18765/review", EnvConfig.getString(R.string.api_server_url))
        assertTrue(server.requests.contains("POST /review/auth/tokens"))
        assertEquals("http://127.0.0.1:18765/review/front/cocos2d-proj/components-sp/nativetop/index.html",
            shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun deprecatedShowsAnUpdateDialogThatStaysAndOpensTheStorePage() {
        server.releaseType = "deprecated"
        val splash = launchSplash()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        assertNull(startedActivity(splash))

        // The dialog cannot be dismissed. Its positive button opens the store page with
        // ACTION_VIEW and a new dialog then shows, while the splash never finishes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val store = startedActivity(splash)
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("http://general.sandbox.menu.localhost/games/app/kamihime", store.dataString)
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertFalse(splash.isFinishing)
    }
}
