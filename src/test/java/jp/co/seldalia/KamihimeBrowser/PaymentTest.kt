/*
 * Sends purchases from the page through WebviewActivity to the payment screen and back. Each test
 * then checks the reply posted to the page and the relief list of paid ids that KHStorageManager
 * keeps. The pay helper is the shared path: it starts a payment for a fixed item and leaves the
 * platform record unpaid or marks it paid. It then returns RESULT_OK and idles so the app checks
 * the payment. The other tests build on it for the relief search, its removal call and the finish
 * report to the game server.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.Activity

import com.johren.game.sdk.app.JohrenPaymentActivity
import com.johren.game.sdk.osapi.JohrenApi

import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PaymentTest : AppTest() {
    private val item = "{\"name\":\"Gems\",\"shop_item_id\":\"gem_120\",\"price\":120,\"description\":\"120 gems\",\"url\":\"http://127.0.0.1/gem.png\"}"

    /** Asks for a payment from the page and comes back from the payment screen; paid decides the platform's answer. */
    private fun pay(activity: WebviewActivity, paid: Boolean): String {
        // paymentRequest stores the new id in LAST_PAYMENT_ID and starts the payment screen for
        // result. The id is cleared once the result is handled.
        bridge(activity).paymentRequest(item)
        val paymentId = KHStorageManager.LAST_PAYMENT_ID!!
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(JohrenPaymentActivity::class.java.name, started.intent.component!!.className)
        assertEquals(WebviewActivity.DMM_WEB_VIEW_ACTIVITY_REQUEST_CODE, started.requestCode)
        if (paid) {
            // Billing is not paid for real here: the test marks the platform's payment paid.
            JohrenApi.getBatchApi().requestPayment(KHStorageManager.USER_DMM_ID, paymentId).execute().payments.first().status = 2
        }
        // RESULT_OK alone does not make the payment count: the reply follows the status in the
        // platform record, which is written above only when paid is true.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()
        assertNull(KHStorageManager.LAST_PAYMENT_ID)
        return paymentId
    }

    private fun searchRelief(activity: WebviewActivity): String {
        bridge(activity).searchReliefPaymentIdList("{}")
        idle()
        return lastPostMessage(activity)
    }

    @Test
    fun paymentIsCancelledUnlessPaidThenReportedOkAndKeptForRelief() {
        val activity = launchGame()
        val unpaidId = pay(activity, paid = false)
        assertTrue(lastPostMessage(activity).contains("[\\\"paymentRequest\\\",{\\\"response_code\\\":\\\"Cancel\\\"}]"))
        assertFalse(KHStorageManager.getReliefPaymentIdList(activity).has(unpaidId))

        val paidId = pay(activity, paid = true)
        assertTrue(lastPostMessage(activity).contains("[\\\"paymentRequest\\\",{\\\"response_code\\\":\\\"OK\\\",\\\"payment_id\\\":\\\"$paidId\\\"}]"))
        assertTrue(KHStorageManager.getReliefPaymentIdList(activity).has(paidId))
    }

    @Test
    fun paymentRequestWithAFieldMissingSendsNothing() {
        val activity = launchGame()
        shadowOf(activity).clearNextStartedActivities()
        // runCatching keeps a parse failure from failing the test. What counts is that no id is
        // stored and no payment screen starts.
        runCatching { bridge(activity).paymentRequest(item.replace("\"price\":120,", "")) }

        assertNull(KHStorageManager.LAST_PAYMENT_ID)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun reliefListIsSearchedAndShrinks() {
        val activity = launchGame()
        // An empty relief list posts the array with only the command name and no second element.
        assertTrue(searchRelief(activity).contains("postMessage(\"[\\\"searchReliefPaymentIdList\\\"]\")"))
        val paymentId = pay(activity, paid = true)
        assertTrue(searchRelief(activity).contains("postMessage(\"[\\\"searchReliefPaymentIdList\\\",[\\\"$paymentId\\\"]]\")"))

        bridge(activity).removeReliefPaymentId("{\"payment_id\":\"$paymentId\"}")
        assertTrue(searchRelief(activity).contains("postMessage(\"[\\\"searchReliefPaymentIdList\\\"]\")"))
    }

    @Test
    fun paymentFinishIsReportedAndAnAlreadyReceivedOneLeavesTheReliefList() {
        val activity = launchGame()
        val paymentId = pay(activity, paid = true)
        bridge(activity).dmmPaymentFinish("{\"payment_id\":\"$paymentId\"}")
        idle()
        assertTrue(server.requests.contains("POST /payment/dmm_games/finished"))
        assertTrue(lastPostMessage(activity).contains("[\\\"dmmPaymentFinish\\\",{\\\"response_code\\\":\\\"OK\\\",\\\"payment_id\\\":\\\"$paymentId\\\"}]"))
        assertTrue(KHStorageManager.getReliefPaymentIdList(activity).has(paymentId))

        // Finishing the same id again gets NG, and that answer also takes the id off the relief
        // list.
        bridge(activity).dmmPaymentFinish("{\"payment_id\":\"$paymentId\"}")
        idle()
        assertTrue(lastPostMessage(activity).contains("{\\\"response_code\\\":\\\"NG\\\",\\\"payment_id\\\":\\\"$paymentId\\\"}"))
        assertFalse(KHStorageManager.getReliefPaymentIdList(activity).has(paymentId))
    }
}
