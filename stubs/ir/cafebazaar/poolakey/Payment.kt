/*
 * Stand-in for Cafe Bazaar's Poolakey (ir.cafebazaar.poolakey), which no registry here serves and which
 * only talks to the Bazaar app's billing service. Only the members the app calls. Bazaar plays the store:
 * it answers on the main looper, holds the purchases the account owns, and cancels every payment
 * unless a test's own call sets nextPurchasePaid.
 */
package ir.cafebazaar.poolakey

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.request.PurchaseRequest
import java.util.UUID

object Bazaar {
    /** Unconsumed purchases by token. */
    val purchases = mutableMapOf<String, PurchaseInfo>()
    /** Whether the next payment goes through; only a test sets it. */
    var nextPurchasePaid = false

    internal fun answer(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

/**
 * Unlike Poolakey's PurchaseInfo, this carries only token, product and payload, with no order id,
 * state, time or signature.
 */
class PurchaseInfo(val purchaseToken: String, val productId: String, val payload: String)

/**
 * Context and config are ignored. The real Payment binds to the Bazaar app through the context and
 * checks purchase signatures as the config asks.
 */
class Payment(context: Context, config: PaymentConfiguration) {
    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val connectionCallback = ConnectionCallback().apply(callback)
        // Connecting always succeeds here, so connectionFailed is never called.
        Bazaar.answer { connectionCallback.onSucceed() }
        return Connection(connectionCallback)
    }

    fun purchaseProduct(activityResultRegistry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) {
        val purchaseCallback = PurchaseCallback().apply(callback)
        val paid = Bazaar.nextPurchasePaid
        Bazaar.nextPurchasePaid = false
        Bazaar.answer {
            purchaseCallback.onFlowBegan()
            if (paid) {
                val purchase = PurchaseInfo(UUID.randomUUID().toString(), request.productId, request.payload)
                Bazaar.purchases[purchase.purchaseToken] = purchase
                purchaseCallback.onSucceed(purchase)
            } else {
                purchaseCallback.onCanceled()
            }
        }
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val consumeCallback = ConsumeCallback().apply(callback)
        Bazaar.answer {
            if (Bazaar.purchases.remove(purchaseToken) != null) {
                consumeCallback.onSucceed()
            } else {
                consumeCallback.onFailed(IllegalStateException("Purchase $purchaseToken is not owned"))
            }
        }
    }
}

class Connection internal constructor(private val callback: ConnectionCallback) {
    fun disconnect() = callback.onDisconnected()
}

class ConnectionCallback {
    internal var onSucceed: () -> Unit = {}
    internal var onFailed: (Throwable) -> Unit = {}
    internal var onDisconnected: () -> Unit = {}

    fun connectionSucceed(block: () -> Unit) { onSucceed = block }

    fun connectionFailed(block: (Throwable) -> Unit) { onFailed = block }

    fun disconnected(block: () -> Unit) { onDisconnected = block }
}

class PurchaseCallback {
    internal var onFlowBegan: () -> Unit = {}
    internal var onFailedToBeginFlow: (Throwable) -> Unit = {}
    internal var onSucceed: (PurchaseInfo) -> Unit = {}
    internal var onCanceled: () -> Unit = {}
    internal var onFailed: (Throwable) -> Unit = {}

    fun purchaseFlowBegan(block: () -> Unit) { onFlowBegan = block }

    fun failedToBeginFlow(block: (Throwable) -> Unit) { onFailedToBeginFlow = block }

    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { onSucceed = block }

    fun purchaseCanceled(block: () -> Unit) { onCanceled = block }

    fun purchaseFailed(block: (Throwable) -> Unit) { onFailed = block }
}

class ConsumeCallback {
    internal var onSucceed: () -> Unit = {}
    internal var onFailed: (Throwable) -> Unit = {}

    fun consumeSucceed(block: () -> Unit) { onSucceed = block }

    fun consumeFailed(block: (Throwable) -> Unit) { onFailed = block }
}
