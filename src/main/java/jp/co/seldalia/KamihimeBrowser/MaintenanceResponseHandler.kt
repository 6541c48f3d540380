package jp.co.seldalia.KamihimeBrowser

import android.util.Log

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Handler

/**
 * Handler of the maintenance probe in WebviewActivity.onCreate. The caller reads the status from
 * join(); a 405 or 503 answer arrives here as a failure and is only logged.
 */
object MaintenanceResponseHandler : Handler<ByteArray> {
    override fun success(value: ByteArray) {
    }

    override fun failure(error: FuelError) {
        Log.d("mainte", "status " + error.response.statusCode)
    }
}
