/*
 * Shows one WebView that opens on the first entry of a fixed site list. Links whose scheme and
 * host match a list entry load inside the view, and every other link is offered to an external
 * browser through a confirmation dialog. The loader layout is shown when an in-place navigation
 * starts and hidden when any page finishes. Back presses walk the WebView history before leaving
 * the activity, and the open dialog is cancelled when the activity stops.
 */
package com.dalriza.republicweb

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var loaderLayout: RelativeLayout
    private var messageDialog : AlertDialog? = null

    /**
     * Index into urls for the first page. Nothing in the class changes it, so the first entry is
     * always loaded at start.
     */
    private var numberOfPageForLoad = 0
    val urls = listOf("https://site-one.example", "http://site-one.example", "http://site-two.example",
        "http://site-three.example", "http://site-four.example", "http://site-five.example", "http://site-six.example")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupView()
    }

    override fun onStop() {
        super.onStop()
        messageDialog?.cancel()
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun setupView() {
        loaderLayout = findViewById(R.id.loaderLayout)
        webView = findViewById(R.id.webView)
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true
        webView.settings.setAppCacheEnabled(true)
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true

        webView.webViewClient = object : WebViewClient() {
            // Known sites load in place; any other link is offered to the external browser.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets the WebView load the URL itself. Returning true cancels the
                // load, so the current page stays while the dialog asks.
                return if (isKnownSite(url)) {
                    loaderLayout.visibility = View.VISIBLE
                    false
                } else {
                    showDialog { openUrlInBrowser (url) }
                    true
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                loaderLayout.visibility = View.GONE
            }
        }
        webView.loadUrl(urls[numberOfPageForLoad])
    }

    private fun isKnownSite(url: String): Boolean {
        val uri = Uri.parse(url)
        return urls.any { allowed ->
            val known = Uri.parse(allowed)
            known.scheme.equals(uri.scheme, ignoreCase = true) && known.host.equals(uri.host, ignoreCase = true)
        }
    }

    private fun showDialog(action: () -> Unit) {
        // Closes the last dialog, so onStop and the negative button reach the open one.
        messageDialog?.dismiss()
        messageDialog = AlertDialog.Builder(this)
            .setMessage(R.string.main_dialog_message)
            .setPositiveButton(R.string.main_dialog_positive) { _, _ -> action() }
            .setNegativeButton(R.string.main_dialog_negative) { _, _ -> messageDialog?.dismiss()}
            .show()
    }

    fun openUrlInBrowser(url: String) {
        // If no installed app can handle the intent, the exception is swallowed and nothing
        // happens.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {}
    }
}
