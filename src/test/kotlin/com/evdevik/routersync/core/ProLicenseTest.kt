/*
 * Tests ProLicense.verify on tokens built by TestLicense.token and checked against
 * TestLicense.publicKey, and ProLicense.isRevoked on order hashes. A good token yields its order
 * and email. The same token is rejected when verify uses its own default key. Each altered,
 * truncated or foreign token returns null.
 */
package com.evdevik.routersync.core

import com.evdevik.routersync.core.TestLicense.publicKey
import com.evdevik.routersync.core.TestLicense.token
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Licence tokens signed with the test key (TestLicense); the embedded key never accepts them. */
class ProLicenseTest {
    /**
     * The payload fields that verify reads; the variants below change one field at a time.
     */
    private val good = """{"v":1,"p":"pro","o":"order-7","e":"a@b.example","t":1700000000}"""

    @Test
    fun `a token signed with the test key passes only against that key`() {
        // The token is wrapped in other text, so verify has to find it inside a message.
        val text = "Your key: ${token(good)}."
        val license = ProLicense.verify(text, publicKey)
        assertEquals("order-7", license?.order)
        assertEquals("a@b.example", license?.email)
        // Without the key argument, verify checks against its default key and rejects a test
        // token.
        assertNull(ProLicense.verify(text))
    }

    @Test
    fun `refuses tampered, incomplete and foreign tokens`() {
        val valid = token(good)
        // A token has the form "RS1-" then the payload, a dot and the signature.
        val (payload, sig) = valid.removePrefix("RS1-").split(".")
        // A valid signature, but over a payload whose order differs by one character.
        val other = token(good.replace("order-7", "order-8")).substringAfter(".")
        assertNull(ProLicense.verify("RS1-$payload.$other", publicKey), "signature of another payload")
        assertNull(ProLicense.verify("RS1-$payload", publicKey), "no signature")
        assertNull(ProLicense.verify("RS1-$payload.$sig.x", publicKey), "two dots")
        // Each line changes product, version or email, and each one fails on the payload rules
        // even though its signature is valid.
        assertNull(ProLicense.verify(token(good.replace("\"pro\"", "\"lite\"")), publicKey), "another product")
        assertNull(ProLicense.verify(token(good.replace("\"v\":1", "\"v\":2")), publicKey), "another version")
        assertNull(ProLicense.verify(token("""{"v":1,"p":"pro","o":"x","t":1}"""), publicKey), "no email")
        assertNull(ProLicense.verify("no key here", publicKey))
    }

    @Test
    fun `a revoked order is found by its hash`() {
        val hash = TestLicense.hash("order-7")
        // The revocation list holds hashes of order ids, not the ids themselves.
        assertEquals(true, ProLicense.isRevoked("order-7", listOf(hash)))
        assertEquals(false, ProLicense.isRevoked("order-8", listOf(hash)))
    }
}
