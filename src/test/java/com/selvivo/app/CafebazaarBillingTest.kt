/*
 * Tests the CafebazaarBilling plugin end to end through AppTest.call(), checking each reply's data
 * or error message. Bazaar.nextPurchasePaid decides whether the next purchase succeeds, and
 * Bazaar.purchases, keyed by purchase token, records what was bought. Almost every test first
 * initializes the plugin with an RSA key. The last test reads the log to check that destroying the
 * activity disconnects.
 */
package com.selvivo.app

import ir.cafebazaar.poolakey.Bazaar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CafebazaarBillingTest : AppTest() {
    private fun initialize() =
        call("CafebazaarBilling", "initialize", JSONObject().put("rsaKey", "MIGfMA0GCSq")).getBoolean("success")

    private fun purchase(productId: String) =
        call("CafebazaarBilling", "purchase", JSONObject().put("productId", productId).put("payload", "order-7"))

    private fun consume(purchaseToken: String) =
        call("CafebazaarBilling", "consume", JSONObject().put("purchaseToken", purchaseToken))

    @Test
    fun initializeConnectsToBazaar() {
        start()
        assertTrue(initialize())
    }

    @Test
    fun paidPurchaseGivesATokenThatConsumeTakesOnce() {
        start()
        initialize()
        // Without this the purchase stays unpaid, since emptyStores resets the flag to false.
        Bazaar.nextPurchasePaid = true
        val token = purchase("gold").getJSONObject("data").getString("purchaseToken")
        assertEquals("gold", Bazaar.purchases.getValue(token).productId)
        assertTrue(consume(token).getBoolean("success"))
        // The first consume removes the token, so the same token is refused on the second try.
        assertEquals("Purchase cancelled", consume(token).getJSONObject("error").getString("message"))
    }

    @Test
    fun unpaidPurchaseIsRejected() {
        start()
        initialize()
        // The flag is still false from emptyStores, and nothing is stored when the purchase is
        // refused.
        assertEquals("Purchase cancelled", purchase("gold").getJSONObject("error").getString("message"))
        assertTrue(Bazaar.purchases.isEmpty())
    }

    @Test
    fun missingArgumentsAreRejected() {
        start()
        // Calls the method with empty options and returns the error message from the reply.
        fun error(method: String) = call("CafebazaarBilling", method).getJSONObject("error").getString("message")
        assertEquals("Missing RSA public key", error("initialize"))
        // The purchase and consume checks are asserted only after a successful initialize.
        initialize()
        assertEquals("Missing product ID", error("purchase"))
        assertEquals("Missing purchaseToken!", error("consume"))
    }

    @Test
    fun destroyDisconnectsFromBazaar() {
        start()
        initialize()
        // Checked beforehand so the later assertion proves that destroy wrote the log line.
        assertFalse(ShadowLog.getLogsForTag("Cafebazaar").any { it.msg == "Disconnected" })
        app.destroy()
        assertTrue(ShadowLog.getLogsForTag("Cafebazaar").any { it.msg == "Disconnected" })
    }
}
