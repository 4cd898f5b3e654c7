/* Stand-in for Poolakey's purchase request (see ir/cafebazaar/poolakey/Payment.kt). */
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val payload: String)
