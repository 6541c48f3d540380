/*
 * Asks a remote endpoint which release state this app version is in and, for the review state,
 * which switcher settings to use. prepare starts a background POST signed with an HMAC header and
 * blocks on a latch until the reply has been parsed into releaseType and config. The query methods
 * then read those fields. Until prepare returns, they report the defaults.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.util.Base64
import android.util.Log

import com.github.kittinunf.fuel.Fuel

import java.io.IOException
import java.net.URL
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CountDownLatch

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import jp.co.seldalia.KamihimeBrowser.R

import org.json.JSONObject

object TellMeDomain {
    private lateinit var latch : CountDownLatch
    /**
     * Stays released when the reply has no release_type; any value other than the three checked
     * below makes isReview, isDeprecated and isReleased all return false.
     */
    private var releaseType = "released"
    private var config = JSONObject()

    /**
     * Blocks the caller until the background request has set releaseType and config, or failed.
     */
    fun prepare(){
        latch = CountDownLatch(1)
        TellMeDomainPost().execute()
        latch.await()
    }

    fun getSwitcherConfig(): JSONObject {
        // Outside review this returns a fresh empty object, whatever config holds.
        if(!isReview()) return JSONObject()
        return config
    }

    fun isReview(): Boolean {
        return releaseType == "review"
    }

    fun isDeprecated(): Boolean {
        return releaseType == "deprecated"
    }

    fun isReleased(): Boolean {
        return releaseType == "released"
    }

    @SuppressLint("StaticFieldLeak")
    class TellMeDomainPost : AsyncTask<Void, Void, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            val url = URL(EnvConfig.getString(R.string.tell_me_domain_api))

            val (_, _, result) = Fuel.post(url.toString())
                .header("Content-Type", "Application/json")
                .header("Authorization", createAuthorization(url))
                .header("x-api-key", EnvConfig.getString(R.string.x_api_key))
                .body("{\"version\": \"${EnvConfig.appVersionName}\", \"platform\": \"dmmgames\"}")
                .responseString()
            // A failed request or a reply that is not JSON counts as an empty answer.
            val jsonObj = try { JSONObject(result.get()) } catch (e: Exception) { JSONObject() }
            if (jsonObj.has("release_type"))
            {
                releaseType = jsonObj.getString("release_type")
            }
            if(jsonObj.has("config") && jsonObj.getJSONObject("config").has("dmm_games"))
            {
                config = jsonObj.getJSONObject("config").getJSONObject("dmm_games")
            }
            // Counting down only after both fields are set lets prepare return, and the latch also
            // makes those writes visible to the waiting thread.
            latch.countDown()
            return null
        }

        @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun createAuthorization(url: URL): String {
            // Seconds since the epoch, sent as ts in the header.
            val timestamp = (System.currentTimeMillis()/1000).toInt()

            val clientId = EnvConfig.getString(R.string.app_client_id)
            val clientSecret = EnvConfig.getString(R.string.app_client_secret)

            // The signed text has three lines: the request line, the timestamp and the host. For
            // example, with path /v1/d, version 2.0 and host h, the first line is "POST
            // /v1/d?version=2.0&platform=... HTTP/1.1", followed by the timestamp, then h.
            val rawString = listOf(
                listOf(
                    "POST",
                    "${url.path}?version=${EnvConfig.appVersionName}&platform=dmmgames",
                    "HTTP/1.1"
                ).joinToString(separator = " "),
                timestamp, url.host
            ).joinToString(separator = "\n")

            val mac = Mac.getInstance("HmacSHA256")
            val sk = SecretKeySpec(clientSecret.toByteArray(), "HmacSHA256")
            mac.init(sk)
            // HMAC-SHA256 keyed with the client secret's bytes; the digest is encoded as Base64
            // without line breaks.
            val hash = mac.doFinal(rawString.toByteArray())
            val base64 = Base64.encodeToString(hash, Base64.NO_WRAP)

            Log.d("TellMEDomainLog", "raw_string = $rawString, ts = $timestamp, AppVersion = ${EnvConfig.appVersionName}")


            // The value is the scheme token followed by client_id="id", ts="t" and signature="s",
            // joined by spaces, with the commas carried inside the fields.
            return listOf(
                "KAMIHIME-TELL-ME-DOMAIN",
                "client_id=\"$clientId\",",
                "ts=\"$timestamp\",",
                "signature=\"$base64\""
            ).joinToString(separator = " ")
        }
    }

}
