/*
 * Exposes in-app purchase operations to the web layer by checking each call's arguments, handing
 * the work to one InAppPurchase instance and turning its callback results into JSObject and
 * JSArray replies. load() creates that instance and must run before any plugin method, because the
 * field is lateinit. handleOnDestroy releases it only if load() got as far as creating it. Every
 * asynchronous callback checks call.isReleased before replying. purchaseProduct resolves on every
 * status the implementation reports and rejects only on bad arguments or a missing activity, so
 * callers must read the status and errorCode fields.
 */
package com.galvatra.capacitorpluginpurchase

import android.util.Log

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "InAppPurchase")
class InAppPurchasePlugin : Plugin() {

    /**
     * Set once in load() and shared by every plugin method; reading it before load() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var implementation: InAppPurchase 
    private val TAG = "InAppPurchasePlugin"

    override fun load() {
        Log.d(TAG, "Loading InAppPurchasePlugin and initializing implementation.")
        // Built from the plugin's context, so the implementation lives as long as the plugin, not
        // any one activity.
        implementation = InAppPurchase(context)
    }

    @PluginMethod
    fun canMakePurchases(call: PluginCall) {
        // Directly call the implementation's synchronous method
        val allowed = implementation.canMakePurchases() 
        Log.d(TAG, "canMakePurchases called, result: $allowed")
        // The reply has the shape {allowed: true|false}.
        val ret = JSObject()
        ret.put("allowed", allowed)
        call.resolve(ret)
    }

    @PluginMethod
    fun getProducts(call: PluginCall) {
        val productIdsArray: JSArray? = call.getArray("productIds") // Returns JSArray?

        if (productIdsArray == null) {
             // Handle missing param BEFORE checking length or converting
             call.reject("Must provide 'productIds' array.", "ERR_MISSING_PARAM")
             return
        }
        
        // The try covers both the empty check and reading each element, so any exception thrown
        // while reading an element is turned into an ERR_INVALID_PARAM rejection.
        val productIdsList: List<String> = try {
            // Check if empty *after* ensuring it's not null
            if (productIdsArray.length() == 0) { 
                call.reject("'productIds' array cannot be empty.", "ERR_INVALID_PARAM")
                // This return leaves getProducts entirely, so productIdsList is never assigned and
                // the implementation is never called.
                return
            }
            // Keeps the array order: for example, ["gold","silver"] becomes
            // listOf("gold","silver").
            List(productIdsArray.length()) { productIdsArray.getString(it) }
        } catch (e: Exception) { 
            Log.e(TAG, "Error converting productIds JSArray to List<String>", e)
            call.reject("Invalid 'productIds' format: ${e.localizedMessage}", "ERR_INVALID_PARAM")
            return
        }

        Log.d(TAG, "getProducts called for IDs: $productIdsList")
        // The lambda may run after this method has returned; the isReleased check keeps it from
        // resolving a call that has already been released.
        implementation.getProducts(productIdsList) { productDetailsList ->
            if (!call.isReleased) {
                Log.d(TAG, "Received ${productDetailsList.size} product details from implementation.");
                val resultProducts = JSArray()
                for (details in productDetailsList) {
                    val productResult = JSObject()
                    productResult.put("productId", details.productId)
                    productResult.put("title", details.title)
                    productResult.put("description", details.description)
                    productResult.put("productType", details.productType)

                    // Access properties of ProductDetails directly
                    val offerDetails = details.oneTimePurchaseOfferDetails
                    // In Play Billing, oneTimePurchaseOfferDetails is null for products without a
                    // one-time offer, such as subscriptions.
                    if (offerDetails != null) {
                         productResult.put("price", offerDetails.formattedPrice)
                         // Use priceAmountMicros for decimal price
                         productResult.put("priceAsDecimal", offerDetails.priceAmountMicros / 1_000_000.0)
                         productResult.put("currency", offerDetails.priceCurrencyCode)
                    } else {
                         Log.w(TAG, "No oneTimePurchaseOfferDetails found for productId: ${details.productId} (Type: ${details.productType})")
                         // The placeholders give every entry the same keys, whether or not it has
                         // an offer.
                         productResult.put("price", "N/A")
                         productResult.put("priceAsDecimal", 0.0)
                         productResult.put("currency", "N/A")
                    }

                    resultProducts.put(productResult)
                }
                val ret = JSObject()
                ret.put("products", resultProducts)
                call.resolve(ret)
            } else {
                 Log.w(TAG, "getProducts call was released before callback executed for IDs: $productIdsList")
            }
        }
    }

    @PluginMethod
    fun purchaseProduct(call: PluginCall) {
        // Trimming first means a value of only spaces becomes "" and is rejected by the empty
        // check below, not passed on.
        val productId = call.getString("productId")?.trim()
            ?: return call.reject("Must provide 'productId'.", "ERR_MISSING_PARAM")
        if (productId.isEmpty()) {
             return call.reject("'productId' cannot be empty.", "ERR_INVALID_PARAM")
        }

        val userId: String? = call.getString("userId")?.trim() // Can be null
        val productType: String? = call.getString("productType")?.trim() // Can be null
        // Launching the purchase UI needs an activity, which is null when the plugin is not
        // attached to one.
        val activity = activity
            ?: run {
                 Log.e(TAG, "Activity context is null, cannot launch purchase flow.")
                 call.reject("Activity context not available to launch purchase flow.", "ERR_ACTIVITY_NOT_FOUND")
                 return
            }

        Log.d(TAG, "purchaseProduct called for ID: $productId" + (if (userId != null) " with userId: $userId" else "") + (if (productType != null) " with productType: $productType" else ""))
        implementation.purchaseProduct(activity, productId, userId, productType) { result ->
            val transactionDetails = result.transaction // Extract transaction if present
            if (call.isReleased) {
                 Log.w(TAG, "purchaseProduct call was released before callback executed for ID: $productId")
                 // This returns only from the lambda, so nothing else in the callback runs.
                 return@purchaseProduct
            }
            Log.d(TAG, "Purchase result received for $productId: Status=${result.status}, ErrorCode=${result.errorCode}, HasTransaction=${transactionDetails != null}")
            val ret = JSObject()
            ret.put("status", result.status)

            // The branch order matters: a "purchased" status without a transaction skips the first
            // branch and lands in else. For example, with a null errorCode it is reported as
            // errorCode "UNKNOWN".
            when {
                // Check transaction details for 'purchased' status
                result.status == "purchased" && transactionDetails != null -> {
                    ret.put("transactionId", transactionDetails.id)
                    ret.put("productId", transactionDetails.productId)
                    ret.put("date", transactionDetails.date)
                    ret.put("receipt", transactionDetails.receipt)
                    // userId is added only when the transaction has one, so the key may be missing
                    // from the reply.
                    transactionDetails.userId?.let { ret.put("userId", it) }
                    Log.i(TAG, "Purchase successful for ${transactionDetails.productId}, Order ID: ${transactionDetails.id}")
                    call.resolve(ret)
                }
                result.status == "pending" -> {
                    ret.put("errorCode", result.errorCode ?: "PURCHASE_PENDING")
                    ret.put("errorMessage", result.errorMessage ?: "Purchase is pending action.")
                    Log.i(TAG, "Purchase pending for $productId: ${result.errorMessage}")
                    call.resolve(ret)
                }
                else -> { // Any other status
                    ret.put("errorCode", result.errorCode ?: "UNKNOWN")
                    ret.put("errorMessage", result.errorMessage ?: "An unknown error occurred.")
                    Log.w(TAG, "Purchase failed/cancelled for $productId: Code=${result.errorCode}, Msg=${result.errorMessage}")
                    // Failures and cancellations are resolved rather than rejected, so JS must
                    // check status instead of catching.
                    call.resolve(ret) 
                }
            }
        }
    }

    @PluginMethod
    fun restorePurchases(call: PluginCall) {
        Log.d(TAG, "restorePurchases called.")
        // userId is only logged here and is never passed to the implementation.
        val userId = call.getString("userId") // Optional, for logging
        if (userId != null) {
            Log.d(TAG, "restorePurchases called with userId: $userId (Note: Android returns all purchases for the Google account)")
        }
        // Each restored transaction is mapped to the same object shape that getActivePurchases
        // uses.
        implementation.restorePurchases { transactions ->
            if (!call.isReleased) {
                Log.d(TAG, "Received ${transactions.size} restored purchases from implementation.");
                val resultArray = JSArray()
                for (transaction in transactions) {
                     val tx = JSObject()
                     tx.put("transactionId", transaction.id)
                     tx.put("productId", transaction.productId)
                     tx.put("receipt", transaction.receipt) 
                     tx.put("date", transaction.date)
                     transaction.userId?.let { tx.put("userId", it) }
                     resultArray.put(tx)
                }
                val ret = JSObject()
                ret.put("purchases", resultArray)
                call.resolve(ret)
            } else {
                 Log.w(TAG, "restorePurchases call was released before callback executed.")
            }
        }
    }

     @PluginMethod
     fun getActivePurchases(call: PluginCall) {
         Log.d(TAG, "getActivePurchases called.")
         val userId = call.getString("userId") // Optional, for logging
         if (userId != null) {
             Log.d(TAG, "getActivePurchases called with userId: $userId (Note: Android returns all purchases for the Google account)")
         }
         // The mapping is the same as in restorePurchases, so callers can handle both lists with
         // the same code.
         implementation.getActivePurchases { transactions ->
             if (!call.isReleased) {
                 Log.d(TAG, "Received ${transactions.size} active purchases from implementation.");
                 val resultArray = JSArray()
                 for (transaction in transactions) {
                      val tx = JSObject()
                      tx.put("transactionId", transaction.id)
                      tx.put("productId", transaction.productId)
                      tx.put("receipt", transaction.receipt) 
                      tx.put("date", transaction.date)
                      transaction.userId?.let { tx.put("userId", it) }
                      resultArray.put(tx)
                 }
                 val ret = JSObject()
                 ret.put("purchases", resultArray)
                 call.resolve(ret)
             } else {
                  Log.w(TAG, "getActivePurchases call was released before callback executed.")
             }
         }
     }

    @PluginMethod
    fun cleanup(call: PluginCall) {
         Log.d(TAG, "cleanup method called (no-op). Actual cleanup happens in handleOnDestroy.")
         // Resolves at once with no data; the native resources stay alive until handleOnDestroy.
         call.resolve()
    }

    override fun handleOnDestroy() {
        Log.d(TAG, "handleOnDestroy called. Cleaning up InAppPurchase implementation.")
        // This guard keeps handleOnDestroy from throwing when load() never created the
        // implementation.
        if (::implementation.isInitialized) {
            implementation.destroy()
        }
        // The implementation is destroyed before the base class runs its own teardown.
        super.handleOnDestroy()
    }
}
