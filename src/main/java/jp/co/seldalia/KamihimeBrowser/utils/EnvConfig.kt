/*
 * Resolves string resources, letting a JSON switcher override two server URL entries. init must be
 * called with Resources before any lookup reaches the resource fallback.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.content.res.Resources
import jp.co.seldalia.KamihimeBrowser.R
import org.json.JSONObject

object EnvConfig {
    private var res: Resources? = null

    private var khEnvSwitcher: JSONObject = JSONObject()

    fun init(resources: Resources) {
        this.res = resources
    }

    fun setKhEnvSwitcher(config: JSONObject) {
        this.khEnvSwitcher = config
    }

    fun getString(name: Int): String {
        // Only app_api_host and api_server_url consult the switcher, under the front_server_url
        // and api_server_url keys; a missing key falls through to resources.
        when (name) {
            R.string.app_api_host -> {
                if (this.khEnvSwitcher.has("front_server_url")) {
                    return this.khEnvSwitcher.getString("front_server_url")
                }
            }
            R.string.api_server_url -> {
                if (this.khEnvSwitcher.has("api_server_url")) {
                    return this.khEnvSwitcher.getString("api_server_url")
                }
            }
        }
        return this.res!!.getString(name)
    }

    val appVersionName: String get() = "2.3.0"
    val appVersionCode: Int get() = 71
}
