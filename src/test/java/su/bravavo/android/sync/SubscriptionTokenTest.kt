/*
 * Checks SubscriptionToken.parse. A full subscription URL, a bare token with surrounding
 * whitespace, and a schemeless URL with the token in its query all become the same canonical
 * StoredConfig. A direct hysteria2 link is kept as it is. Input with no usable token, or with a
 * foreign host, yields null.
 */
package su.bravavo.android.sync

import app.bravavo.StoredConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionTokenTest {
    /**
     * 5 × 8 + 3 = 43 characters, mixing letters, digits, underscore and hyphen.
     */
    private val token = "Ab0_-".repeat(8) + "xyz"
    /**
     * The canonical form holds the full subscription URL, the bare token and the provider origin.
     */
    private val canonical = StoredConfig("https://provider.example/sub/$token", token, "https://provider.example")

    @Test
    fun parsesSubscriptionUrlTokenPathAndDirectLink() {
        assertEquals(canonical, SubscriptionToken.parse("https://provider.example/sub/$token"))
        // Whitespace around a bare token is trimmed, and the token is expanded to the provider's
        // URLs.
        assertEquals(canonical, SubscriptionToken.parse("  $token\n"))
        assertEquals(canonical, SubscriptionToken.parse("provider.example/device?token=$token"))
        val direct = "hysteria2://secret@hy.example:8443/?sni=hy.example#NL"
        // A direct link gets an empty token and an empty base.
        assertEquals(StoredConfig(direct, "", ""), SubscriptionToken.parse(direct))
    }

    @Test
    fun rejectsInputThatParsesToNothing() {
        assertNull(SubscriptionToken.parse("hello"))
        // The token is well formed, but the host is not the provider's.
        assertNull(SubscriptionToken.parse("https://other.example/sub/$token"))
        // A token shorter than 43 characters does not count.
        assertNull(SubscriptionToken.parse("https://provider.example/sub/short"))
    }
}
