// Stand-in for the Johren SDK's payment screen: there is no billing here, so it closes at once and
// the payment stays unpaid.
package com.johren.game.sdk.app

import android.app.Activity
import android.os.Bundle

class JohrenPaymentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
