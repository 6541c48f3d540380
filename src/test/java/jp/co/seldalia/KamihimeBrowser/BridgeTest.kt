/*
 * Calls WebviewActivity's page bridge directly through the KHAndroidPostMessageMethod object the
 * WebView holds, after launchGame has signed in. Each test passes one JSON argument and runs the
 * main looper with idle(). It then reads the reply from the last javascript: URL, the last
 * evaluated script or the started intent. Replies are matched with contains on whitespace-stripped
 * text, so only the quoted fragment has to appear.
 */
package jp.co.seldalia.KamihimeBrowser

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.WindowManager

import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The page's calls on the bridge, but for payments. */
class BridgeTest : AppTest() {
    @Test
    fun requestDMMLoginPostsANewTokenAndWritesTheSession() {
        val activity = launchGame()
        bridge(activity).requestDMMLogin("{}")
        idle()

        val token = KHStorageManager.accessToken!!
        // This reply's array sits in single quotes, so its quotes are unescaped. Its kid and
        // access_token must equal the token the sign-in just stored, and the session write goes
        // through evaluateJavascript instead of a URL.
        assertTrue(lastPostMessage(activity).contains("'[\"requestDMMLogin\",{\"logging_in\":true,\"kid\":${token.kid},\"access_token\":\"${token.accessToken}\""))
        val script = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(script.startsWith("window.sessionStorage.setItem('KHWEBVIEW_UPDATE','{\"logging_in\":true"))
    }

    @Test
    fun requestDMMLoginPostsNotLoggedInWhenTheTokenIsRefused() {
        val activity = launchGame()
        server.refuseTokens = true
        bridge(activity).requestDMMLogin("{}")
        idle()
        // With tokens refused, the reply closes right after logging_in false, with no kid or
        // token.
        assertTrue(lastPostMessage(activity).contains("'[\"requestDMMLogin\",{\"logging_in\":false}]'"))
    }

    @Test
    fun getClientInformationPostsTheClientSecretAndId() {
        val activity = launchGame()
        bridge(activity).getClientInformation("{}")
        idle()
        // Here the array sits inside a double-quoted string, hence a backslash before every quote.
        assertTrue(lastPostMessage(activity).contains(
            "[\\\"getClientInformation\\\",{\\\"client_secret\\\":\\\"local-client-secret\\\",\\\"client_id\\\":\\\"local-client\\\"}]"))
    }

    @Test
    fun cacheClearClearsTheWebViewCache() {
        val activity = launchGame()
        bridge(activity).cacheClear("{}")
        idle()
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
    }

    @Test
    fun versionsAreZeroUntilSetThenKept() {
        // A get before any set answers version 0. Each later get answers the last value set for
        // its own kind, 3 and 7, so the two versions are kept apart.
        val activity = launchGame()
        val bridge = bridge(activity)
        bridge.getProtocolVersion("{}")
        idle()
        assertTrue(lastPostMessage(activity).contains("getProtocolVersion\\\",{\\\"version\\\":0}"))

        bridge.setProtocolVersion("{\"version\":3}")
        bridge.setPrivacyPolicyVersion("{\"version\":7}")
        bridge.getProtocolVersion("{}")
        idle()
        assertTrue(lastPostMessage(activity).contains("getProtocolVersion\\\",{\\\"version\\\":3}"))
        bridge.getPrivacyPolicyVersion("{}")
        idle()
        assertTrue(lastPostMessage(activity).contains("getPrivacyPolicyVersion\\\",{\\\"version\\\":7}"))
    }

    /**
     * The mail call first asks the page for a value through evaluateJavascript. Answering that
     * callback with the JSON string "Agent/1" lets the app go on to build the mail.
     */
    private fun sendMail(activity: WebviewActivity) {
        bridge(activity).mail("{\"command\":\"mail\",\"title\":\"Help\",\"body\":\"It broke\",\"loginType\":\"dmm\",\"id\":\"42\"}")
        idle()
        shadowOf(activity.webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"Agent/1\"")
        idle()
    }

    @Test
    fun mailOpensTheMailAppWithTheDetailsAppended() {
        val activity = launchGame()
        val mailApp = ComponentName("mail.app", "mail.app.Compose")
        shadowOf(activity.packageManager).addActivityIfNotPresent(mailApp)
        // An activity that accepts ACTION_SENDTO with a mailto scheme gives the mail intent
        // something to resolve to. Without it the app takes the error branch tested below.
        shadowOf(activity.packageManager).addIntentFilterForActivity(mailApp,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        sendMail(activity)

        val mail = startedActivity(activity)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertArrayEquals(arrayOf("support@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body is the page's text, a fixed notice, the callback value verbatim with its JSON
        // quotes still on, the app version, and the login type and id from the call's JSON.
        assertEquals("It broke\n\n※以下は削除しないで下さい\n\"Agent/1\"\nアプリバージョン:2.3.0\nログイン情報:dmm\nAccountId:42",
            mail.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(lastPostMessage(activity).contains("[\\\"mail\\\",{}]"))
    }

    @Test
    fun mailWithoutAMailAppPostsTheError() {
        val activity = launchGame()
        // Clearing the queue leaves only what the mail call starts, so null shows that no mail app
        // was opened.
        shadowOf(activity).clearNextStartedActivities()
        sendMail(activity)
        assertNull(startedActivity(activity))
        assertTrue(lastPostMessage(activity).contains("{\\\"errorMessage\\\":\\\"送信できませんでした。"))
    }

    @Test
    fun idleTimerDisableKeepsTheScreenOnOrLetsItSleep() {
        val activity = launchGame()
        bridge(activity).idleTimerDisable("{\"disable\":\"false\"}")
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        bridge(activity).idleTimerDisable("{\"disable\":\"true\"}")
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun maintenanceViewShowsTheMaintenanceScreenOnce() {
        val activity = launchGame()
        shadowOf(activity).clearNextStartedActivities()
        // After the two calls the WebView is blank and the queue holds exactly one
        // MaintenanceActivity. AppTest clears MaintenanceActivity.running before each test.
        bridge(activity).maintenanceView("{}")
        bridge(activity).maintenanceView("{}")
        idle()

        assertEquals("about:blank", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(MaintenanceActivity::class.java.name, startedActivity(activity).component!!.className)
        assertNull(startedActivity(activity))
    }

    @Test
    fun analyticsCallsReadTheirRecords() {
        // No assertions: the test passes only if every analytics call parses its JSON and returns
        // without throwing.
        val bridge = bridge(launchGame())
        bridge.setUserId("{\"userId\":42}")
        bridge.setStringUserProfile("{\"key\":\"rank\",\"value\":\"gold\"}")
        bridge.setIntUserProfile("{\"key\":\"level\",\"value\":3}")
        bridge.setDoubleUserProfile("{\"key\":\"rate\",\"value\":0.5}")
        bridge.setDateUserProfile("{\"key\":\"joined\"}")
        bridge.trackPurchase("{\"contentID\":\"c\",\"value\":1.0,\"currency\":\"JPY\",\"contentName\":\"n\",\"contentCategory\":\"g\",\"numItems\":1}")
        bridge.customEventTrack("{\"trackerName\":\"t\"}")
        bridge.customEventTrackWithSingleProperty("{\"trackerName\":\"t\",\"propertyKey\":\"k\",\"propertyValue\":\"v\"}")
        bridge.appsFlyerEvent("{\"eventName\":\"tutorial\"}")
        bridge.appsFlyerValueEvent("{\"eventName\":\"gacha\",\"key\":\"count\",\"value\":\"10\"}")
    }
}
