/*
 * Holds token credentials: type, token, kid, mac key, expiry and authorization time. The
 * constructor is private, so instances come only from the two factory functions, and the guest one
 * also records a guest id and name.
 */
package jp.co.seldalia.KamihimeBrowser.utils

class AccessToken private constructor(
    var tokenType: String,
    var accessToken: String,
    var kid: Int,
    var macKey: String,
    // アクセストークンの有効期限を表す
    var expiresIn: Int,
    var authorized_at: Long,
) {
    /**
     * These stay null for tokens from makeDmmAccessToken and are set only through setupGuestInfo.
     */
    private var guestId: Int? = null
    private var guestName: String? = null
    private fun setupGuestInfo(id: Int, name: String) {
        guestId = id
        guestName = name
    }

    companion object {
        const val DMM_TYPE = "mac"
        const val GUEST_TYPE = "guest"

        fun makeGuestAccessToken(
            guestId: Int,
            name: String,
            accessToken: String,
            kid: Int,
            macKey: String,
            expiresSec: Int,
            authorized_at: Long
        ): AccessToken {
            // The type is fixed to GUEST_TYPE here, and the guest fields are filled in after
            // construction.
            val token = AccessToken(GUEST_TYPE, accessToken, kid, macKey, expiresSec, authorized_at)
            token.setupGuestInfo(guestId, name)
            return token
        }

        fun makeDmmAccessToken(
            accessToken: String,
            kid: Int,
            macKey: String,
            expiresSec: Int,
            authorized_at: Long
        ): AccessToken {
            return AccessToken(DMM_TYPE, accessToken, kid, macKey, expiresSec, authorized_at)
        }
    }

    val accessTokenType: String
        get() = tokenType
}
