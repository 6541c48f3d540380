/*
 * Keeps small pieces of app state in one private SharedPreferences file: a device id, protocol and
 * privacy policy version numbers, and a JSON object of payment records keyed by payment id. Every
 * method opens the same file through getSharedPreferences and writes with apply. The device id is
 * cached in the companion after its first read, so it should be changed through updateDeviceId to
 * keep the cache and the file in step. Payment records are edited by loading the whole object,
 * changing one key and writing the whole object back.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.johren.game.sdk.osapi.model.JohrenPayment

import org.json.JSONObject

class KHStorageManager {
    class VersionData(val version : Int)

    companion object {
        private const val STORAGE_FILE_NAME = "local_storage"
        private const val DEVICE_ID_KEY = "device_id"
        /**
         * Held in memory only; none of these methods writes it to the preferences file.
         */
        var accessToken: AccessToken? = null
        private var deviceId : String? = null

        /**
         * These two values live only in memory and are gone when the process ends.
         */
        var USER_DMM_ID: String? = null
        var LAST_PAYMENT_ID: String? = null
        private const val PURCHASES = "purchases"
        @SuppressLint("UseRequireInsteadOfGet")
        fun getReliefPaymentIdList(context: Context): JSONObject{
            // When the key is missing, callers get a new empty object, so they can always put or
            // remove on the result; malformed stored text makes the JSONObject constructor throw
            // JSONException.
            val json = getSharedPreferences(context).getString(PURCHASES, null)
            return if (json != null) {
                Log.d("Purchases Json", json)
                JSONObject(json)
            } else {
                Log.d("Purchases Json", "no Purchase")
                JSONObject()
            }
        }

        private const val PROTOCOL_VERSION = "KH_PROTOCOL_VERSION"
        private const val PRIVACY_POLICY_VERSION = "KH_PRIVACY_POLICY_VERSION"
        fun setProtocolVersion(context: Context ,version : Int) {
            getSharedPreferences(context).edit().putInt(PROTOCOL_VERSION, version).apply()
        }
        fun getProtocolVersion(context: Context): Int{
            // Returns 0 when nothing has been stored yet.
            return getSharedPreferences(context).getInt(PROTOCOL_VERSION, 0)
        }
        fun setPrivacyPolicyVersion(context: Context ,version : Int) {
            getSharedPreferences(context).edit().putInt(PRIVACY_POLICY_VERSION, version).apply()
        }
        fun getPrivacyPolicyVersion(context: Context): Int{
            return getSharedPreferences(context).getInt(PRIVACY_POLICY_VERSION, 0)
        }

        private fun updateReliefPaymentIdList(context: Context, purchases: JSONObject) {
            // apply writes to disk asynchronously, but later reads through the same preferences
            // see the change at once.
            getSharedPreferences(context).edit().putString(PURCHASES, purchases.toString()).apply()
        }

        fun addReliefPaymentId(context: Context, payment: JohrenPayment) {
            val purchases = getReliefPaymentIdList(context)

            // Only the first payment item is recorded.
            val paymentItem = payment.paymentItems[0]
            var jsonPayment = "{"
            jsonPayment += "\"payment_id\":\"${payment.paymentId}\","
            jsonPayment += "\"item_id\":\"${paymentItem.itemId}\","
            jsonPayment += "\"item_name\":\"${paymentItem.itemName}\","
            jsonPayment += "\"price\":${paymentItem.unitPrice},"
            jsonPayment += "\"quantity\":${paymentItem.quantity}}"

            // The value is stored as JSON text, not as a nested object, so readers must parse it
            // again; a repeated payment id replaces the earlier record.
            purchases.put(payment.paymentId, jsonPayment)

            updateReliefPaymentIdList(context, purchases)
        }

        fun removeReliefPaymentId(context: Context, paymentId: String) {
            val purchases = getReliefPaymentIdList(context)
            purchases.remove(paymentId)
            updateReliefPaymentIdList(context, purchases)
        }

        @SuppressLint("UseRequireInsteadOfGet")
        fun readDeviceId(context: Context): String?{
            // Only the first call reads storage; later calls return the cached value.
            if (deviceId == null) {
                deviceId = getSharedPreferences(context).getString(DEVICE_ID_KEY, null)
            }
            return deviceId
        }

        fun updateDeviceId(
            context: Context,
            deviceId: String
        ) {
            this.deviceId = deviceId
            getSharedPreferences(context).edit().putString(DEVICE_ID_KEY, deviceId).apply()
        }

        private fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(STORAGE_FILE_NAME, Context.MODE_PRIVATE)
        }
    }
}
