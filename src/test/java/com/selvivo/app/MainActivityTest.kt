/*
 * Starts the activity and checks that both billing plugins are registered on the bridge. A
 * canMakePurchases call must get an allowed reply through the page bridge.
 */
package com.selvivo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test
    fun startsWithBothPluginsAndAnswersThePage() {
        start()
        assertNotNull(bridge.getPlugin("InAppPurchase"))
        assertNotNull(bridge.getPlugin("CafebazaarBilling"))

        val reply = call("InAppPurchase", "canMakePurchases")
        assertEquals(true, reply.getJSONObject("data").getBoolean("allowed"))
    }
}
