/*
 * Checks a license key offline. validate normalizes the text and rejects keys with the wrong
 * length or characters. It then compares the key's last four characters with a checksum that
 * computeChecksum derives from the first twelve.
 */
package com.evbevex.aura.music.iap

import java.security.MessageDigest

/**
 * Validates AURA license keys using a SHA-256 based checksum.
 *
 * Key format: AURA-XXXX-XXXX-XXXX-XXXX  (16 alphanumeric chars, prefix and dashes optional)
 * Checksum computation:
 *   1. Take first 12 chars of the alphanumeric key.
 *   2. Prefix them with the secret.
 *   3. SHA-256 hash that string.
 *   4. Take the first 4 bytes, each modulo 36.
 *   5. Map each result to the 36-char alphabet "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".
 * The last 4 chars of the key must equal that checksum.
 */
object LicenseValidator {

    private const val SECRET = "LICENSE_SECRET_PLACEHOLDER"

    fun validate(key: String): Boolean {
        // Uppercasing first lets a lowercase prefix match. For example, " aura-ab12-cd34-ef56-gh78
        // " becomes "AB12CD34EF56GH78". A prefix written as "AURA" without a dash is kept, so the
        // key comes out too long.
        val raw = key.uppercase()
            .trim()
            .let { if (it.startsWith("AURA-")) it.drop(5) else it }
            .replace("-", "")
        if (raw.length != 16) return false
        if (!raw.all { it in '0'..'9' || it in 'A'..'Z' }) return false
        val psk = raw.substring(0, 12)
        val expectedCheckSum = computeChecksum(psk)
        val providedCheckSum = raw.substring(12)
        return providedCheckSum == expectedCheckSum
    }

    private fun computeChecksum(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val rawBytes = digest.digest((SECRET + input).toByteArray(Charsets.UTF_8))

        val sb = StringBuilder()
        val charMap = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        for (i in 0 until 4) {
            // Masking with 0xFF maps the signed byte to 0..255. A byte of -1 gives 255, and 255 %
            // 36 = 3, which maps to '3'.
            val value = (rawBytes[i].toInt() and 0xFF) % 36
            sb.append(charMap[value])
        }
        return sb.toString()
    }
}
