/*
 * Holds one purchase's content id, value, currency, name, category and item count.
 */
package jp.co.seldalia.KamihimeBrowser.utils

class TrackPurchase(
    val contentID: String,
    val value: Double,
    val currency: String,
    val contentName: String,
    val contentCategory: String,
    val numItems: Int
) {
}
