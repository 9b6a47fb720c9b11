package com.evdevik.routersync.core

/**
 * A Pro license token ("RS1-<payload>.<signature>") whose payload is signed with Ed25519.
 */
data class ProLicense(val key: String, val email: String, val order: String, private val issued: Long) {
    companion object {
        // Shown when a revoked Pro license is detected.
        @JvmStatic
        val REVOKED_TEXT get() = L(
            "Questa licenza è stata rimborsata e Pro è spento su questo PC. " +
                "Se è un errore scrivi a support@vendor.example.",
            "This license was refunded, so Pro is off on this PC. " +
                "If that's a mistake, email support@vendor.example."
        )

        /** Extracts an RS1- token from [text] and verifies it; null if anything is invalid. */
        fun verify(text: String, publicKey: String = "sAtLK03WjPHlrrqMv0nSlvU1oGoMpcC0Pi00s1pRX/0="): ProLicense? {
            // Any exception, such as bad base64 or a missing Ed25519 provider, returns null
            // instead of propagating.
            return try {
                // Cut the token out of the pasted text, keeping only URL-safe base64 characters and dots.
                val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9') + listOf('-', '_', '.')
                // Only the first "RS1-" in the text is used.
                val idx = text.indexOf("RS1-")
                val key = if (idx < 0) null else {
                    var tail = text.substring(idx).let { s ->
                        val end = s.indexOfFirst { c -> c !in chars }
                        if (end < 0) s else s.substring(0, end)
                    }
                    // Trailing dots, like a sentence-ending period after a pasted token, are
                    // dropped.
                    while (tail.endsWith(".")) tail = tail.dropLast(1)
                    // A bare "RS1-" (length 4) is rejected.
                    if (tail.length > 4) tail else null
                }
                val k = key ?: return null
                val parts = k.removePrefix("RS1-").split(".")
                // Exactly one dot must separate payload from signature.
                if (parts.size != 2) return null
                fun b64u(s: String): ByteArray? = try {
                    java.util.Base64.getUrlDecoder().decode(s.trimEnd('='))
                } catch (e: Throwable) { null }
                val payload = b64u(parts[0]) ?: return null
                val sig = b64u(parts[1]) ?: return null
                // The key uses standard base64, unlike the token's URL-safe alphabet.
                val raw = java.util.Base64.getDecoder().decode(publicKey)
                // DER SubjectPublicKeyInfo header for a raw Ed25519 public key.
                val spki = byteArrayOf(
                    0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00
                ) + raw
                val v = java.security.Signature.getInstance("Ed25519")
                val kf = java.security.KeyFactory.getInstance("Ed25519")
                v.initVerify(kf.generatePublic(java.security.spec.X509EncodedKeySpec(spki)))
                v.update(payload)
                if (!v.verify(sig)) return null
                // Claims are parsed only after the signature matches.
                val claims = parseJson(payload) ?: return null
                // Any other v or p value is rejected.
                if (claims["v"].int != 1 || claims["p"].str != "pro") return null
                val order = claims["o"].str ?: return null
                // The test fixture order is rejected when verifying against the embedded key.
                val realKeyLive = publicKey == "sAtLK03WjPHlrrqMv0nSlvU1oGoMpcC0Pi00s1pRX/0="
                // The fixture order passes only when a different publicKey is supplied.
                if (realKeyLive && order == "cs_test_fixture") return null
                // A missing e or t claim rejects the license.
                ProLicense(key = k, email = claims["e"].str ?: return null,
                    order = order, issued = (claims["t"].int ?: return null).toLong())
            } catch (e: Throwable) { null }
        }

        /** True if the hex SHA-256 of this license's order is in [revoked]. */
        @JvmStatic
        fun isRevoked(order: String, revoked: Collection<String>): Boolean =
            java.security.MessageDigest.getInstance("SHA-256")
                .digest(order.toByteArray()).joinToString("") { "%02x".format(it) } in revoked

        /** Fetch the revoked-order-hash set. The regex pulls the 64-hex tokens after `"revoked"`.
         *  Throws on network failure or a non-200 response. */
        @JvmStatic
        fun fetchRevoked(): List<String> {
            val conn = java.net.URI("https://licensing.example/api/revoked").toURL()
                .openConnection() as java.net.HttpURLConnection
            // Connecting and reading each fail after 15 seconds.
            conn.connectTimeout = 15_000; conn.readTimeout = 15_000
            try {
                // Non-200 throws; disconnect still runs in finally.
                if (conn.responseCode != 200) throw java.io.IOException("HTTP ${conn.responseCode}")
                val body = conn.inputStream.use { it.readBytes().decodeToString() }
                // If "revoked" is absent, substringAfter returns the whole body, which is then
                // scanned.
                val tail = body.substringAfter("\"revoked\"")
                // Only lower-case hex matches, the same form isRevoked produces with "%02x".
                return Regex("\"([0-9a-f]{64})\"").findAll(tail).map { it.groupValues[1] }.toList()
            } finally { conn.disconnect() }
        }
    }
}
