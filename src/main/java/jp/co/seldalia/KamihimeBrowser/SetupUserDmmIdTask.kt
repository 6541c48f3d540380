package jp.co.seldalia.KamihimeBrowser

import com.johren.game.sdk.JohrenSdk

import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager

/**
 * Run on its own thread by WebviewActivity: keeps the signed-in platform user's id in
 * KHStorageManager.USER_DMM_ID, under which payments are looked up.
 */
object SetupUserDmmIdTask : () -> Unit {
    override fun invoke() {
        KHStorageManager.USER_DMM_ID = JohrenSdk.getUserId()
    }
}
