package jp.co.seldalia.KamihimeBrowser

import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper

import org.robolectric.RuntimeEnvironment

import com.github.kittinunf.fuel.core.FuelManager

import gameserver.GameServer

import java.time.Duration
import java.util.concurrent.Executors

import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig
import jp.co.seldalia.KamihimeBrowser.utils.KHAndroidPostMessageMethod

import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does, against the stand-in game server on this machine (the port and
 * keys come from the app's own settings), and puts the server back to its defaults before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: GameServer by lazy {
            val app = RuntimeEnvironment.getApplication()
            GameServer(app.getString(R.string.app_client_secret), app.getString(R.string.x_api_key))
                .start(Uri.parse(app.getString(R.string.api_server_url)).port)
        }
        /** The app's requests in the background, one after another, so that a test can wait for them. */
        private val fuelWorker = Executors.newSingleThreadExecutor()
    }

    @Before
    fun resetServer() {
        FuelManager.instance.executorService = fuelWorker
        awaitRequests()
        server.releaseType = "released"
        server.maintenance = false
        server.refuseTokens = false
        server.versionCheckDown = false
        server.probeGate = null
        EnvConfig.setKhEnvSwitcher(JSONObject())
        MaintenanceActivity.running = false
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits until the background requests sent so far are answered and handled. */
    fun awaitRequests() = fuelWorker.submit {}.get()

    /** SplashActivity until it hands on to the next screen. */
    fun launchSplash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(1500)
        return splash
    }

    /** WebviewActivity as the splash starts it; grant, when given, is the permission's result. */
    fun launchGame(grant: Int? = PackageManager.PERMISSION_GRANTED): WebviewActivity {
        val intent = shadowOf(launchSplash()).nextStartedActivity
        val activity = Robolectric.buildActivity(WebviewActivity::class.java, intent).setup().get()
        awaitRequests()
        if (grant != null) {
            deliverPermission(activity, grant)
        }
        idle()
        return activity
    }

    fun deliverPermission(activity: WebviewActivity, grant: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(grant))
        idle()
    }

    fun bridge(activity: WebviewActivity) =
        shadowOf(activity.webView).getJavascriptInterface("KHAndroidPostMessageMethod") as KHAndroidPostMessageMethod

    /** The last javascript: URL the app loaded, without the white space that its layout adds. */
    fun lastPostMessage(activity: WebviewActivity): String = shadowOf(activity.webView).lastLoadedUrl.replace(Regex("\\s+"), "")

    fun startedActivity(activity: Activity) = shadowOf(activity).nextStartedActivity
}
