/*
 * Derives a 256-bit AES key by hashing a fixed string with SHA-256, and each invoke call builds a
 * new key spec.
 */
package ru.wellenor.vpn

import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest

object AesKeyFactory : () -> SecretKeySpec {
    override fun invoke(): SecretKeySpec {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("<CIPHER_KEY_PLACEHOLDER>".toByteArray(Charsets.UTF_8))
        return SecretKeySpec(digest, "AES")
    }
}
