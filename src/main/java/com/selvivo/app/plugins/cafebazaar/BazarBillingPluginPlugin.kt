/*
 * Connects the web layer to the Poolakey payment library. initialize builds a Payment that checks
 * purchase signatures locally with the given RSA public key and opens a connection. purchase
 * starts the purchase flow through the activity's result registry, and consume consumes a purchase
 * by its token. purchase and consume work through the payment created by initialize, so initialize
 * must resolve first; while payment is null, their ?. calls are skipped. The stored connection is
 * closed in handleOnDestroy.
 */
package com.selvivo.app.plugins.cafebazaar

import android.util.Log

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.request.PurchaseRequest

@CapacitorPlugin(name = "CafebazaarBilling")
class BazarBillingPluginPlugin : Plugin() {
    /**
     * Kept only so that handleOnDestroy can close it.
     */
    private var connection: Connection? = null
    private var payment: Payment? = null
    private var rsaKey: String = ""

    @PluginMethod
    fun initialize(call: PluginCall) {
        // An absent key rejects the call with a message only, with no error code.
        val key = call.getString("rsaKey") ?: run {
            call.reject("Missing RSA public key")
            return
        }

        rsaKey = key

        // SecurityCheck.Enable makes the library check purchase signatures on the device with this
        // public key.
        val config = PaymentConfiguration(
            localSecurityCheck = SecurityCheck.Enable(rsaPublicKey = rsaKey)
        )

        payment = Payment(activity, config)
        // The call is settled by connectionSucceed or connectionFailed; disconnected only logs,
        // because the call may already have been resolved by then.
        connection = payment?.connect {
            connectionSucceed {
                call.resolve()
            }

            connectionFailed {
                call.reject("Connection failed: ${it.message}")
            }

            disconnected {
                Log.d("Cafebazaar", "Disconnected")
            }
        }
    }

    @PluginMethod
    fun purchase(call: PluginCall) {
        val productId = call.getString("productId") ?: run {
            call.reject("Missing product ID")
            return
        }

        // When JS leaves out payload, the fixed string "PAYLOAD" is sent instead.
        val payload = call.getString("payload") ?: "PAYLOAD"

        val request = PurchaseRequest(
            productId = productId,
            payload = payload
        )

        // Passing the activity's result registry lets the library receive the result of the
        // purchase screen it launches.
        payment?.purchaseProduct(
            activityResultRegistry = activity.activityResultRegistry,
            request = request
        ) {
            // This only logs; the call stays open until the flow succeeds, is cancelled or fails.
            purchaseFlowBegan {
                Log.d("Cafebazaar", "Purchase flow started")
            }

            failedToBeginFlow {
                call.reject("Failed to begin flow: ${it.message}")
            }

            purchaseSucceed {
                val result = JSObject().apply {
                    // Only the purchaseToken is returned, and it is the value that consume
                    // expects.
                    put("purchaseToken", it.purchaseToken)
                }
                call.resolve(result)
            }

            purchaseCanceled {
                call.reject("Purchase cancelled")
            }

            purchaseFailed {
                call.reject("Purchase failed: ${it.message}")
            }
        }
    }

    @PluginMethod
    fun consume(call: PluginCall) {
        val token = call.getString("purchaseToken") ?: run {
            call.reject("Missing purchaseToken!")
            return
        }

        // The token is the purchaseToken that an earlier successful purchase returned.
        payment?.consumeProduct(token) {
            consumeSucceed {
                call.resolve()
            }

            consumeFailed {
                call.reject("Purchase cancelled")
            }
        }
    }

    override fun handleOnDestroy() {
        // Closes the connection opened in initialize; the ?. skips it when initialize never ran.
        connection?.disconnect()
        super.handleOnDestroy()
    }
}
