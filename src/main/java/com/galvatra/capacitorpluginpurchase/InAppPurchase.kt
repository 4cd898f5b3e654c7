/*
 * Sells one-time (INAPP) products through the Play Billing client. It connects when constructed,
 * caches product details from getProducts, launches purchase flows, and finishes each bought item
 * by consuming or acknowledging it. Results arrive asynchronously: purchaseProduct stores a
 * callback keyed by product ID, purchasesUpdatedListener sends each purchase to handlePurchase,
 * and the consume or acknowledge step ends in notifyPurchaseResult, which clears that ID's entries
 * and invokes the callback. The cached product list, the three per-product maps and the connection
 * flag are shared across these steps. getProducts must succeed before purchaseProduct, and while
 * the client is not ready the public calls return an empty list or a failed result, or do nothing.
 */
package com.galvatra.capacitorpluginpurchase

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Creating an instance starts the billing connection through the init block. The connection
 * completes later, so canMakePurchases stays false until onBillingSetupFinished reports OK.
 */
class InAppPurchase(private val context: Context) {

    private val TAG = "InAppPurchase"
    /**
     * Null only until the init block builds it. Later code dereferences it with !! after a
     * readiness check.
     */
    private var billingClient: BillingClient? = null
    /**
     * Set to true only by a successful setup callback, and to false by a failed setup, a
     * disconnect or destroy. canMakePurchases needs both this flag and isReady.
     */
    private var isBillingConnected: Boolean = false
    /**
     * Replaced as a whole by each getProducts call, and cleared when a query fails. For example,
     * getProducts(["a"]) followed by getProducts(["b"]) makes purchaseProduct("a") fail with
     * ERR_INVALID_PRODUCT_ID.
     */
    private var productDetailsList: MutableList<ProductDetails> = mutableListOf()

    // Map để lưu callback cho từng productId đang được mua
    private val pendingPurchaseCallbacks = mutableMapOf<String, (PurchaseResult) -> Unit>()
    // Map để giữ userId tùy chọn cho giao dịch
    private val userIdMapping = mutableMapOf<String, String>()
    // Map để lưu loại sản phẩm (consumable/non-consumable) khi purchaseProduct được gọi
    private val productTypeMapping = mutableMapOf<String, String>()

    /**
     * Status "purchased" always carries a transaction. "failed" carries one only when the payment
     * went through but consuming or acknowledging did not (the CONSUME_* and ACKNOWLEDGE_* codes).
     * "pending" never carries one.
     */
    data class PurchaseResult(
        val status: String, // "purchased", "pending", "failed"
        val errorCode: String? = null,
        val errorMessage: String? = null,
        val transaction: TransactionDetails? = null
    )

    /**
     * Built only by createTransactionDetails. receipt is the purchase's raw JSON, date is a UTC
     * ISO-8601 string, and userId comes from the account identifier or from userIdMapping.
     */
    data class TransactionDetails(
        val id: String,
        val receipt: String,
        val productId: String,
        val date: String,
        val userId: String? = null,
    )

    /**
     * Registers purchasesUpdatedListener as the single receiver of purchase updates, then starts
     * the asynchronous connection.
     */
    private fun initializeBillingClient() {
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        connectToBillingService()
    }

    private fun connectToBillingService() {
        // The client is already ready, so no second connection is started. Purchases are
        // re-scanned only if setup was also confirmed.
        if (billingClient?.isReady == true) {
            Log.d(TAG, "Billing client already connected.")
            if (isBillingConnected) {
                // Nếu đã kết nối và sẵn sàng, query purchases
                queryPurchasesAsync()
            }
            return
        }
        // Guards the !! below. With no client nothing is attempted and canMakePurchases stays
        // false.
        if (billingClient == null) {
            Log.e(TAG, "Billing client not initialized before connecting.")
            return
        }
        Log.d(TAG, "Starting BillingClient connection...")
        billingClient!!.startConnection(object : BillingClientStateListener {
            // Runs after startConnection has returned, not inside it. Only here does the flag
            // become true, and each successful setup, reconnects included, re-scans owned
            // purchases.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isBillingConnected = true
                    Log.i(TAG, "Billing Client Setup Finished Successfully.")
                    // Query purchases ngay sau khi kết nối thành công
                    queryPurchasesAsync()
                } else {
                    isBillingConnected = false
                    Log.e(TAG, "Billing Client Setup Failed: ${billingResult.debugMessage} (Code: ${billingResult.responseCode})")
                }
            }

            // Only clears the flag. A reconnect happens the next time ensureConnected or
            // connectToBillingService is called.
            override fun onBillingServiceDisconnected() {
                isBillingConnected = false
                Log.w(TAG, "Billing Service Disconnected. Will attempt to reconnect on next operation or explicit retry.")
            }
        })
    }

    /**
     * Kiểm tra kết nối và thực thi một hành động nếu thành công.
     * Nếu chưa kết nối hoặc kết nối thất bại, sẽ trả về callback với lỗi.
     */
    private fun ensureConnected(onConnected: () -> Unit, onFailure: () -> Unit) {
        // The failure branch reports failure at once while the reconnect runs in the background.
        // So the first call after a disconnect always fails, and a retry made after setup finishes
        // can succeed.
        if (canMakePurchases()) {
            onConnected()
        } else {
            Log.d(TAG, "Billing client not ready. Attempting to reconnect...")
            connectToBillingService() // Thử kết nối lại
            Log.w(TAG, "Connection attempt initiated. Operation might fail if connection is not established quickly.")
            // Gọi onFailure ngay, không đợi kết quả kết nối lại
            onFailure()
        }
    }
    
    /**
     * True only after a successful setup callback while the client also reports ready. A
     * disconnect or destroy turns it false.
     */
    fun canMakePurchases(): Boolean {
        return billingClient?.isReady == true && isBillingConnected
    }

    /**
     * Always queries as INAPP, so subscription IDs are never returned. The callback gets the
     * filtered list, which is also the cache that purchaseProduct searches.
     */
    fun getProducts(productIds: List<String>, callback: (List<ProductDetails>) -> Unit) {
        ensureConnected({
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productIds.map { productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP) // Chỉ lấy INAPP
                            .build()
                    }
                ).build()

            Log.d(TAG, "Querying product details for IDs: $productIds")
            billingClient!!.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, fetchedProductDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Successfully fetched ${fetchedProductDetailsList.size} product details.")
                    // Lọc lại một lần nữa để đảm bảo chỉ sản phẩm INAPP
                    productDetailsList = fetchedProductDetailsList.filter {
                        it.productType == BillingClient.ProductType.INAPP
                    }.toMutableList()
                    callback(productDetailsList)
                } else {
                    Log.e(TAG, "Failed to query product details: ${billingResult.debugMessage} (Code: ${billingResult.responseCode})")
                    // A failed query also empties the cache. Every purchaseProduct call then fails
                    // with ERR_INVALID_PRODUCT_ID until the next successful getProducts.
                    productDetailsList.clear()
                    callback(emptyList())
                }
            }
        }, {
            // Unlike the query-failure branch, this path leaves the cache as it was.
            Log.e(TAG, "Cannot get products: Billing client not ready.")
            callback(emptyList()) // Trả về danh sách rỗng nếu không kết nối được
        })
    }

    fun purchaseProduct(activity: Activity, productId: String, userId: String? = null, productType: String? = null, callback: (PurchaseResult) -> Unit) {
        ensureConnected({
            // Precondition: the ID must be in the cache from the latest successful getProducts
            // call.
            val productDetails = productDetailsList.find { it.productId == productId }
            if (productDetails == null) {
                Log.e(TAG, "Product ID '$productId' not found in fetched details. Call getProducts first.")
                callback(
                    PurchaseResult(
                        status = "failed",
                        errorCode = "ERR_INVALID_PRODUCT_ID",
                        errorMessage = "Product details not found for ID: $productId. Ensure getProducts was called successfully."
                    )
                )
                return@ensureConnected
            }

            Log.d(TAG, "Initiating purchase flow for Product ID: $productId" + (userId?.let { " with userId: $it" } ?: ""))
            // Registered before launching, because the listener can deliver the outcome any time
            // after launchBillingFlow. A second purchase of the same ID before the first resolves
            // overwrites this entry, and the earlier callback is then never invoked.
            pendingPurchaseCallbacks[productId] = callback
            userId?.let { userIdMapping[productId] = it }
            // Lưu loại sản phẩm vào map
            productType?.let { productTypeMapping[productId] = it }

            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .also { builder ->
                    userId?.let { builder.setObfuscatedAccountId(it) }
                }
                .build()

            // An OK result here only means the purchase screen opened.
            val billingResult = billingClient!!.launchBillingFlow(activity, billingFlowParams)
            // Kết quả thực tế của giao dịch sẽ đến qua purchasesUpdatedListener.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Failed to launch billing flow: ${billingResult.debugMessage} (Code: ${billingResult.responseCode})")
                // All three entries are removed before the callback runs, so the failure is
                // reported once and no stale entry is left for a later update.
                pendingPurchaseCallbacks.remove(productId) // Xóa callback nếu không khởi chạy được flow
                userIdMapping.remove(productId)
                productTypeMapping.remove(productId) // Xóa luôn productType
                callback(mapBillingResultToPurchaseResult(billingResult))
            } else {
                Log.d(TAG, "Billing flow launched successfully for $productId. Waiting for onPurchasesUpdated callback.")
            }
        }, {
            Log.e(TAG, "Cannot purchase: Billing client not ready.")
            callback(
                PurchaseResult(
                    status = "failed",
                    errorCode = "BILLING_NOT_READY",
                    errorMessage = "Billing service is not connected. Please try again later."
                )
            )
        })
    }

    /**
     * Receives every purchase outcome from the billing client. Each purchase is keyed by its first
     * product ID, or by "" when it has none, and "" matches no registered callback.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        Log.d(TAG, "onPurchasesUpdated: Response Code: ${billingResult.responseCode}, Purchases: ${purchases?.size ?: 0}")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    handlePurchase(purchase)
                } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    Log.i(TAG, "Purchase is pending: ${purchase.orderId ?: "N/A"}. Needs action in Play Store.")
                    // Reporting pending removes the callback and both mappings. A later PURCHASED
                    // update for this product then finds no callback and no type entry, so it
                    // takes the consume path.
                    notifyPurchaseResult(purchase.products.firstOrNull() ?: "", PurchaseResult("pending", "PURCHASE_PENDING", "Purchase requires action in the Play Store."))
                } else if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    Log.w(TAG, "Purchase in UNSPECIFIED state: ${purchase.orderId ?: "N/A"}")
                    notifyPurchaseResult(purchase.products.firstOrNull() ?: "", PurchaseResult("failed", "UNSPECIFIED_STATE", "Purchase is in an unspecified state."))
                }
            }
        } else {
            // The keys are copied into a list because notifyPurchaseResult removes entries during
            // the loop. Every waiting purchase gets the same error; for example, USER_CANCELED
            // becomes status failed with PAYMENT_CANCELLED for each one. An OK code with a null
            // purchase list also lands in this branch.
            Log.e(TAG, "Purchase Update Error: ${billingResult.debugMessage} (Code: ${billingResult.responseCode})")
            // Gọi callback lỗi cho tất cả các pending callbacks.
            pendingPurchaseCallbacks.keys.toList().forEach { productId ->
                 notifyPurchaseResult(productId, mapBillingResultToPurchaseResult(billingResult))
            }
        }
    }

    /**
     * Must stay below the purchasesUpdatedListener declaration. Property initializers and init
     * blocks run in declaration order, so the listener and the maps are assigned before
     * initializeBillingClient uses them.
     */
    init {
        initializeBillingClient()
    }

    private fun handlePurchase(purchase: Purchase) {
        // Both callers check for PURCHASED before calling, so this branch is reached only if that
        // check changes.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Log.w(TAG, "handlePurchase called with non-PURCHASED state: ${purchase.purchaseState}")
            notifyPurchaseResult(purchase.products.firstOrNull() ?: "", PurchaseResult("failed", "INVALID_STATE_INTERNAL", "Internal error: handlePurchase called with state ${purchase.purchaseState}"))
            return
        }

        val productId = purchase.products.firstOrNull() ?: ""
        // Read before any notify call, because notifyPurchaseResult deletes the entry. Purchases
        // found by the startup query have no entry, so they are consumed.
        val productTypeForPurchase = productTypeMapping[productId]

        if (!purchase.isAcknowledged) {
            if (productTypeForPurchase == "non-consumable") {
                Log.i(TAG, "Purchase successful for non-consumable ${purchase.products.joinToString()}, initiating acknowledgement. Order ID: ${purchase.orderId}")
                acknowledgePurchase(purchase) // Acknowledge for non-consumables
            } else {
                // Default to consumable flow if type is "consumable" or not specified
                Log.i(TAG, "Purchase successful for consumable ${purchase.products.joinToString()}, initiating consumption. Order ID: ${purchase.orderId}")
                consumePurchase(purchase) // Consume for consumables
            }
        } else {
            Log.w(TAG, "Purchase ${purchase.orderId} already acknowledged. Skipping redundant handling.")
            // Even if already acknowledged, ensure callback gets a success if it was pending
             notifyPurchaseResult(productId, PurchaseResult("purchased", transaction = createTransactionDetails(purchase)))
        }
    }

    /**
     * Consumes the purchase and always reports through notifyPurchaseResult. The transaction is
     * attached even on failure, so the caller still sees what was paid for.
     */
    private fun consumePurchase(purchase: Purchase) {
        // Checks readiness again because the connection may have dropped between the purchase
        // update and this call.
        if (!canMakePurchases()) {
            Log.e(TAG, "Cannot consume purchase ${purchase.orderId ?: purchase.purchaseToken}: Billing client not ready.")
            notifyPurchaseResult(purchase.products.firstOrNull() ?: "", PurchaseResult("failed", "CONSUME_FAILED_NOT_READY", "Purchase successful, but failed to consume because billing client disconnected.", createTransactionDetails(purchase)))
            return
        }

        Log.d(TAG, "Attempting to consume purchase token: ${purchase.purchaseToken}")
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient!!.consumeAsync(consumeParams) { billingResult, purchaseToken ->
            val productId = purchase.products.firstOrNull() ?: ""
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "Purchase consumed successfully: $purchaseToken (Original Order ID: ${purchase.orderId})")
                // createTransactionDetails runs as an argument before notifyPurchaseResult clears
                // userIdMapping, so the user ID fallback is still there. The same order holds in
                // every call of this kind.
                notifyPurchaseResult(productId, PurchaseResult("purchased", transaction = createTransactionDetails(purchase)))
            } else {
                Log.e(TAG, "Failed to consume purchase ($purchaseToken): ${billingResult.debugMessage} (Code: ${billingResult.responseCode})")
                notifyPurchaseResult(productId, PurchaseResult("failed", "CONSUME_FAILED", "Purchase successful, but failed to auto-consume: ${billingResult.debugMessage}. Please try restoring purchases or contact support.", createTransactionDetails(purchase)))
            }
        }
    }
    
    /**
     * Follows the same steps as consumePurchase but acknowledges instead of consuming, so the item
     * stays owned. Errors use ACKNOWLEDGE_* codes.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (!canMakePurchases()) {
            Log.e(TAG, "Cannot acknowledge purchase ${purchase.orderId ?: purchase.purchaseToken}: Billing client not ready.")
            notifyPurchaseResult(purchase.products.firstOrNull() ?: "", PurchaseResult("failed", "ACKNOWLEDGE_FAILED_NOT_READY", "Purchase successful, but failed to acknowledge because billing client disconnected.", createTransactionDetails(purchase)))
            return
        }

        Log.d(TAG, "Attempting to acknowledge purchase token: ${purchase.purchaseToken}")
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            val productId = purchase.products.firstOrNull() ?: ""
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "Purchase acknowledged successfully: ${purchase.purchaseToken} (Original Order ID: ${purchase.orderId})")
                notifyPurchaseResult(productId, PurchaseResult("purchased", transaction = createTransactionDetails(purchase)))
            } else {
                Log.e(TAG, "Failed to acknowledge purchase (${purchase.purchaseToken}): ${billingResult.debugMessage} (Code: ${billingResult.responseCode})")
                notifyPurchaseResult(productId, PurchaseResult("failed", "ACKNOWLEDGE_FAILED", "Purchase successful, but failed to acknowledge: ${billingResult.debugMessage}. Please contact support.", createTransactionDetails(purchase)))
            }
        }
    }

    /**
     * The single exit for purchase outcomes. It removes the callback and both mappings for the ID
     * whether or not a callback exists, then invokes the callback at most once. Results no one is
     * waiting for, such as those from the startup query, are only logged.
     */
    private fun notifyPurchaseResult(productId: String, result: PurchaseResult) {
        val callback = pendingPurchaseCallbacks.remove(productId)
        userIdMapping.remove(productId) 
        // Xóa productId khỏi productTypeMapping khi kết quả được thông báo
        productTypeMapping.remove(productId)
        if (callback != null) {
            Log.d(TAG, "Notifying callback for Product ID: $productId with status: ${result.status}")
            callback.invoke(result)
        } else {
            Log.i(TAG, "No pending callback found for Product ID: $productId during notification (Status: ${result.status}). Might be from startup query.")
        }
    }
    
    private fun createTransactionDetails(purchase: Purchase): TransactionDetails {
        // Without an order ID a random UUID is used. Repeated calls for the same purchase then
        // give different IDs, for example when getActivePurchases is called twice.
        val transactionId = purchase.orderId ?: UUID.randomUUID().toString()
        Log.d(TAG, "Creating transaction details. Original Order ID: ${purchase.orderId}, Used ID: $transactionId")

        // A purchase with no product becomes UNKNOWN_PRODUCT here, unlike the "" key used
        // elsewhere. The account identifier set at launch takes priority over the userIdMapping
        // entry.
        val productId = purchase.products.firstOrNull() ?: "UNKNOWN_PRODUCT"
        // Lấy userId từ obfuscatedAccountId nếu có, hoặc từ userIdMapping
        val currentUserId = purchase.accountIdentifiers?.obfuscatedAccountId 
            ?: userIdMapping[productId] 

        return TransactionDetails(
            id = transactionId,
            receipt = purchase.originalJson, 
            productId = productId,
            date = formatDate(purchase.purchaseTime),
            userId = currentUserId,
        )
    }

    /**
     * Turns a non-OK billing result into a failed PurchaseResult using this class's own error code
     * names, with the debug message as errorMessage. Codes not listed become UNKNOWN_CODE_ plus
     * the number; for example, 99 gives UNKNOWN_CODE_99.
     */
    private fun mapBillingResultToPurchaseResult(billingResult: BillingResult): PurchaseResult {
        val debugMessage = billingResult.debugMessage ?: "Unknown billing error"
        val errorCode = when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                Log.w(TAG, "Feature not supported on this device/Play Store version.")
                "FEATURE_NOT_SUPPORTED"
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                Log.e(TAG, "Billing service disconnected during operation.")
                "SERVICE_DISCONNECTED"
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.i(TAG, "User cancelled the purchase flow.")
                "PAYMENT_CANCELLED"
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                Log.e(TAG, "Billing service unavailable. Network issue or Play Store problem?")
                "SERVICE_UNAVAILABLE"
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.e(TAG, "Billing is unavailable on this device/account/region.")
                "PAYMENT_NOT_ALLOWED"
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                Log.w(TAG, "Product not available for purchase.")
                "ERR_PRODUCT_NOT_AVAILABLE"
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                Log.e(TAG, "Developer error. Check Play Console config, package name, signatures, item IDs. Message: $debugMessage")
                "DEVELOPER_ERROR"
            }
            BillingClient.BillingResponseCode.ERROR -> {
                Log.e(TAG, "An unknown error occurred. Code: ${billingResult.responseCode}, Message: $debugMessage")
                "UNKNOWN"
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.w(TAG, "Item already owned. For consumables, this often means it needs to be consumed.")
                "ITEM_ALREADY_OWNED" 
            }
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                Log.w(TAG, "Item not owned (usually error during consume/acknowledge).")
                "ITEM_NOT_OWNED"
            }
            BillingClient.BillingResponseCode.NETWORK_ERROR -> {
                Log.e(TAG, "A network error occurred during communication with Google Play. Message: $debugMessage")
                "NETWORK_ERROR"
            }
            else -> {
                Log.e(TAG, "Unhandled billing response code: ${billingResult.responseCode}. Message: $debugMessage")
                "UNKNOWN_CODE_${billingResult.responseCode}"
            }
        }
        return PurchaseResult(
            status = "failed", // Mặc định là failed cho lỗi billing chung
            errorCode = errorCode,
            errorMessage = debugMessage
        )
    }

    /**
     * Formats milliseconds since the epoch as UTC ISO-8601; for example, 0 gives
     * 1970-01-01T00:00:00.000Z. A new formatter is made on each call, so no SimpleDateFormat
     * instance is shared between calls.
     */
    private fun formatDate(timestamp: Long): String {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC") // Nên dùng UTC cho nhất quán
            sdf.format(Date(timestamp))
        } catch (e: Exception) {
            Log.e(TAG, "Error formatting date for timestamp: $timestamp", e)
            // The fallback is Date.toString, which uses the device's default time zone and is not
            // ISO-8601.
            Date(timestamp).toString() // Fallback nếu format lỗi
        }
    }

    /**
     * Unlike getProducts, this does not try to reconnect when the client is not ready; it just
     * returns an empty list. Only PURCHASED items are returned, pending ones are dropped, and
     * nothing is consumed or acknowledged here.
     */
    fun getActivePurchases(callback: (List<TransactionDetails>) -> Unit) {
        if (!canMakePurchases()) {
            Log.w(TAG, "Cannot get active purchases: Billing client not ready.")
            callback(emptyList())
            return
        }

        Log.d(TAG, "Getting active INAPP purchases...")
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP) // Chỉ lấy INAPP
            .build()

        billingClient!!.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchasesList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "Successfully queried ${purchasesList.size} active INAPP purchases.")
                val transactions = purchasesList
                    .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    .map { createTransactionDetails(it) }
                callback(transactions)
            } else {
                Log.e(TAG, "Error querying INAPP purchases: ${billingResult.debugMessage} (Code: ${billingResult.responseCode})")
                callback(emptyList())
            }
        }
    }
    
    // Hàm restorePurchases gọi getActivePurchases
    fun restorePurchases(callback: (List<TransactionDetails>) -> Unit) {
        Log.d(TAG, "Restoring purchases...")
        getActivePurchases(callback) // Tận dụng lại getActivePurchases
    }


    /**
     * Runs after each successful setup, or when called directly. It finishes every PURCHASED but
     * unacknowledged INAPP purchase through handlePurchase and only logs pending or already
     * acknowledged ones. notifyPurchaseResult finds a callback only if a purchase of that product
     * is in progress.
     */
    fun queryPurchasesAsync() {
        if (!canMakePurchases()) {
            Log.w(TAG, "Cannot query purchases: Billing client not ready.")
            return
        }

        Log.d(TAG, "Querying active INAPP purchases...")
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP) // Chỉ lấy INAPP
            .build()

        billingClient!!.queryPurchasesAsync(queryPurchasesParams) { billingResultInApp, purchasesListInApp ->
            Log.i(TAG, "Successfully queried ${purchasesListInApp.size} active INAPP purchases...")
            if (billingResultInApp.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "Successfully queried ${purchasesListInApp.size} active INAPP purchases.")
                purchasesListInApp.forEach { purchase ->
                    Log.i(TAG, "purchase with productId ${purchase.products.firstOrNull() ?: ""} state ${purchase.purchaseState} isAcknowledged ${purchase.isAcknowledged}.")
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                        Log.w(TAG, "Found purchased but unacknowledged INAPP item on query: Order ID ${purchase.orderId}, Product: ${purchase.products.joinToString()}. Attempting to handle.")
                        handlePurchase(purchase)
                        // handlePurchase sẽ cố gắng acknowledge hoặc consume và thông báo qua notifyPurchaseResult.
                    } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                        Log.i(TAG, "Found pending INAPP purchase on query: Order ID ${purchase.orderId ?: "N/A"}, Product: ${purchase.products.joinToString()}")
                    } else if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged) {
                         Log.d(TAG, "Found already acknowledged INAPP purchase: ${purchase.orderId}")
                    }
                }
            } else {
                Log.e(TAG, "Error querying INAPP purchases: ${billingResultInApp.debugMessage} (Code: ${billingResultInApp.responseCode})")
            }
        }
    }

    // --- Cleanup ---
    fun destroy() {
        // Ends the connection only when the client is ready. Pending callbacks and mappings are
        // not cleared, so this call invokes no waiting callback.
        if (billingClient?.isReady == true) {
            Log.d(TAG, "Disconnecting Billing Client.")
            billingClient?.endConnection()
            isBillingConnected = false
        }
    }
}
