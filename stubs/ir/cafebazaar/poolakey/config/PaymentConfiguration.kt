/* Stand-in for Poolakey's payment configuration (see ir/cafebazaar/poolakey/Payment.kt). */
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(val localSecurityCheck: SecurityCheck)

sealed class SecurityCheck {
    class Enable(val rsaPublicKey: String) : SecurityCheck()
}
