// Stand-in for the game's API server and its version-check endpoint, for the tests and the start
// command on this machine (the app's string settings point at it): a JDK HttpServer on the
// loopback address, its state in memory. Under the path prefix /review it answers as the server
// that the version check switches a build in review to.
package gameserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

class GameServer(private val clientSecret: String, private val apiKey: String) {
    /** What the version check answers: released, review or deprecated. */
    @Volatile var releaseType = "released"
    /** While on, every endpoint but the version check answers 503. */
    @Volatile var maintenance = false
    /** While on, token requests are refused with 401. */
    @Volatile var refuseTokens = false
    /** While on, the version check answers 502 with a page that is not JSON, as a gateway does. */
    @Volatile var versionCheckDown = false
    /** While set, the maintenance probe is answered only once this opens, or after 5 s. */
    @Volatile var probeGate: CountDownLatch? = null
    /** Method and path of each request, oldest first. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private var base = ""
    private val lastKid = AtomicInteger()
    private val grantedPaymentIds = ConcurrentHashMap.newKeySet<String>()

    fun start(port: Int): GameServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        base = "http://" + server.address.hostString + ":" + port
        server.createContext("/") { exchange ->
            val (status, body) = try {
                answer(exchange)
            } catch (e: Exception) {
                500 to "{}"
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    private fun answer(exchange: HttpExchange): Pair<Int, String> {
        requests.add(exchange.requestMethod + " " + exchange.requestURI.path)
        val path = exchange.requestURI.path.removePrefix("/review")
        val body = exchange.requestBody.readBytes().decodeToString()
        if (path == "/tell_me_domain") {
            return if (versionCheckDown) 502 to "<html>Bad Gateway</html>" else tellMeDomain(exchange, JSONObject(body))
        }
        if (path == "/a_storage_field") {
            probeGate?.await(5, TimeUnit.SECONDS)
        }
        if (maintenance) {
            return 503 to "{}"
        }
        val form = body.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        return when (path) {
            "/a_storage_field" -> (if (exchange.requestHeaders.getFirst("dgs") == "maintenance-platform") 200 else 400) to "{}"
            "/auth/tokens" -> issueToken(form["uuid"])
            "/payment/dmm_games/finished" -> finishPayment(form["paymentId"], form["uuid"])
            else -> 404 to "{}"
        }
    }

    /** Answers a request signed with the client secret and carrying the API key; 401 otherwise. */
    private fun tellMeDomain(exchange: HttpExchange, request: JSONObject): Pair<Int, String> {
        val headers = exchange.requestHeaders
        val authorization = Regex("KAMIHIME-TELL-ME-DOMAIN client_id=\"[^\"]*\", ts=\"(\\d+)\", signature=\"([^\"]*)\"")
            .matchEntire(headers.getFirst("Authorization") ?: "") ?: return 401 to "{}"
        val signed = listOf(
            "POST " + exchange.requestURI.path + "?version=" + request.optString("version") +
                    "&platform=" + request.optString("platform") + " HTTP/1.1",
            authorization.groupValues[1],
            headers.getFirst("Host").substringBefore(':')
        ).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(clientSecret.toByteArray(), "HmacSHA256"))
        if (authorization.groupValues[2] != Base64.getEncoder().encodeToString(mac.doFinal(signed.toByteArray())) ||
            headers.getFirst("x-api-key") != apiKey) {
            return 401 to "{}"
        }
        val config = JSONObject().put("front_server_url", "$base/review").put("api_server_url", "$base/review")
        return 200 to JSONObject().put("release_type", releaseType)
            .put("config", JSONObject().put("dmm_games", config)).toString()
    }

    private fun issueToken(uuid: String?): Pair<Int, String> {
        if (uuid.isNullOrEmpty()) {
            return 400 to "{}"
        }
        if (refuseTokens) {
            return 401 to "{}"
        }
        return 200 to JSONObject().put("access_token", UUID.randomUUID().toString())
            .put("kid", lastKid.incrementAndGet()).put("mac_key", UUID.randomUUID().toString())
            .put("expires_in", 3600).toString()
    }

    /** OK the first time a payment is reported finished; after that it was already received. */
    private fun finishPayment(paymentId: String?, uuid: String?): Pair<Int, String> {
        if (paymentId.isNullOrEmpty() || uuid.isNullOrEmpty()) {
            return 400 to "{}"
        }
        if (grantedPaymentIds.add(paymentId)) {
            return 200 to "{\"response_code\":\"OK\"}"
        }
        return 200 to "{\"response_code\":\"NG\",\"error_info\":{\"type\":\"already_received\"}}"
    }
}
