/*
 * Hosts the game's full-screen WebView and drives its startup. onCreate sets immersive mode,
 * keyboard tracking and a background maintenance probe, then asks for READ_PHONE_STATE. Only when
 * that permission is granted does initActivity fetch a token and load the game page.
 * createDmmAccessToken stores the token in KHStorageManager, and the WebViewClient reads it back
 * after each app-origin page load to hand the session to the page. makeRequest and
 * onActivityResult wait on worker threads for network calls; the latter reports a payment outcome
 * to the page as a post message.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.github.kittinunf.fuel.httpGet
import com.johren.game.sdk.osapi.JohrenApi
import com.johren.game.sdk.osapi.makeRequest.JohrenMakeResponse
import com.johren.game.sdk.view.JohrenDrawerLayout

import java.util.Date
import java.util.HashMap

import jp.co.seldalia.KamihimeBrowser.utils.AccessToken
import jp.co.seldalia.KamihimeBrowser.utils.DeviceIdFactory
import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig
import jp.co.seldalia.KamihimeBrowser.utils.KHAndroidPostMessageMethod
import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager
import jp.co.seldalia.KamihimeBrowser.utils.SessionData

import kotlin.concurrent.thread

import org.json.JSONObject

class WebviewActivity : AppCompatActivity() {

    var mChildOfContent: View? = null
    /**
     * Last keyboard height difference that was acted on, so repeated layout callbacks with the
     * same value post no new resize.
     */
    private var usableHeightPrevious = 0
    var frameLayoutParams: FrameLayout.LayoutParams? = null
    var topFrameBottom :Float= 0.0F
    var screenHeight:Float = 0.0F
    var underFrameTop:Float = 0.0F
    var gameInnerHeight:Float = 0.0F
    /**
     * Gate for possiblyResizeChildOfContent: while false, keyboard changes go to LoadWindowSize
     * instead of a resize, and LoadWindowSize itself does nothing once it is true.
     */
    var isLoadWindowSize:Boolean = false

    internal var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val mDecorView = window.decorView
        // Hides the navigation bar in immersive mode; the listener registered next receives later
        // system UI visibility changes.
        mDecorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
        window.decorView.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(this))

        webView = findViewById(R.id.webView)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val mode = EnvConfig.getString(R.string.developmentModeName)
            // WebView remote debugging is switched on only when the configured mode name is
            // exactly "sandbox" and the device runs KitKat or later.
            if (mode == "sandbox") {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }

        val permission = "android.permission.READ_PHONE_STATE"
        // The rest of the setup (token and page load) does not happen here; it waits for
        // onRequestPermissionsResult with this request code.
        ActivityCompat.requestPermissions(this,  arrayOf(permission), REQUEST_PERMISSION_REQUEST_CODE_READ_PHONE_STATE)

        idleTimerDisable(true)

        // Must run after setContentView, because it looks up the content frame and the WebView.
        softwareKeyboardSlideListenerSet()
        // Checks in the background whether the platform is under maintenance
        (EnvConfig.getString(R.string.api_server_url) + "/a_storage_field").httpGet().header(Pair("dgs", "maintenance-platform")).response { _, response, _ ->
            if(arrayOf<Int>(405, 503).contains(response.statusCode)){
                // A 405 or 503 from the storage field probe starts maintenance mode; any other
                // status, including a failed request, is ignored. The probe runs alongside the
                // permission request, so the two can finish in either order.
                KHAndroidPostMessageMethod.maintenanceStart(this)
            }
        }
        val drawerLayout = findViewById<View>(R.id.activity_drawer_button_root) as JohrenDrawerLayout
        drawerLayout.setDrawerListener(LayoutDrawerListener(drawerLayout, drawerLayout))
    }

    /**
     * Empty and without a super call, so the back key neither closes the activity nor navigates
     * the WebView.
     */
    override fun onBackPressed() {
    }

    override fun onPause() {
        super.onPause()
        webView?.visibility = View.INVISIBLE
    }

    override fun onResume() {
        super.onResume()
        webView?.visibility = View.VISIBLE
    }

    private fun softwareKeyboardSlideListenerSet() {


        // Must run before the listener below, since the resize path relies on mChildOfContent and
        // frameLayoutParams being set.
        AndroidBug5497Workaround(this)
        setKeyboardVisibilityListener(object : OnKeyboardVisibilityListener {
            override fun onVisibilityChanged(visible: Boolean, height: Int) {
                possiblyResizeChildOfContent(height)
            }
        })

    }


    private fun setKeyboardVisibilityListener(onKeyboardVisibilityListener: OnKeyboardVisibilityListener) {

        val parentView = (findViewById<View>(R.id.webView))
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(KeyboardLayoutListener(parentView, onKeyboardVisibilityListener))

    }

    private fun AndroidBug5497Workaround(activity: Activity) {


        val content = activity.findViewById<View>(android.R.id.content)
        // Takes the first child of the system content frame; the layout-params cast below throws
        // ClassCastException if that child's params are not FrameLayout.LayoutParams.
        mChildOfContent = (content as FrameLayout).getChildAt(0)


        frameLayoutParams = mChildOfContent!!.getLayoutParams() as FrameLayout.LayoutParams
    }

    private fun LoadWindowSize(height: Int) {

        if(isLoadWindowSize){
            return
        }

        val webview = getWebView()

        if (webview != null) {
            // The runnable is posted so it runs on the UI thread after the WebView's pending
            // layout pass; nothing is posted before the WebView is found.
            webview.post(LoadWindowSizeRunnable(this,height))
        }
    }

    internal fun possiblyResizeChildOfContent(heightDifference: Int) {

        if(!isLoadWindowSize){
            LoadWindowSize(heightDifference)
            return
        }

        // Example: with usableHeightPrevious 0, a difference of 600 posts one resize and stores
        // 600; a second 600 posts nothing; a later 0 posts again. Before loading completes,
        // usableHeightPrevious is never updated.
        if (heightDifference != usableHeightPrevious) {

            val webview = getWebView()
            if (webview != null) {
                webview.post(PossiblyResizeRunnable( this,heightDifference))
            }

            usableHeightPrevious = heightDifference
        }
    }

    private fun initActivity() {
        // Clears the maintenance flag before fetching the user id and token.
        MaintenanceActivity.running = false
        // Starts a thread and returns without waiting, so the token request below proceeds in
        // parallel with it.
        setupUserDMMId()
        if (createDmmAccessToken(true) != null) {
            initWebView()
        }
    }


    /**
     * Reuses the stored device id, creating and saving one on first run. Returns null on any
     * error; 405 or 503 starts maintenance, and every other code, including 0 for a transport
     * failure, shows a login-failed dialog. When setupRetry is true, pressing OK repeats the user
     * id setup and token request with the same flag, so each failure offers another retry.
     */
    fun createDmmAccessToken(setupRetry: Boolean = false): AccessToken? {
        val context = this
        var deviceId: String? = KHStorageManager.readDeviceId(context)
        if (deviceId == null) {
            deviceId = DeviceIdFactory().makeDeviceId(context)
            KHStorageManager.updateDeviceId(context, deviceId)
        }
        val uri = EnvConfig.getString(R.string.api_server_url) + "/auth/tokens"
        val params = hashMapOf("uuid" to deviceId)
        // Seconds since the epoch, taken before the request so the token's start time never lies
        // after the server issued it.
        val initial_at = Date().time / 1000

        val responseBody: JSONObject = makeRequest(uri, params)
        if (responseBody.has("request_errorCode")) {
            val errorCode = responseBody.getInt("request_errorCode")

            if (arrayOf<Int>(405, 503).contains(errorCode)) {
                KHAndroidPostMessageMethod.maintenanceStart(this)
            } else {
                AlertDialog.Builder(context)
                        .setTitle("ログイン失敗")
                        .setMessage("ログインに失敗しました")
                        .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, i: Int) {
                                if (setupRetry) {
                                    setupUserDMMId()
                                    if (createDmmAccessToken(setupRetry) != null) {
                                        initWebView()
                                    }

                                }
                            }
                        })
                        .show()
            }

            return null
        }

        // Each getter throws JSONException if its field is missing from a success body.
        val accessToken = responseBody.getString("access_token")
        val kid = responseBody.getInt("kid")
        val macKey = responseBody.getString("mac_key")
        val expiresIn = responseBody.getInt("expires_in")

        // The stored token is the one onPageFinished reads back with a non-null assertion.
        KHStorageManager.accessToken = AccessToken.makeDmmAccessToken(accessToken, kid, macKey, expiresIn, initial_at)
        return KHStorageManager.accessToken
    }


    private fun initWebView() {
        val webView = webView!!
        with(webView.settings) {
            javaScriptEnabled = true
            setSupportZoom(false)
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            // Prefixes the default agent, so the string starts with KAMIHIME-BROWSER directly
            // followed by the WebView's own agent.
            userAgentString = "KAMIHIME-BROWSER" + webView.settings.userAgentString
        }
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = makeWebViewClient()

        val apiServerUrl = EnvConfig.getString(R.string.api_server_url)
        val productPrefix = EnvConfig.getString(R.string.product_prefix)
        val payment = KHPayment(this, webView, apiServerUrl, productPrefix)
        // Exposes the bridge to page JavaScript under the name KHAndroidPostMessageMethod; it
        // carries the activity and the payment helper built just above.
        webView.addJavascriptInterface(KHAndroidPostMessageMethod(this, payment), "KHAndroidPostMessageMethod")
        val url = EnvConfig.getString(R.string.app_api_host) + "/front/cocos2d-proj/components-sp/nativetop/index.html"
        webView.loadUrl(url)
    }

    // Opens khinfo:/khinfos: links as http/https in an external viewer
    private fun openURL(view: WebView?, url: String?): Boolean {
        if (view != null) {
            url?.let {
                var loadURL: String? = null
                if (it.startsWith("khinfo:")) {
                    // Only the scheme prefix is swapped: khinfo:path becomes http:path and
                    // khinfos:path becomes https:path; any other scheme returns false.
                    loadURL = it.replace("^khinfo:".toRegex(), "http:")
                } else if (it.startsWith("khinfos:")) {
                    loadURL = it.replace("^khinfos:".toRegex(), "https:")
                }
                if (loadURL != null) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(loadURL)))
                    return true
                }
            }
        }
        return false
    }

    private fun isAppOrigin(url: String?): Boolean {
        if (url == null) {
            return false
        }
        val target = Uri.parse(url)
        val app = Uri.parse(EnvConfig.getString(R.string.app_api_host))
        // The scheme and host must match case-insensitively and the ports must match exactly; a
        // URL without an explicit port has port -1, so it matches an app host that also lacks one.
        return target.scheme != null && target.host != null &&
                target.scheme.equals(app.scheme, ignoreCase = true) &&
                target.host.equals(app.host, ignoreCase = true) &&
                target.port == app.port
    }

    private fun makeWebViewClient(): WebViewClient {
        return object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Pages outside the app host get no session data.
                if (!isAppOrigin(url)) {
                    return
                }

                val accessToken = KHStorageManager.accessToken!!
                val appInitSession = """
                        {"token_type":"${accessToken.tokenType}","access_token":"${accessToken.accessToken}","mac_key":"${accessToken.macKey}","kid":${accessToken.kid},"expires_in":${accessToken.expiresIn},"authorized_at":${accessToken.authorized_at}}
                    """.trimIndent().replace("[\r\n]".toRegex(), "")
                SessionData.shared.setAccessToken(appInitSession)
                SessionData.shared.postSessionData(this@WebviewActivity, SessionData.Companion.DataMode.APP_INIT)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Order matters: khinfo links are handled first, then other-origin http(s) links
                // open externally; app-origin URLs and non-http schemes return false and load
                // inside the WebView.
                if (openURL(view, url)) {
                    return true
                }
                if (url != null && !isAppOrigin(url)) {
                    val scheme = Uri.parse(url).scheme
                    if (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return true
                    }
                }
                return false
            }
        }
    }

    fun getWebView(): WebView? {
        return webView
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
        // entry is granted; an empty result array also sums to 0.
        if (requestCode == REQUEST_PERMISSION_REQUEST_CODE_READ_PHONE_STATE && grantResults.sum() == PackageManager.PERMISSION_GRANTED) {
            initActivity()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Blocks the caller until the worker thread finishes. A non-2xx code becomes a JSON object,
     * e.g. rc 503 gives {"request_errorCode":503}; a transport failure, with no code, gives 0.
     */
    fun makeRequest(url: String, postData: HashMap<String, String>): JSONObject {
        // The request is built on the calling thread; only execute runs on the worker.
        val request = JohrenApi.getRequestApi().postMakeRequest(url, postData)

        // Runs the request on a worker thread and waits for it
        var response: JohrenMakeResponse? = null
        val thread = thread {
            response = request.execute()
        }
        thread.join()

        if (response!!.isSuccess) {
            val make = response!!.make
            // Example: rc 302 is outside 200..299, so the result is {"request_errorCode":302} and
            // the body is not parsed.
            if ((200..299).contains(make.rc) ) {
                return JSONObject(make.body)
            } else {
                return JSONObject("""{"request_errorCode":${response!!.make.rc}}""")
            }
        } else {
            return JSONObject("""{"request_errorCode":0}""")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        if (requestCode == DMM_WEB_VIEW_ACTIVITY_REQUEST_CODE) {
            val thread = thread {
                val response = JohrenApi
                        .getBatchApi()
                        .requestPayment(KHStorageManager.USER_DMM_ID, KHStorageManager.LAST_PAYMENT_ID)
                        .also { KHStorageManager.LAST_PAYMENT_ID = null }
                        .execute()

                if (response.isSuccess) {
                    // Only the first payment is inspected; an empty list posts nothing to the
                    // page.
                    response.payments.let { payments ->

                        payments.firstOrNull()?.let { payment ->
                            if (payment.status == 2) {
                                KHStorageManager.addReliefPaymentId(this, payment)
                                val contents = """
                          "[\"paymentRequest\",
                          {\"response_code\":\"OK\", \"payment_id\":\"${payment.paymentId}\"}]"
                        """
                                KHAndroidPostMessageMethod.sendPostMessage(contents, webView!!)
                            }

                            if (payment.status != 2) {
                                val contents = """
                          "[\"paymentRequest\",
                          {\"response_code\":\"Cancel\"}]"
                        """
                                KHAndroidPostMessageMethod.sendPostMessage(contents, webView!!)
                            }
                        }
                    }
                }
            }
            // The calling thread waits here until the payment check finishes.
            thread.join()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setupUserDMMId() {
        thread(start = true, block = SetupUserDmmIdTask)
    }

    fun idleTimerDisable(isDisable: Boolean) {
        if (isDisable) {
            // True keeps the screen on while this window is visible; false lets the screen time
            // out again.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun waitForDmmInitialize() {
    }

    companion object {
        const val DMM_WEB_VIEW_ACTIVITY_REQUEST_CODE = 54321
        const val REQUEST_PERMISSION_REQUEST_CODE_READ_PHONE_STATE = 12345
    }

}
