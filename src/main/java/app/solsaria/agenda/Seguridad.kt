/*
 * Turns a PIN into a salted PBKDF2-HMAC-SHA256 hash returned as lowercase hex, and makes random
 * hex strings. Callers pair nuevoSalt with hashPin, then compare hashes with iguales.
 */
package app.solsaria.agenda

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Hash del PIN: PBKDF2 + sal aleatoria (nunca el PIN guardado en claro).
 */
object Seguridad {
    private val azar = SecureRandom()
    fun hex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        // Each byte becomes two lowercase hex digits, and a negative Byte such as -1 prints as
        // "ff".
        for (x in b) sb.append("%02x".format(x))
        return sb.toString()
    }
    fun deHex(s: String): ByteArray {
        // An odd trailing character is dropped because n rounds down, and a non-hex pair makes
        // parseInt throw.
        val n = s.length / 2
        val r = ByteArray(n)
        var i = 0
        while (i < n) { r[i] = Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16).toByte(); i++ }
        return r
    }
    fun aleatorio(bytes: Int = 32): String { val b = ByteArray(bytes).also { azar.nextBytes(it) }; return hex(b) }
    fun nuevoSalt(): ByteArray { val b = ByteArray(16); azar.nextBytes(b); return b }
    fun hashPin(pin: String, salt: ByteArray): String {
        val kf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // With 100000 iterations and a 256-bit key, the result is 64 hex characters, and the same
        // pin and salt always give the same string.
        val keySpec = PBEKeySpec(pin.toCharArray(), salt, 100000, 256)
        return hex(kf.generateSecret(keySpec).encoded)
    }
    /** comparación en tiempo constante (evita fugar por tiempo el hash del PIN). */
    fun iguales(a: String?, b: String?): Boolean {
        // A null on either side never matches.
        if (a == null || b == null) return false
        return MessageDigest.isEqual(a.toByteArray(), b.toByteArray())
    }
}
