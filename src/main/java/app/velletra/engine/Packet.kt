package app.velletra.engine

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

// Encrypts JSON into a paste-friendly text packet under a shared code, and back.
// PBKDF2-SHA256 (40k iters) -> AES-256-GCM. Shared passcode; nothing readable in the packet.
object Packet {
    const val HEAD = "MONEYTRAIL1:"
    private val rnd = SecureRandom()

    private fun key(code: String, salt: ByteArray): SecretKeySpec {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(norm(code).toCharArray(), salt, 40000, 256)
        return SecretKeySpec(f.generateSecret(spec).encoded, "AES")
    }
    /**
     * Case, spaces and punctuation are ignored, so "ab-c 12" and "ABC12" derive the same key.
     */
    fun norm(code: String) = code.filter { it.isLetterOrDigit() }.uppercase()

    fun seal(json: String, code: String): String {
        // A fresh salt and IV on every seal mean the same JSON and code never give the same packet
        // twice.
        val salt = ByteArray(16).also(rnd::nextBytes)
        val iv = ByteArray(12).also(rnd::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(code, salt), GCMParameterSpec(128, iv))
        // Layout is 16-byte salt, 12-byte IV, then ciphertext with its 16-byte GCM tag. open()
        // slices at 16 and 28, so these sizes must stay in step.
        val body = salt + iv + c.doFinal(json.toByteArray(Charsets.UTF_8))
        return HEAD + Base64.getEncoder().encodeToString(body)
    }

    // Returns null if the code is wrong or packet is damaged.
    fun open(text: String, code: String): String? = try {
        val i = text.indexOf(HEAD)
        // Reading stops at the first whitespace after the header, so chat text pasted around a
        // packet is ignored.
        val b64 = text.substring(i + HEAD.length).trim().takeWhile { !it.isWhitespace() }
        val all = Base64.getDecoder().decode(b64)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            Cipher.DECRYPT_MODE,
            key(code, all.copyOfRange(0, 16)),
            GCMParameterSpec(128, all.copyOfRange(16, 28))
        )
        // The GCM tag check throws on a wrong code or altered bytes, which the catch turns into
        // null.
        String(c.doFinal(all.copyOfRange(28, all.size)), Charsets.UTF_8)
    } catch (e: Exception) { null }

    fun isPacket(text: String) = text.contains(HEAD)

    fun newCode(): String {
        // 32 symbols without I, O, 0 or 1. Ten picks give 32^10, about 1.1 million billion codes.
        val a = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..10).map { a[rnd.nextInt(a.length)] }.joinToString("")
    }
}
