/*
 * Follows WebviewActivity from launch to the loaded game page while each test sets the server's
 * flags before or during launch. Steps run in a fixed order: the server gate, then awaitRequests
 * for background requests, then idle for what they post to the main thread. Only after that are
 * loaded URLs, dialogs and started activities read.
 */
package jp.co.seldalia.KamihimeBrowser

import android.content.pm.PackageManager

import java.util.concurrent.CountDownLatch

import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig
import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Maintenance, sign-in, session data and link routing as the game screen starts. */
class StartTest : AppTest() {
    private val page = "http://127.0.0.1:18765/front/cocos2d-proj/components-sp/nativetop/index.html"

    @Test
    fun maintenanceBlanksTheGameAndShowsTheMaintenanceScreen() {
        // probeGate holds the server's answer to the maintenance probe until it is counted down,
        // so the screen can be seen before that answer arrives.
        server.maintenance = true
        val probeGate = CountDownLatch(1)
        server.probeGate = probeGate
        val intent = startedActivity(launchSplash())
        val activity = Robolectric.buildActivity(WebviewActivity::class.java, intent).setup().get()
        idle()
        // The screen is up while the probe waits for its answer.
        assertNull(shadowOf(activity.webView).lastLoadedUrl)

        // Releasing the gate, waiting for the request and then idling lets the answer blank the
        // WebView and start MaintenanceActivity.
        probeGate.countDown()
        awaitRequests()
        idle()
        assertEquals("about:blank", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(MaintenanceActivity::class.java.name, startedActivity(activity).component!!.className)
    }

    @Test
    fun maintenanceScreenStartsTheSplashWhenTheGameComesBack() {
        // Pausing, stopping and restarting the maintenance screen is what makes it start
        // SplashActivity again.
        val maintenance = Robolectric.buildActivity(MaintenanceActivity::class.java).setup().pause().stop().restart().get()
        assertEquals(SplashActivity::class.java.name, startedActivity(maintenance).component!!.className)
    }

    @Test
    fun grantedPermissionSignsInAndLoadsTheGamePage() {
        val activity = launchGame()
        val webView = activity.webView!!

        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.startsWith("KAMIHIME-BROWSER"))
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(bridge(activity))
        assertTrue(server.requests.contains("POST /auth/tokens"))
        assertNotNull(KHStorageManager.readDeviceId(activity))
        assertNotNull(KHStorageManager.accessToken)
    }

    @Test
    fun deniedPermissionLeavesTheScreenAsItIs() {
        val activity = launchGame(grant = PackageManager.PERMISSION_DENIED)
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun refusedOrUnreachableSignInShowsLoginFailedAndOkRetries() {
        // A refused token shows the sign-in failure dialog, and its OK button tries the sign-in
        // again.
        server.refuseTokens = true
        val activity = launchGame()
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("ログイン失敗", shadowOf(dialog).title)

        // Nothing listens on port 1: the retry gets no answer at all.
        EnvConfig.setKhEnvSwitcher(JSONObject().put("api_server_url", "http://127.0.0.1:1"))
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val offline = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame(dialog, offline)
        assertEquals("ログイン失敗", shadowOf(offline).title)

        // With the default URL back and tokens accepted, the third attempt loads the game page.
        EnvConfig.setKhEnvSwitcher(JSONObject())
        server.refuseTokens = false
        offline.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(page, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun signInDuringMaintenanceShowsTheMaintenanceScreen() {
        // A null grant leaves the permission unanswered, so maintenance can be switched on after
        // launch and met by the sign-in that the grant then starts.
        val activity = launchGame(grant = null)
        server.maintenance = true
        deliverPermission(activity, PackageManager.PERMISSION_GRANTED)

        assertEquals(MaintenanceActivity::class.java.name, startedActivity(activity).component!!.className)
    }

    @Test
    fun finishedPageGetsSessionDataOnTheAppOriginOnly() {
        val activity = launchGame()
        val webView = shadowOf(activity.webView)
        // A page from another origin gets no script evaluated.
        activity.webView!!.loadUrl("http://other.localhost/")
        webView.performSuccessfulPageLoadClientCallbacks()
        idle()
        assertNull(webView.lastEvaluatedJavascript)

        activity.webView!!.loadUrl(page)
        webView.performSuccessfulPageLoadClientCallbacks()
        idle()
        val script = webView.lastEvaluatedJavascript
        // The init script carries the stored token, the device id, the client id and secret, the
        // app version and the platform.
        assertTrue(script.startsWith("window.sessionStorage.setItem('KHWEBVIEW_INIT','{\"token_type\":\"mac\""))
        assertTrue(script.contains("\"access_token\":\"" + KHStorageManager.accessToken!!.accessToken + "\""))
        assertTrue(script.contains("\"uuid\":\"" + KHStorageManager.readDeviceId(activity) + "\""))
        assertTrue(script.contains("\"clientId\":\"local-client\",\"clientSecret\":\"local-client-secret\",\"app_version\":\"2.3.0\",\"platform\":\"dmmgames\""))
    }

    @Test
    fun linksOutsideTheAppOriginOpenOutside() {
        val activity = launchGame()
        val client = shadowOf(activity.webView).webViewClient
        // khinfo and khinfos links become http and https and open outside, like links to any other
        // origin. Returning true keeps the WebView from loading them.
        val cases = mapOf(
            "khinfo://news.localhost/a" to "http://news.localhost/a",
            "khinfos://news.localhost/b" to "https://news.localhost/b",
            "https://other.localhost/c" to "https://other.localhost/c"
        )
        for ((link, opened) in cases) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, link))
            assertEquals(opened, startedActivity(activity).dataString)
        }
        shadowOf(activity).clearNextStartedActivities()
        // A link on the app's origin returns false, so the WebView loads it and nothing is
        // started.
        assertEquals(false, client.shouldOverrideUrlLoading(activity.webView, "http://127.0.0.1:18765/front/x.html"))
        assertNull(startedActivity(activity))
    }
}
