// Stand-in for the Johren SDK's payment answer.
package com.johren.game.sdk.osapi.payment

import com.johren.game.sdk.osapi.model.JohrenPayment

class JohrenPaymentResponse(val isSuccess: Boolean, val payments: List<JohrenPayment>)
