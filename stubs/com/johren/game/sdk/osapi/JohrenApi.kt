// Stand-in for the Johren SDK's request API (the makeRequest proxy and billing) and batch API:
// only the members this app calls. makeRequest does a real form POST to the URL it is given;
// billing keeps the payments of this process in memory and leaves each one unpaid.
package com.johren.game.sdk.osapi

import com.github.kittinunf.fuel.Fuel
import com.johren.game.sdk.JohrenSdk
import com.johren.game.sdk.osapi.makeRequest.JohrenMakeResponse
import com.johren.game.sdk.osapi.model.JohrenPayment
import com.johren.game.sdk.osapi.payment.JohrenPaymentResponse
import com.johren.game.sdk.util.JohrenUtil

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class JohrenRequest<T>(private val call: () -> T) {
    fun execute(): T = call()
}

object JohrenApi {
    /** Payment id to the platform user who made it and the payment. */
    private val payments = ConcurrentHashMap<String, Pair<String, JohrenPayment>>()
    private val lastPaymentNumber = AtomicInteger()

    fun getRequestApi() = RequestApi

    fun getBatchApi() = BatchApi

    object RequestApi {
        /** Fails only when no answer came; any HTTP status is handed on in make.rc. */
        fun postMakeRequest(url: String, postData: Map<String, String>) = JohrenRequest {
            val (_, response, _) = Fuel.post(url, postData.toList()).response()
            JohrenMakeResponse(response.statusCode > 0, JohrenMakeResponse.Make(response.statusCode, String(response.data)))
        }

        fun postPayment(payment: JohrenPayment) = JohrenRequest {
            val settings = JohrenSdk.getSettings()
            val paymentId = "payment_" + lastPaymentNumber.incrementAndGet()
            payment.paymentId = paymentId
            payment.transactionUrl = "http://" + JohrenUtil.getMenuDomain(settings.environment, settings.isAdult) + "/payment/" + paymentId
            payment.status = 1 // unpaid; 2 is paid
            payments[paymentId] = JohrenSdk.getUserId() to payment
            JohrenPaymentResponse(true, listOf(payment))
        }
    }

    object BatchApi {
        /** The user's payment of that id, or no success when the user made none such. */
        fun requestPayment(userId: String?, paymentId: String?) = JohrenRequest {
            val payment = paymentId?.let { payments[it] }?.takeIf { it.first == userId }?.second
            JohrenPaymentResponse(payment != null, listOfNotNull(payment))
        }
    }
}
