/*
 * Exposes native handlers that page scripts in the WebView call by name, each with a JSON command
 * string. Each handler does one of three things: it hands the string to KHPayment, it parses the
 * string with Gson and stores values through KHStorageManager, SessionData or the activity, or it
 * builds a reply and passes it to sendPostMessage. A reply is a JavaScript string literal holding
 * a JSON array, with the callback name first and a result object second, and it is posted to the
 * frame whose id is 'game'. Android runs JavascriptInterface methods off the UI thread, so all
 * WebView work goes through post or runOnUiThread. Most handlers dereference activity.webView with
 * !!, so the WebView must already exist.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.Gson
import java.io.IOException
import jp.co.seldalia.KamihimeBrowser.AppsFlyerEvent
import jp.co.seldalia.KamihimeBrowser.AppsFlyerEventInfo
import jp.co.seldalia.KamihimeBrowser.KHPayment
import jp.co.seldalia.KamihimeBrowser.MaintenanceActivity
import jp.co.seldalia.KamihimeBrowser.R
import jp.co.seldalia.KamihimeBrowser.WebviewActivity

/**
 * Holds the activity that owns the WebView and the payment handler that receives the payment calls
 * below.
 */
class KHAndroidPostMessageMethod(internal var activity: WebviewActivity, private val khPayment: KHPayment) {

    @JavascriptInterface
    fun requestDMMLogin(commandJson: String) {
        // A null token gives the short logging_in false reply; otherwise the token fields fill the
        // object, with kid, expires_in and authorized_at unquoted and the two keys quoted.
        val accessToken = activity.createDmmAccessToken()
        val response: String
        if (accessToken != null) {
            response = """
                |{"logging_in":true,
                |"kid":${accessToken.kid},
                |"access_token":"${accessToken.accessToken}",
                |"mac_key":"${accessToken.macKey}",
                |"expires_in":${accessToken.expiresIn},
                |"authorized_at":${accessToken.authorized_at},
                |"token_type":"mac"}
            """.trimMargin().replace("[\r\n]".toRegex(),"")
        } else {
            response = "{\"logging_in\":false}"
        }
        val callbackMethodName = "requestDMMLogin"
        // With no token, this gives '["requestDMMLogin",{"logging_in":false}]', so the frame
        // receives a string and not an object.
        val postMessage =
                """
                    |'["$callbackMethodName",$response]'
                """.trimMargin().replace("[\r\n]".toRegex(),"")
        sendPostMessage(postMessage, this.activity.webView!!)

        // sendPostMessage only queues the script on the UI thread, so these two calls run whether
        // or not the page has received the reply yet.
        SessionData.shared.setAccessToken(response)
        SessionData.shared.postSessionData(activity, SessionData.Companion.DataMode.LOGIN)
    }


    /**
     * The expression-bodied payment methods return whatever KHPayment returns, and that value goes
     * straight back to the calling script.
     */
    @JavascriptInterface
    fun searchReliefPaymentIdList(parameterJsonString: String) = khPayment.searchReliefPaymentIdList(parameterJsonString)

    @JavascriptInterface
    fun removeReliefPaymentId(parameterJsonString: String) = khPayment.removeReliefPaymentId(parameterJsonString)

    @Throws(IOException::class)
    @JavascriptInterface
    fun paymentRequest(parameterJsonString: String) = khPayment.request(parameterJsonString)

    @JavascriptInterface
    fun dmmPaymentFinish(parameterJsonString: String) = khPayment.dmmPaymentFinish(parameterJsonString)




    @JavascriptInterface
    fun getClientInformation(commandJson: String) {
        val callbackMethodName = "getClientInformation"
        // Each ${'\\'} emits one backslash, so the reply is a double-quoted JavaScript literal
        // with escaped inner quotes, unlike the single-quoted form in requestDMMLogin. Both values
        // come from EnvConfig string resources.
        val response = """
                    "[${'\\'}"$callbackMethodName${'\\'}",
                      {${'\\'}"client_secret${'\\'}": ${'\\'}"${EnvConfig.getString(R.string.app_client_secret)}${'\\'}",${'\\'}"client_id${'\\'}": ${'\\'}"${EnvConfig.getString(R.string.app_client_id)}${'\\'}"}]"
                """
        sendPostMessage(response, this.activity.webView!!)
    }

    @JavascriptInterface
    fun cacheClear(commandJson: String) = activity.runOnUiThread { activity.webView!!.clearCache(true) }

    @JavascriptInterface
    fun setUserId(commandJson: String) {
        val userId = Gson().fromJson(commandJson, UserID::class.java)
    }

    @JavascriptInterface
    fun setStringUserProfile(commandJson: String) {
        val stringUserProfile = Gson().fromJson(commandJson, StringUserProfile::class.java)
    }

    @JavascriptInterface
    fun setIntUserProfile(commandJson: String) {
        val intUserProfile = Gson().fromJson(commandJson, IntUserProfile::class.java)
    }

    @JavascriptInterface
    fun setDoubleUserProfile(commandJson: String) {
        val doubleUserProfile = Gson().fromJson(commandJson, DoubleUserProfile::class.java)
    }

    @JavascriptInterface
    fun setDateUserProfile(commandJson: String) {
        val dateUserProfile = Gson().fromJson(commandJson, DateUserProfile::class.java)
    }

    @JavascriptInterface
    fun trackPurchase(commandJson: String) {
        val trackPurchase = Gson().fromJson(commandJson, TrackPurchase::class.java)
    }

    @JavascriptInterface
    fun customEventTrack(commandJson: String) {
        val customEventTrack = Gson().fromJson(commandJson, CustomEventTrack::class.java)
    }

    @JavascriptInterface
    fun customEventTrackWithSingleProperty(commandJson: String) {
        val customEventTrackWithSingleProperty = Gson().fromJson(commandJson, CustomEventTrackWithSingleProperty::class.java)
    }

    @JavascriptInterface
    fun maintenanceView(commandJson: String) = maintenanceStart(activity)

    @JavascriptInterface
    fun setProtocolVersion(commandJson: String) {
        // Only the version field of the parsed VersionData is stored.
        val protocolVersion = Gson().fromJson(commandJson, KHStorageManager.VersionData::class.java)
        KHStorageManager.setProtocolVersion(activity, protocolVersion.version)
    }

    @JavascriptInterface
    fun getProtocolVersion(commandJson: String) {
        val callbackMethodName = "getProtocolVersion"
        // The stored version is inserted without quotes, so it reaches the page as whatever
        // literal getProtocolVersion turns into text.
        val response = """
                    "[${'\\'}"$callbackMethodName${'\\'}",
                      {${'\\'}"version${'\\'}": ${KHStorageManager.getProtocolVersion(activity)}}]"
                """
        sendPostMessage(response, activity.webView!!)
    }

    @JavascriptInterface
    fun setPrivacyPolicyVersion(commandJson: String) {
        val privacyPolicyVersion = Gson().fromJson(commandJson, KHStorageManager.VersionData::class.java)
        KHStorageManager.setPrivacyPolicyVersion(activity, privacyPolicyVersion.version)
    }

    @JavascriptInterface
    fun getPrivacyPolicyVersion(commandJson: String) {
        val callbackMethodName = "getPrivacyPolicyVersion"
        // This uses the same reply shape as getProtocolVersion but reads the privacy policy
        // version instead.
        val response = """
                    "[${'\\'}"$callbackMethodName${'\\'}",
                      {${'\\'}"version${'\\'}": ${KHStorageManager.getPrivacyPolicyVersion(activity)}}]"
                """
        sendPostMessage(response, activity.webView!!)
    }

    // Appends the user agent, app version and account details to the message, then opens a mail app
    @JavascriptInterface
    fun mail(commandJson: String) {
        val mailData = Gson().fromJson(commandJson, MailData::class.java)
        // body is a var because the evaluateJavascript callback appends to it later, on the UI
        // thread.
        var body = mailData.body + "\n\n※以下は削除しないで下さい\n"
        // evaluateJavascript must run on the UI thread. Its callback receives the result
        // JSON-encoded, so the user agent arrives wrapped in double quotes.
        activity.webView?.post {
            activity.webView?.evaluateJavascript("navigator.userAgent") {
                body += "$it\n"
                body += "アプリバージョン:${EnvConfig.appVersionName}\n"
                body += "ログイン情報:${mailData.loginType}\n"
                body += "AccountId:${mailData.id}"

                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps, and the
                // recipient comes from a string resource.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:")
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(EnvConfig.getString(R.string.ContactEmailAddress)))
                intent.putExtra(Intent.EXTRA_SUBJECT, mailData.title)
                intent.putExtra(Intent.EXTRA_TEXT, body)

                // resolveActivity returns null when no installed app can handle the intent. In
                // that case the page gets an errorMessage reply instead of an empty object.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                    val callbackMethodName = "mail"
                    val response = """
                        "[${'\\'}"$callbackMethodName${'\\'}",{}]"
                    """
                    sendPostMessage(response, activity.webView!!)
                } else {
                    val callbackMethodName = "mail"
                    val errorMessage = "送信できませんでした。<br>メールアカウントを確認してください。"
                    val response = """
                        "[${'\\'}"$callbackMethodName${'\\'}",
                          {${'\\'}"errorMessage${'\\'}":${'\\'}"$errorMessage${'\\'}"}]"
                    """

                    sendPostMessage(response, activity.webView!!)
                }
            }
        }
    }

    @JavascriptInterface
    fun idleTimerDisable(commandJson: String) {
        val idleTimerDisableData = Gson().fromJson(commandJson, IdleTimerDisableData::class.java)
        // disable is a string, so only the exact text "true" disables the idle timer. For example,
        // "TRUE" or "1" pass false.
        activity.idleTimerDisable(idleTimerDisableData.disable == true.toString())
    }

    @JavascriptInterface
    fun appsFlyerEvent(commandJson: String) {
        val appsFlyerEvent = Gson().fromJson(commandJson, AppsFlyerEvent::class.java)
    }

    @JavascriptInterface
    fun appsFlyerValueEvent(commandJson: String) {
        val appsFlyerEventInfo = Gson().fromJson(commandJson, AppsFlyerEventInfo::class.java)
    }

    /**
     * Gson fills these fields by name from the command JSON; mail reads all of them except
     * command.
     */
    class MailData(val command: String, val title: String, val body: String, val loginType: String, val id: String)
    class IdleTimerDisableData(val disable: String)

    companion object {
        // Delivers the response to the game iframe through postMessage
        fun sendPostMessage(response: String, webView: WebView) {
            webView.post {
                // The response is spliced in as raw script, so it must already be a valid
                // JavaScript expression. The page must contain an element with id 'game' that has
                // a contentWindow, or the script throws inside the page.
                webView.loadUrl("javascript: document.getElementById('game').contentWindow.postMessage(" + response + ")")
            }
        }

        fun maintenanceStart(activity: WebviewActivity) {
            // The running flag is set before the launch is queued, so repeated calls that arrive
            // before MaintenanceActivity starts are ignored.
            if (!MaintenanceActivity.running) {
                MaintenanceActivity.running = true
                val webView = activity.webView
                if (webView != null) {
                    webView.post {
                        // The page is blanked first so the game stops before the maintenance
                        // screen opens, and overridePendingTransition(0, 0) removes the switch
                        // animation.
                        webView.loadUrl("about:blank")
                        activity.startActivity(Intent(activity, MaintenanceActivity::class.java))
                        activity.overridePendingTransition(0, 0)
                    }
                }
            }
        }
    }
}
