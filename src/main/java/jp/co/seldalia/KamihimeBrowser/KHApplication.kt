/*
 * Application entry point that loads environment configuration from resources before the
 * framework's onCreate, then initialises the payment SDK from an XML configuration.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.Application

import com.johren.game.sdk.JohrenSdk

import jp.co.seldalia.KamihimeBrowser.utils.EnvConfig

class KHApplication : Application() {
    override fun onCreate() {
        // EnvConfig 初期化処理
        EnvConfig.init(resources)

        super.onCreate()

        // 購入課金周りの処理
        JohrenSdk.initialize(this, R.xml.johren_game_configuration)
    }
}
