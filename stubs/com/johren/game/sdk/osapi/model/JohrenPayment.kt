// Stand-in for the Johren SDK's payment models: the fields this app sets and reads.
package com.johren.game.sdk.osapi.model

class JohrenPayment {
    var paymentId: String? = null
    var transactionUrl: String? = null
    var status = 0
    var callbackUrl: String? = null
    var finishPageUrl: String? = null
    var message: String? = null
    val paymentItems = mutableListOf<JohrenPaymentItem>()
}

class JohrenPaymentItem {
    var itemId: String? = null
    var itemName: String? = null
    var unitPrice = 0
    var quantity = 0
    var imageUrl: String? = null
    var description: String? = null
}
