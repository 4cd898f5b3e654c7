/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which only talks to the Play Store's
 * billing service that no machine here has. Only the members the app calls. PlayStore plays the store:
 * it answers on the main looper, holds the catalogue and the account's purchases, and leaves every
 * payment unpaid (the user cancels) unless a test's own call sets nextPurchaseState.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object PlayStore {
    /** In-app products on sale; only a test fills it. */
    val products = mutableListOf<ProductDetails>()
    /** What the account owns, pending purchases included. */
    val purchases = mutableListOf<Purchase>()
    /** State of the next payment (Purchase.PurchaseState); null: the user cancels. Only a test sets it. */
    var nextPurchaseState: Int? = null

    internal fun answer(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Does nothing here. The real builder records this call, and its build() rejects a builder
         * on which it was never called.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener!!)
    }

    /**
     * This always reports OK on the next main-looper turn and never calls
     * onBillingServiceDisconnected. The real client calls that when it loses the Play service.
     */
    fun startConnection(stateListener: BillingClientStateListener) = PlayStore.answer {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) = PlayStore.answer {
        val found = PlayStore.products.filter { product ->
            params.productList.any { it.productId == product.productId && it.productType == product.productType }
        }
        responseListener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), found)
    }

    /**
     * Neither isReady nor activity is used. The real client answers SERVICE_DISCONNECTED before a
     * connection is set up, and it shows the Play purchase screen over activity.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productId = params.productDetailsParamsList.first().productDetails.productId
        if (PlayStore.purchases.any { productId in it.products }) {
            return BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.")
        }
        val state = PlayStore.nextPurchaseState
        PlayStore.nextPurchaseState = null
        PlayStore.answer {
            if (state == null) {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null)
            } else {
                val purchase = Purchase(listOf(productId), state, "GPA." + UUID.randomUUID(), UUID.randomUUID().toString(),
                    System.currentTimeMillis(), params.obfuscatedAccountId)
                PlayStore.purchases += purchase
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, responseListener: ConsumeResponseListener) = PlayStore.answer {
        val owned = PlayStore.purchases.removeIf { it.purchaseToken == params.purchaseToken }
        responseListener.onConsumeResponse(result(owned), params.purchaseToken)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) = PlayStore.answer {
        val purchase = PlayStore.purchases.find { it.purchaseToken == params.purchaseToken }
        // This marks the shared Purchase object itself, so objects handed out earlier change too.
        // The real Purchase is a fixed snapshot that only a new query brings up to date.
        purchase?.isAcknowledged = true
        responseListener.onAcknowledgePurchaseResponse(result(purchase != null))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, responseListener: PurchasesResponseListener) = PlayStore.answer {
        val owned = if (params.productType == ProductType.INAPP) PlayStore.purchases.toList() else emptyList()
        responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned)
    }

    private fun result(owned: Boolean) =
        if (owned) BillingResult(BillingResponseCode.OK) else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.")

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

class ProductDetails(
    val productId: String,
    val title: String,
    val description: String,
    priceAmountMicros: Long,
    priceCurrencyCode: String,
) {
    /**
     * This is always INAPP here. The real value can also be a subscription type, for which
     * oneTimePurchaseOfferDetails is null.
     */
    val productType = BillingClient.ProductType.INAPP
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode)

    class OneTimePurchaseOfferDetails(val priceAmountMicros: Long, val priceCurrencyCode: String) {
        // The price is formatted here from the amount with US conventions. The real library
        // returns the text Play sends, already formatted for the user's country.
        val formattedPrice: String = NumberFormat.getCurrencyInstance(Locale.US)
            .apply { currency = Currency.getInstance(priceCurrencyCode) }
            .format(priceAmountMicros / 1_000_000.0)
    }
}

class Purchase(
    val products: List<String>,
    val purchaseState: Int,
    val orderId: String?,
    val purchaseToken: String,
    val purchaseTime: Long,
    obfuscatedAccountId: String?,
) {
    var isAcknowledged = false
        internal set
    val accountIdentifiers = obfuscatedAccountId?.let { AccountIdentifiers(it) }
    val originalJson: String = JSONObject()
        .put("orderId", orderId)
        .put("productId", products.first())
        .put("purchaseTime", purchaseTime)
        .put("purchaseState", purchaseState)
        .put("purchaseToken", purchaseToken)
        .putOpt("obfuscatedAccountId", obfuscatedAccountId)
        .toString()

    class AccountIdentifiers(val obfuscatedAccountId: String?)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""

            fun setProductId(productId: String) = apply { this.productId = productId }

            fun setProductType(productType: String) = apply { this.productType = productType }

            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()

        fun setProductList(productList: List<Product>) = apply { this.productList = productList }

        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>, val obfuscatedAccountId: String?) {
    class ProductDetailsParams(val productDetails: ProductDetails) {
        class Builder {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetailsParamsList = listOf<ProductDetailsParams>()
        private var obfuscatedAccountId: String? = null

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }

        fun setObfuscatedAccountId(accountId: String) = apply { obfuscatedAccountId = accountId }

        fun build() = BillingFlowParams(productDetailsParamsList, obfuscatedAccountId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams(val productType: String) {
    class Builder {
        private var productType = ""

        fun setProductType(productType: String) = apply { this.productType = productType }

        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** Builds the params that only name a purchase token (ConsumeParams, AcknowledgePurchaseParams). */
class PurchaseTokenBuilder<T>(private val make: (String) -> T) {
    private var purchaseToken = ""

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

    fun build() = make(purchaseToken)
}

class ConsumeParams(val purchaseToken: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = PurchaseTokenBuilder(::ConsumeParams)
    }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = PurchaseTokenBuilder(::AcknowledgePurchaseParams)
    }
}
