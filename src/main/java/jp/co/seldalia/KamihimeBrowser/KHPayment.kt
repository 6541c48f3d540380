/*
 * Bridges JavaScript in the WebView to the Johren payment API and to a locally stored list of
 * pending payment IDs. request parses an item JSON and posts a one-item payment whose callback and
 * finish URLs come from the server URL. On success it stores the returned payment ID in
 * KHStorageManager.LAST_PAYMENT_ID and starts the payment activity for a result. The relief
 * methods read and prune the stored list, and replies go to the page through
 * KHAndroidPostMessageMethod as a quoted JSON array whose first element names the operation.
 * dmmPaymentFinish asks the server for a payment's status, drops the ID on an already_received
 * error and posts the response code back.
 */
package jp.co.seldalia.KamihimeBrowser

import android.app.Activity
import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.johren.game.sdk.app.JohrenPaymentActivity
import com.johren.game.sdk.osapi.JohrenApi
import com.johren.game.sdk.osapi.model.JohrenPayment
import com.johren.game.sdk.osapi.model.JohrenPaymentItem
import com.johren.game.sdk.osapi.payment.JohrenPaymentResponse

import jp.co.seldalia.KamihimeBrowser.utils.KHAndroidPostMessageMethod
import jp.co.seldalia.KamihimeBrowser.utils.KHStorageManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * All four constructor values are copied into private fields in init; the activity serves both as
 * the context for storage and as the host that receives the payment activity's result.
 */
class KHPayment(activity: WebviewActivity, webView: WebView, apiServerUrl: String, productPrefix: String) {
    /**
     * このクラスのインスタンスを作成した親Activity
     */
    private val _activity: WebviewActivity

    /**
     * WebViewインスタンス
     */
    private val _webView: WebView

    /**
     * DMM決済サーバのURL
     */
    private val _dmmPaymentServerUrl: String

    private val PREFIX: String

    /**
     * コンストラクタ
     * @param activity 親となるActivityのインスタンス
     * @param webView WebViewのインスタンス
     * @param apiServerUrl DMM決済サーバのAPIエンドポイントURL(https://xxxx.yyy.zzz)
     */
    init {
        _activity = activity
        _webView = webView
        _dmmPaymentServerUrl = apiServerUrl
        PREFIX = productPrefix
    }

    /**
     * DMM決済リクエスト用
     * @param parameterJsonString 商品情報が記載されたJSON文字列
     */
    @JavascriptInterface
    fun request(parameterJsonString: String) {
        // JSONObject throws on malformed text, and each getString or getInt below throws if its
        // key is missing, so an incomplete request never reaches the server.
        val parameterJson = JSONObject(parameterJsonString)

        // JSON文字列より商品情報を取り出し
        val itemName = parameterJson.getString("name")
        val dmmPaymentItemId = parameterJson.getString("shop_item_id")
        val unitPrice = parameterJson.getInt("price")
        val description = parameterJson.getString("description")
        val imageUrl = parameterJson.getString("url")

        // DMM側へ決済リクエストの送信
        val paymentResponse = sendDmmPaymentRequest(itemName, dmmPaymentItemId, unitPrice, description, imageUrl)

        // On failure nothing is stored, no page opens and this method sends the page no reply.
        if (paymentResponse.isSuccess) {
            // Only the first payment in the response is used; first() throws if the list is empty.
            val paymentInformation = paymentResponse.payments.first()
            // Written to shared KHStorageManager state before the payment page is opened.
            KHStorageManager.LAST_PAYMENT_ID = paymentInformation.paymentId
            openPaymentPage(paymentInformation, _activity)
        }
    }

    /**
     * JohrenAPIを使って決済リクエストを送信
     * @param itemName 商品名
     * @param itemPaymentId DMM決済ID
     * @param price 商品価格
     * @return Response
     */
    private fun sendDmmPaymentRequest(itemName: String, itemPaymentId: String, price: Int, description: String, url: String): JohrenPaymentResponse {
        // Both URLs are derived from the constructor's base URL: a base X gives X +
        // "/payment/dmm_games/sales_confirmed" and X + "/payment/dmm_games/finished".
        val payment = JohrenPayment()
        payment.callbackUrl = _dmmPaymentServerUrl + "/payment/dmm_games/sales_confirmed"
        payment.finishPageUrl = _dmmPaymentServerUrl + "/payment/dmm_games/finished"
        payment.message = ""

        val paymentItem = JohrenPaymentItem()
        paymentItem.itemId = itemPaymentId
        paymentItem.itemName = itemName
        paymentItem.unitPrice = price
        // Each request buys exactly one unit of the item.
        paymentItem.quantity = 1
        paymentItem.imageUrl = url
        paymentItem.description = description

        payment.paymentItems.add(paymentItem)
        // The result is cast to JohrenPaymentResponse, so any other response type throws
        // ClassCastException.
        return JohrenApi.getRequestApi().postPayment(payment)
            .execute() as JohrenPaymentResponse
    }

    /**
     * 決済ページを表示
     * @param payment 決済情報
     * @param activity Activityインスタンス
     */
    private fun openPaymentPage(payment: JohrenPayment, activity: Activity) {
        val intent = Intent(activity, JohrenPaymentActivity::class.java)
        intent.putExtra("URL", payment.transactionUrl)
        intent.putExtra("PAGE", 6)
        // The result comes back to the activity's onActivityResult under this request code.
        activity.startActivityForResult(intent, WebviewActivity.DMM_WEB_VIEW_ACTIVITY_REQUEST_CODE, null)
    }

    /**
     * オフライン決済処理: 復旧時に決済待ちリストから該当する決済IDを削除する
     *
     * @param parameterJsonString 決済IDが記載されたJSON文字列
     */
    @JavascriptInterface
    fun removeReliefPaymentId(parameterJsonString: String) {
        // Throws if the JSON is malformed or has no payment_id, in which case nothing is removed.
        val parameterJson = JSONObject(parameterJsonString)
        val paymentId = parameterJson.getString("payment_id")

        KHStorageManager.removeReliefPaymentId(_activity, paymentId)
    }

    /**
     * オフライン決済処理: 決済待ちリストより全決済IDを取得する
     *
     * @param parameterJsonString ダミーJSON文字列
     *
     * Send Message
     * [searchReliefPaymentIdList, [
     *   jemnum_123,
     *   p_id_999,..
     * ]
     * ]
     */
    @JavascriptInterface
    fun searchReliefPaymentIdList(parameterJsonString: String) {
        // The stored list is a JSONObject keyed by payment ID; only the keys are sent to the page,
        // and the values are dropped.
        val json = KHStorageManager.getReliefPaymentIdList(_activity)
        // With nothing stored, a fixed reply carrying only the operation name is sent.
        if (json.length() == 0) {
            var resp = """
                    "[\"searchReliefPaymentIdList\"]"
                """
            KHAndroidPostMessageMethod.sendPostMessage(resp, _webView)
        } else {
            val itemIdListKeys = json.keys()
            val idList = JSONArray()
            while(itemIdListKeys.hasNext()) {
                val key = itemIdListKeys.next()
                idList.put(key)
            }
            val message = JSONArray()
            message.put("searchReliefPaymentIdList")
            message.put(idList)
            // quote turns the array text into a string literal with escaped quotes, e.g.
            // ["searchReliefPaymentIdList",["p1"]] becomes
            // "[\"searchReliefPaymentIdList\",[\"p1\"]]".
            val resp = JSONObject.quote(message.toString())
            KHAndroidPostMessageMethod.sendPostMessage(resp, _webView)
        }
    }

    /**
     * DMM Payment Finishメッセージに対する処理
     *
     * @param parameterJsonString 決済IDが記載されたJSON文字列
     *
     * Send Message
     * [dmmPaymentFinish, {
     *   response_code,
     *   payment_id
     * }
     * ]
     */
    fun dmmPaymentFinish(parameterJsonString: String) {
        val parameterJson = JSONObject(parameterJsonString)
        val paymentId = parameterJson.getString("payment_id")

        // 決済サーバから決済状況の確認をする
        val url = _dmmPaymentServerUrl + "/payment/dmm_games/finished"
        val params = HashMap<String, String>()
        params["paymentId"] = paymentId
        // If no device ID is stored, this throws NullPointerException and no message reaches the
        // page.
        params["uuid"] = KHStorageManager.readDeviceId(_activity) ?: throw NullPointerException()
        val data = _activity.makeRequest(url, params)
        // Throws if the server reply has no response_code.
        val responseCode = data.getString("response_code")
        // サーバへの問い合わせでOKであれば、処理の切り分け
        if (responseCode == "OK") {
            // アイテムIDが信用できるかのチェック(付与予定のところに保存できてるか)
            val reliefPaymentIdList = KHStorageManager.getReliefPaymentIdList(_activity)
            // The entry must exist and be non-empty; its value is itself a JSON string holding
            // item_id, price and quantity.
            if(reliefPaymentIdList.has(paymentId) && reliefPaymentIdList.getString(paymentId) != "") {
                val reliefPaymentId = JSONObject(reliefPaymentIdList.getString(paymentId))
                val itemId = reliefPaymentId.getString("item_id")
                // item_id is split on underscores and its last part looked up among the listed
                // amounts, e.g. "x_360" gives index 1, while an unknown suffix gives -1.
                val itemSplited:List<String> = itemId.split("_")
                arrayOf("120", "360", "1600", "3000", "5000", "9800").indexOf(itemSplited.last())
                val postedPrice = reliefPaymentId.getInt("price")
                val quantity = reliefPaymentId.getInt("quantity")
            }
        } else {
            if(data.has("error_info")) {
                val errorInfo = data.getString("error_info")
                // error_info arrives as a JSON string nested in the reply, so it is parsed a
                // second time.
                val errorInfoJson = JSONObject(errorInfo)
                // Only the already_received type removes the ID; any other error leaves it
                // pending, and the original argument is reused since it carries payment_id.
                if (errorInfoJson.has("type") && errorInfoJson.getString("type") == "already_received") {
                    // 配布済みの場合、it の paymentId を KHStorageManager.getReliefPaymentIdList から削除する
                    removeReliefPaymentId(parameterJsonString)
                }
            }
        }
        // Reached for both OK and error results, e.g.
        // ["dmmPaymentFinish",{"response_code":"OK","payment_id":"p1"}], quoted like the list
        // reply.
        val resultJson = JSONObject()
        resultJson.put("response_code", responseCode)
        resultJson.put("payment_id", paymentId)
        val message = JSONArray()
        message.put("dmmPaymentFinish")
        message.put(resultJson)
        val resp = JSONObject.quote(message.toString())
        KHAndroidPostMessageMethod.sendPostMessage(resp, _webView)
    }
}
