/*
 * Receives a token through onNewToken and does nothing with it.
 */
package jp.co.seldalia.KamihimeBrowser.utils

class MyFirebaseMessagingService {
    fun onNewToken(token: String?) {
    }
}
