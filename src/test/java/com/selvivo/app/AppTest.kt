/*
 * Runs the app's MainActivity under Robolectric and drives its Capacitor plugins the way page
 * scripts would, for the test classes that extend this one. Each test empties the shared PlayStore
 * and Bazaar state, calls start() to build the activity, then sends plugin calls through call().
 * call() posts a JSON message to the WebView's androidBridge interface and then idles the bridge's
 * plugin thread and the main looper. It keeps doing so until the WebView evaluates a fromNative
 * reply carrying the same callbackId.
 */
package com.selvivo.app

import android.content.pm.PackageInfo
import android.os.HandlerThread
import android.os.Looper
import com.android.billingclient.api.PlayStore
import com.getcapacitor.Bridge
import ir.cafebazaar.poolakey.Bazaar
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as Android does and calls its plugins as the page's Capacitor JS does. */
abstract class AppTest {
    /**
     * Set only by start(), so reading bridge or app before start() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: ActivityController<MainActivity>
    val bridge: Bridge get() = app.get().bridge
    /**
     * Counts calls within one test; JUnit creates a new instance per test, so the first call of
     * every test gets id "1".
     */
    private var callbackId = 0

    @Before
    fun emptyStores() {
        PlayStore.products.clear()
        PlayStore.purchases.clear()
        PlayStore.nextPurchaseState = null
        Bazaar.purchases.clear()
        Bazaar.nextPurchasePaid = false
    }

    fun start() {
        // Registered before buildActivity, since setup() runs onCreate, where the bridge creates
        // its WebView.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "131.0.6778.200"
        })
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Drains work posted during startup so plugins are loaded before the first call.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Posts the call to the page's androidBridge; returns the reply that comes back to the page. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject {
        val id = (++callbackId).toString()
        val message = JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options)
        val webView = shadowOf(bridge.webView)
        val androidBridge = webView.getJavascriptInterface("androidBridge")
        // getJavascriptInterface returns a plain Object, so postMessage is invoked by reflection.
        androidBridge.javaClass.getMethod("postMessage", String::class.java).invoke(androidBridge, message.toString())
        // Plugin methods run on the bridge's private handler thread, whose looper must be idled
        // separately from the main one.
        val plugins = Bridge::class.java.getDeclaredField("handlerThread").apply { isAccessible = true }.get(bridge) as HandlerThread
        // Gives up after 10 rounds; only the most recent evaluated script is checked in each
        // round, and a reply to another call is skipped.
        repeat(10) {
            shadowOf(plugins.looper).idle()
            shadowOf(Looper.getMainLooper()).idle()
            val js = webView.lastEvaluatedJavascript ?: ""
            // With no fromNative( in the script, this parses "{}", whose missing callbackId never
            // matches.
            val reply = JSONObject(js.substringAfter("fromNative(", "{}").removeSuffix(")"))
            if (reply.optString("callbackId") == id) return reply
        }
        throw AssertionError("no reply to $pluginId.$methodName " + webView.lastEvaluatedJavascript)
    }
}
