/*
 * Hosts the web login page in a WebView and bridges it to native storage and screens. onCreate
 * picks the login URL from the stored user id and login flag. The page then calls the Android
 * JavaScript object to save or clear those values, or to open BluetoothActivity. Calls that change
 * login state are accepted only when the last page started lies on the configured protocol, host
 * and port. Shop links are handed to an external app.
 */
package com.example.bluetoothsample

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.bluetoothsample.model.UrlPath
import com.example.bluetoothsample.util.SharedPreferencesManager

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    /**
     * Written on the UI thread in onPageStarted and read by bridge methods, which WebView calls on
     * its own background thread.
     */
    @Volatile
    private var currentPageUrl: String? = null

    private fun isAppOrigin(url: String?): Boolean {
        val uri = url?.let { Uri.parse(it) } ?: return false
        val scheme = uri.scheme ?: return false
        if (!UrlPath.FSC_WEB_PROTOCOL.equals("$scheme://", ignoreCase = true)) return false
        if (!UrlPath.FSC_WEB_HOST_NAME.equals(uri.host, ignoreCase = true)) return false
        return uri.port == -1 || uri.port.toString() == UrlPath.FSC_WEB_PORT_NO
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        SharedPreferencesManager.initialize(this)

        webView = findViewById(R.id.webView)

        val webViewClient: WebViewClient = object: WebViewClient(){
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning true stops the WebView from loading the link and opens it with
                // ACTION_VIEW instead. A null request stringifies to "null" and matches nothing,
                // so false lets the WebView load as usual.
                return if(request?.url.toString().startsWith("https://www.sample-shop.example") || request?.url.toString().startsWith("https://www.sample-shop.example/menu/energy")){
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request?.url.toString()))
                    startActivity(intent)
                    true
                }else{
                    false
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Updated at every navigation start, so the bridge checks see the most recently
                // started page, not necessarily the frame making the call.
                currentPageUrl = url
                super.onPageStarted(view, url, favicon)
            }
        }
        webView.webViewClient = webViewClient

        webView.settings.javaScriptEnabled = true
        // Exposed as window.Android to every page the WebView loads; only onLoginSuccess and
        // onLogout check the origin.
        webView.addJavascriptInterface(WebAppInterface(this), "Android")

        val loginPath = UrlPath.FSC_WEB_PROTOCOL + UrlPath.FSC_WEB_HOST_NAME + ":" + UrlPath.FSC_WEB_PORT_NO + "/fsc-Login"
        Log.d("MainActivity", "[onCreate] loginPath=" + loginPath)

        val userId: String? = SharedPreferencesManager.getUserId()
        val isLoggedIn = SharedPreferencesManager.isLoggedIn()
        val urlPath: String
        // Four cases map to three URLs. No id gives an empty ui and flg=0 whatever the flag says.
        // An id with the flag off gives ui=<id>&flg=0, and an id with the flag on gives flg=1.
        if(userId.isNullOrBlank() && !isLoggedIn){
            urlPath = "$loginPath?ui=&flg=0"
        }else if(!userId.isNullOrBlank() && !isLoggedIn){
            urlPath = "$loginPath?ui=$userId&flg=0"
        }else if(!userId.isNullOrBlank() && isLoggedIn){
            urlPath = "$loginPath?ui=$userId&flg=1"
        }else{
            urlPath = "$loginPath?ui=&flg=0"
        }
        Log.d("MainActivity", "[onCreate] WebView URL: $urlPath")
        webView.loadUrl(urlPath)
    }

    private class WebAppInterface(private val context: MainActivity) {
        //debug
        @JavascriptInterface
        fun showAlertDialog(dataFromWeb: String) {
            // Only logs the text from the page; no dialog is shown.
            context.runOnUiThread {
                Log.d("WebAppInterface", "[showAlertDialog] dataFromWeb=" + dataFromWeb)
            }
        }

        @JavascriptInterface
        fun onLoginSuccess(userId: String) {
            // ログイン成功時に呼び出されるメソッド
            // ユーザーIDとログイン状態を保存
            if (!context.isAppOrigin(context.currentPageUrl)) {
                Log.w("WebAppInterface", "[onLoginSuccess] rejected call from page outside the login host")
                return
            }
            Log.d("WebAppInterface", "[onLoginSuccess] userId=" + userId)
            // Stores the id and flag so that the next onCreate opens the login URL with
            // ui=<id>&flg=1.
            SharedPreferencesManager.saveUserId(userId)
            SharedPreferencesManager.setLoggedIn(true)
            Log.d("WebAppInterface", "[onLoginSuccess] 保存内容 getUserId=" + SharedPreferencesManager.getUserId() + ", isLoggedIn=" + SharedPreferencesManager.isLoggedIn())
            context.runOnUiThread {
                Toast.makeText(context, "ログインしました\nユーザーID：$userId", Toast.LENGTH_LONG).show()
            }
        }

        @JavascriptInterface
        fun onLogout() {
            // ログアウト時に呼び出されるメソッド
            // ユーザー関連の情報を削除
            if (!context.isAppOrigin(context.currentPageUrl)) {
                Log.w("WebAppInterface", "[onLogout] rejected call from page outside the login host")
                return
            }
            Log.d("WebAppInterface", "[onLogout] ログアウトしました")
            // Clears both values, so the next onCreate falls back to an empty ui and flg=0.
            SharedPreferencesManager.deleteUserID()
            SharedPreferencesManager.setLoggedIn(false)

            context.runOnUiThread {
                Toast.makeText(context, "ログアウトしました", Toast.LENGTH_LONG).show()
            }
        }

        @JavascriptInterface
        fun navigateToSecondActivity() {
            Log.d("WebAppInterface", "[navigateToSecondActivity] Bluetooth通信画面へ遷移")
            // Activity start is posted to the UI thread from the bridge thread, and no extras are
            // passed.
            context.runOnUiThread {
                val intent = Intent(context, BluetoothActivity::class.java)
                context.startActivity(intent)
            }
        }

        @JavascriptInterface
        fun devicePairing() {
            Log.d("WebAppInterface", "[navigateToSecondActivity] Bluetooth通信画面(ペアリング画面)へ遷移")
            context.runOnUiThread {
                // Opens the same BluetoothActivity as navigateToSecondActivity, also with no
                // extras.
                val intent = Intent(context, BluetoothActivity::class.java)
                context.startActivity(intent)
            }
        }
    }
}
