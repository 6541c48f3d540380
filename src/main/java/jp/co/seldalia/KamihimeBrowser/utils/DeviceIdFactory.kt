/*
 * Builds a per-device identifier by joining whichever of the hardware serial, the secure Android
 * id and, below Android Q, the telephony device id pass filtering. That string becomes a
 * name-based UUID, and the MD5 hex of the UUID text is returned. When no source passes, a random
 * UUID kept in an app-private file is used instead, so the id is then stable only per
 * installation. That file value is cached in a synchronized singleton after the first read.
 */
package jp.co.seldalia.KamihimeBrowser.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.math.BigInteger
import java.security.MessageDigest
import java.util.UUID

/**
 * 端末ごとのユニークなIDを生成するクラス
 */
class DeviceIdFactory  {

    private val EMULATOR_ANDROID_ID = "9774d56d682e549c"
    /**
     * Each pattern is matched as a substring of the lower-cased serial, and any hit rejects the
     * serial.
     */
    private val BAD_SERIAL_PATTERNS = arrayOf("1234567", "abcdef", "dead00beef")

    /**
     * デバイスを識別するIDを作成
     *
     * @param context
     *          an Context instance
     * @return an MD5 hex string derived from serial number, Android ID, Device ID
     *         or generated UUID. never return null
     */
    fun makeDeviceId(context: Context): String {

        // Sources are appended in a fixed order with no separator, so the same inputs give the
        // same string on each call.
        var idSource = ""

        // serialNumber
        val serialNumber = Build.SERIAL
        if (!TextUtils.isEmpty(serialNumber) && Build.UNKNOWN != serialNumber && !isBadSerial(serialNumber)) {
            idSource += serialNumber
        }

        // android_id
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!TextUtils.isEmpty(androidId) && EMULATOR_ANDROID_ID != androidId) {
            // The id is rejected when it holds only zeros, dashes and whitespace, or when its
            // length differs from that of EMULATOR_ANDROID_ID.
            if (!isBadDeviceId(androidId) && androidId.length == EMULATOR_ANDROID_ID.length) {
                idSource += androidId
            }
        }

        // ANDROID_Q未満では deviceId を使用
        var deviceId: String? = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            deviceId = telephonyManager.deviceId
        }
        if (null != deviceId) {
            idSource += deviceId
        }

        // 付与するIDが何もない場合はインストールごとにIDを付与する
        if (idSource == "") {
            // This is reached only when the serial, the Android id and the device id were all
            // rejected or absent.
            idSource += SoftInstallationId.id(context)
        }

        val bytes = idSource.toByteArray()
        // nameUUIDFromBytes is deterministic for the same bytes, and its 36-character text is what
        // gets hashed.
        val uuid = UUID.nameUUIDFromBytes(bytes).toString()
        return md5(uuid)
    }

    /**
     * Returns whether the device id is bad.
     */
    private fun isBadDeviceId(id: String): Boolean {
        if (!TextUtils.isEmpty(id)) {
            // For example, "00-00" becomes only spaces, trims to empty and counts as bad, while
            // "0a" keeps "a" and is accepted.
            val cleared = id.replace('0', ' ')
                .replace('-', ' ')
                .trim { it <= ' ' }
            return TextUtils.isEmpty(cleared)
        }
        // Empty input counts as bad.
        return true
    }

    /**
     * Returns whether the serial is bad.
     */
    private fun isBadSerial(id: String?): Boolean {
        if (!TextUtils.isEmpty(id)) {
            val lowercaseId = id!!.toLowerCase()
            for (pattern in BAD_SERIAL_PATTERNS) {
                if (lowercaseId.contains(pattern)) {
                    return true
                }
            }
            return false
        }
        // A null or empty serial counts as bad.
        return true
    }

    private fun md5(hash : String): String {
        val digest = MessageDigest.getInstance("MD5")
        val messageDigest = digest.digest(hash.toByteArray())
        val number = BigInteger(1, messageDigest)
        // BigInteger drops leading zeros, so padding restores 32 hex digits; a digest starting
        // with byte 0x0F prints 31 digits before padding.
        return number.toString(16).padStart(32, '0')
    }

    /**
     * An installation id.
     */
    private object SoftInstallationId {

        private val INSTALLATION = "INSTALLATION"
        private var sID: String? = null

        @Synchronized
        fun id(context: Context): String {
            // The file is read once per process, and later calls return the cached value.
            if (sID == null) {
                val installation = File(context.filesDir, INSTALLATION)
                try {
                    // A new random UUID is written only when no file exists, so the value survives
                    // restarts until app data is removed.
                    if (!installation.exists()) {
                        writeInstallationFile(installation)
                    }
                    sID = readInstallationFile(installation)
                } catch (e: Exception) {
                    // Failures are rethrown unchecked, which leaves sID null so the next call
                    // tries again.
                    throw RuntimeException(e)
                }

            }
            return sID!!
        }

        @Throws(IOException::class)
        private fun readInstallationFile(installation: File): String {
            val f = RandomAccessFile(installation, "r")
            try {
                // The whole file content, sized from its length, becomes the id.
                val bytes = ByteArray(f.length().toInt())
                f.readFully(bytes)
                return String(bytes)
            } finally {
                f.close()
            }
        }

        @Throws(IOException::class)
        private fun writeInstallationFile(installation: File) {
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(installation)
                val id = UUID.randomUUID().toString()
                out.write(id.toByteArray())
            } finally {
                out!!.close()
            }
        }
    }
}
