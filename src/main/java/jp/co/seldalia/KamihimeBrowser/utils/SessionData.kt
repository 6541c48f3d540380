/*
 * Builds a JSON session payload from a stored token plus the device id and client settings, and
 * writes it into the WebView's sessionStorage under one or more keys. setAccessToken must run
 * before postSessionData, which otherwise writes nothing. The number of keys written grows with
 * the mode's priority.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.util.Log
import android.webkit.WebView

import jp.co.seldalia.KamihimeBrowser.R
import jp.co.seldalia.KamihimeBrowser.WebviewActivity

class SessionData{
    companion object{
        val SessionKEY = arrayOf(
            "KHWEBVIEW_INIT",
            "KHWEBVIEW_UPDATE",
            "KHWEBVIEW_MIGRATE",
        )
        val shared = SessionData()
        /**
         * priority is how many SessionKEY entries are written, counting from the first: APP_INIT
         * writes KHWEBVIEW_INIT, LOGIN and FIRST_TIME_SET add KHWEBVIEW_UPDATE, and MIGRATE writes
         * all three; a priority above 3 would index past the array.
         */
        enum class DataMode(val priority : Int){
            APP_INIT(1),
            LOGIN(2),
            FIRST_TIME_SET(2),
            MIGRATE(3),
        }
    }

    private var tokenJSON : String= ""
    fun setAccessToken(tokenJson : String){
        tokenJSON = tokenJson
    }

    private fun createSessionData(activity: WebviewActivity) : String{
        if(tokenJSON == ""){
            Log.e("SessionData", "SessionData-NoTokenData")
            return ""
        }

        // Drops one closing brace so the extra fields join the same object; for example {"t":"x"}
        // becomes {"t":"x","uuid":"...",...,"platform":"..."}.
        var jsonData = tokenJSON.removeSuffix("}")
        jsonData += ",\"uuid\":\""+ KHStorageManager.readDeviceId(activity) +"\""
        jsonData += ",\"first_time_login\":false"
        jsonData += ",\"clientId\":\"${EnvConfig.getString(R.string.app_client_id)}\""
        jsonData += ",\"clientSecret\":\"${EnvConfig.getString(R.string.app_client_secret)}\""
        jsonData += ",\"app_version\":\"${EnvConfig.appVersionName}\""
        jsonData += ",\"platform\":\"${EnvConfig.getString(R.string.platformName)}\"}"
        return jsonData
    }

    private fun createJavascript(sessionData: String, keyPriority: Int): String {
        // Escape for use inside a single-quoted JavaScript string literal
        val escaped = sessionData.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
        return "window.sessionStorage.setItem('${SessionKEY[keyPriority]}','$escaped')"
    }

    fun postSessionData(activity: WebviewActivity, mode : DataMode){
        val sessionData = createSessionData(activity)
        if(sessionData == ""){
            return
        }
        for(priority in 0 until mode.priority){
            // Each write is posted to the WebView's message queue so evaluateJavascript runs on
            // the UI thread; with no WebView nothing is posted.
            activity.webView?.post(object : Runnable{
                val index = priority
                override fun run() {
                    val javascript = createJavascript(sessionData, index)
                    activity.webView?.evaluateJavascript(javascript, null)
                }
            })
        }
    }
}
