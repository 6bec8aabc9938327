/*
 * Checks MainActivity's WebView in three ways: the login URL it loads from the stored user state,
 * the pages its "Android" JavaScript bridge will act for, and which links go to another app.
 * page() plays a page start and then a bridge call by reflection, so the bridge judges each call
 * by the URL given to onPageStarted. Every start() builds a new activity, so it reads the stored
 * preferences afresh.
 */
package com.example.bluetoothsample

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.example.bluetoothsample.model.UrlPath
import com.example.bluetoothsample.util.SharedPreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The server origin is built from UrlPath, so the tests follow whatever scheme, host and port
     * the app is configured with.
     */
    private val server = UrlPath.FSC_WEB_PROTOCOL + UrlPath.FSC_WEB_HOST_NAME + ":" + UrlPath.FSC_WEB_PORT_NO
    private val loginPage = "$server/fsc-Login"
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    private fun start(): String {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)
        // Returns the URL the WebView loaded while the activity was set up.
        return shadowOf(webView).lastLoadedUrl
    }

    /** The page at url calls window.Android.method(args), as the bridge does. */
    private fun page(url: String, method: String, vararg args: String) {
        // The page has to be started first, because that URL is what the bridge's call is checked
        // against.
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        val bridge = shadowOf(webView).getJavascriptInterface("Android")
        // Finds the bridge method by name, so each name must be unique on the object. Every
        // argument is passed as a String.
        bridge.javaClass.methods.single { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    /**
     * A main-frame GET request in which only the URL varies.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opensLoginPageForStoredState() {
        // ui carries the stored user id, or is empty when none is stored. flg becomes 1 only when
        // a user id is stored and the logged-in flag is set. The last case keeps the flag set but
        // removes the user, and it gives flg=0.
        assertEquals("$loginPage?ui=&flg=0", start())
        prefs().edit().putString(SharedPreferencesManager.KEY_USER_ID, "u-7").commit()
        assertEquals("$loginPage?ui=u-7&flg=0", start())
        prefs().edit().putBoolean(SharedPreferencesManager.KEY_IS_LOGGED_IN, true).commit()
        assertEquals("$loginPage?ui=u-7&flg=1", start())
        prefs().edit().remove(SharedPreferencesManager.KEY_USER_ID).commit()
        assertEquals("$loginPage?ui=&flg=0", start())
    }

    @Test
    fun loginFromAppPageStoresUser() {
        start()
        // A login reported from the app's own login page stores u-1 and sets the flag, so the next
        // start loads ui=u-1&flg=1.
        page("$loginPage?ui=&flg=0", "onLoginSuccess", "u-1")
        assertEquals("u-1", SharedPreferencesManager.getUserId())
        assertTrue(SharedPreferencesManager.isLoggedIn())
        assertEquals("$loginPage?ui=u-1&flg=1", start())
    }

    @Test
    fun logoutFromAppPageClearsUser() {
        prefs().edit().putString(SharedPreferencesManager.KEY_USER_ID, "u-1").putBoolean(SharedPreferencesManager.KEY_IS_LOGGED_IN, true).commit()
        start()
        // A logout from the app's menu page removes the user id and clears the logged-in flag.
        page("$server/fsc-Menu", "onLogout")
        assertNull(prefs().getString(SharedPreferencesManager.KEY_USER_ID, null))
        assertFalse(SharedPreferencesManager.isLoggedIn())
    }

    @Test
    fun bridgeRefusesPagesOutsideAppServer() {
        start()
        val otherPort = UrlPath.FSC_WEB_PORT_NO.toInt() + 1
        // The refused pages are another host, another scheme and the app's host on another port.
        // None of them may change the empty user id.
        for (url in listOf("https://evil.example/fsc-Login", "ftp://${UrlPath.FSC_WEB_HOST_NAME}/x",
                "${UrlPath.FSC_WEB_PROTOCOL}${UrlPath.FSC_WEB_HOST_NAME}:$otherPort/fsc-Login")) {
            page(url, "onLoginSuccess", "intruder")
            assertEquals(url, "", SharedPreferencesManager.getUserId())
        }
        // The same scheme and host with no port at all are accepted.
        page("${UrlPath.FSC_WEB_PROTOCOL}${UrlPath.FSC_WEB_HOST_NAME}/fsc-Login", "onLoginSuccess", "u-2")
        assertEquals("u-2", SharedPreferencesManager.getUserId())
        // A logout from a foreign page changes nothing: the user stays stored and logged in.
        page("https://evil.example/", "onLogout")
        assertEquals("u-2", SharedPreferencesManager.getUserId())
        assertTrue(SharedPreferencesManager.isLoggedIn())
    }

    @Test
    fun bridgeOpensBluetoothScreen() {
        start()
        // Both bridge methods open BluetoothActivity.
        for (method in listOf("navigateToSecondActivity", "devicePairing")) {
            page(loginPage, method)
            assertEquals(BluetoothActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun shopLinksLeaveWebView() {
        start()
        val client = shadowOf(webView).webViewClient
        val shop = "https://www.sample-shop.example/item/1"
        // Returning true means the WebView does not load the shop link. Instead an ACTION_VIEW
        // intent carries the link to another app, while the app's own server URL returns false and
        // starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(shop)))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(shop, intent.dataString)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$server/fsc-Menu")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
