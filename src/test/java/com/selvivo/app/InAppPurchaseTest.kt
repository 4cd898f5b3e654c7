/*
 * Tests the InAppPurchase plugin against the PlayStore object, whose catalogue is refilled with
 * coins and premium before each test. PlayStore.nextPurchaseState chooses the outcome of the next
 * purchase. If it stays null, as emptyStores leaves it, the purchase fails as cancelled.
 * PlayStore.purchases holds owned purchases, which tests can seed before start() or inspect
 * afterwards. Replies are checked for success data or for error codes, and failed purchases are
 * reported inside data rather than as an error.
 */
package com.selvivo.app

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import com.galvatra.capacitorpluginpurchase.InAppPurchase
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InAppPurchaseTest : AppTest() {
    @Before
    fun catalogue() {
        // Prices are in micro-units: 1_990_000 is reported by getProducts as "$1.99" and as 1.99.
        PlayStore.products += ProductDetails("coins", "Coins", "100 coins", 1_990_000, "USD")
        PlayStore.products += ProductDetails("premium", "Premium", "No ads", 4_990_000, "USD")
    }

    private fun getProducts(vararg ids: String) =
        call("InAppPurchase", "getProducts", JSONObject().put("productIds", JSONArray(ids)))

    /**
     * Every purchase through this helper is preceded by a getProducts call for both catalogue ids.
     */
    private fun purchase(options: JSONObject): JSONObject {
        getProducts("coins", "premium")
        return call("InAppPurchase", "purchaseProduct", options)
    }

    /**
     * putOpt drops a null userId, so the key is then absent from the options.
     */
    private fun purchases(method: String, userId: String? = null) =
        call("InAppPurchase", method, JSONObject().putOpt("userId", userId)).getJSONObject("data").getJSONArray("purchases")

    @Test
    fun getProductsReturnsTheAskedProducts() {
        start()
        // "unknown" is not in the catalogue and is silently left out, so only one product comes
        // back.
        val products = getProducts("coins", "unknown").getJSONObject("data").getJSONArray("products")
        assertEquals(1, products.length())
        val coins = products.getJSONObject(0)
        assertEquals("coins", coins.getString("productId"))
        assertEquals("Coins", coins.getString("title"))
        assertEquals("100 coins", coins.getString("description"))
        assertEquals("inapp", coins.getString("productType"))
        assertEquals("$1.99", coins.getString("price"))
        assertEquals(1.99, coins.getDouble("priceAsDecimal"), 0.0)
        assertEquals("USD", coins.getString("currency"))
    }

    @Test
    fun getProductsRejectsMissingOrEmptyIds() {
        start()
        // With no productIds key the code is ERR_MISSING_PARAM; an empty array below gives
        // ERR_INVALID_PARAM instead.
        val missing = call("InAppPurchase", "getProducts").getJSONObject("error")
        assertEquals("ERR_MISSING_PARAM", missing.getString("code"))
        assertEquals("Must provide 'productIds' array.", missing.getString("message"))
        assertEquals("ERR_INVALID_PARAM", getProducts().getJSONObject("error").getString("code"))
    }

    @Test
    fun consumablePurchaseIsConsumed() {
        start()
        PlayStore.nextPurchaseState = Purchase.PurchaseState.PURCHASED
        // No productType is given, so coins is handled as consumable and is consumed after
        // purchase.
        val result = purchase(JSONObject().put("productId", "coins").put("userId", "user-1")).getJSONObject("data")
        assertEquals("purchased", result.getString("status"))
        assertEquals("coins", result.getString("productId"))
        assertEquals("user-1", result.getString("userId"))
        // The receipt is a JSON string whose orderId equals the transactionId.
        assertEquals(result.getString("transactionId"), JSONObject(result.getString("receipt")).getString("orderId"))
        assertTrue(result.getString("date").matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        // Consumed purchases no longer count as active.
        assertEquals(0, purchases("getActivePurchases").length())
    }

    @Test
    fun nonConsumableIsAcknowledgedStaysOwnedAndCannotBeBoughtAgain() {
        start()
        PlayStore.nextPurchaseState = Purchase.PurchaseState.PURCHASED
        // The productType "non-consumable" makes the plugin acknowledge the purchase instead of
        // consuming it.
        val options = JSONObject().put("productId", "premium").put("userId", "user-2").put("productType", "non-consumable")
        val bought = purchase(options).getJSONObject("data")
        assertEquals("purchased", bought.getString("status"))
        assertTrue(PlayStore.purchases.single().isAcknowledged)

        // Both methods must list the same owned purchase with the userId given at purchase time.
        for (method in listOf("getActivePurchases", "restorePurchases")) {
            val owned = purchases(method, "user-2").getJSONObject(0)
            assertEquals(bought.getString("transactionId"), owned.getString("transactionId"))
            assertEquals("premium", owned.getString("productId"))
            assertEquals("user-2", owned.getString("userId"))
        }

        // Buying the owned product again fails with ITEM_ALREADY_OWNED in data, not as an error.
        val again = purchase(options).getJSONObject("data")
        assertEquals("failed", again.getString("status"))
        assertEquals("ITEM_ALREADY_OWNED", again.getString("errorCode"))
    }

    @Test
    fun unpaidPurchaseFailsAndPendingPurchaseWaits() {
        start()
        // nextPurchaseState is still null here, which yields PAYMENT_CANCELLED.
        val unpaid = purchase(JSONObject().put("productId", "coins")).getJSONObject("data")
        assertEquals("failed", unpaid.getString("status"))
        assertEquals("PAYMENT_CANCELLED", unpaid.getString("errorCode"))

        PlayStore.nextPurchaseState = Purchase.PurchaseState.PENDING
        val pending = purchase(JSONObject().put("productId", "coins")).getJSONObject("data")
        assertEquals("pending", pending.getString("status"))
        assertEquals("PURCHASE_PENDING", pending.getString("errorCode"))
        // A pending purchase is not reported as active.
        assertEquals(0, purchases("getActivePurchases").length())
    }

    @Test
    fun purchaseRejectsMissingBlankOrUnknownProductId() {
        start()
        // These calls skip the helper, so no getProducts runs before them.
        val missing = call("InAppPurchase", "purchaseProduct").getJSONObject("error")
        assertEquals("ERR_MISSING_PARAM", missing.getString("code"))
        // A productId of only spaces counts as invalid, not missing.
        val blank = call("InAppPurchase", "purchaseProduct", JSONObject().put("productId", "  ")).getJSONObject("error")
        assertEquals("ERR_INVALID_PARAM", blank.getString("code"))

        PlayStore.nextPurchaseState = Purchase.PurchaseState.PURCHASED
        // Unlike the parameter checks, an id missing from the catalogue is reported as a failed
        // purchase in data.
        val unknown = purchase(JSONObject().put("productId", "gems")).getJSONObject("data")
        assertEquals("failed", unknown.getString("status"))
        assertEquals("ERR_INVALID_PRODUCT_ID", unknown.getString("errorCode"))
    }

    @Test
    fun unfinishedPurchaseIsFinishedWhenBillingConnects() {
        // Seeded before start(), so the paid coins purchase already exists when billing connects
        // at startup.
        PlayStore.purchases += Purchase(listOf("coins"), Purchase.PurchaseState.PURCHASED, "GPA.0", "token-0", 0, null)
        start()
        // The purchase was finished during startup, so it is no longer active.
        assertEquals(0, purchases("getActivePurchases").length())
    }

    @Test
    fun cleanupResolvesAndDestroyEndsTheBillingConnection() {
        start()
        // cleanup succeeds, but the implementation can still make purchases afterwards; only
        // destroying the activity ends the connection.
        assertTrue(call("InAppPurchase", "cleanup").getBoolean("success"))
        val plugin = bridge.getPlugin("InAppPurchase").instance
        // implementation is a private field of the plugin, so it is read by reflection.
        val implementation = plugin.javaClass.getDeclaredField("implementation")
            .apply { isAccessible = true }.get(plugin) as InAppPurchase
        assertTrue(implementation.canMakePurchases())
        app.destroy()
        assertFalse(implementation.canMakePurchases())
    }
}
