/*
 * Robolectric tests for MainActivity's link handling, loader, back navigation and dialog
 * lifecycle. JUnit builds a fresh test instance per test, so each test gets its own resumed
 * activity, WebView and loader. Tests call the WebViewClient directly through follow, then answer
 * the dialog it raised through click.
 */
package com.dalriza.republicweb

import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val loader = activity.findViewById<View>(R.id.loaderLayout)

    /**
     * False means the WebView loads the URL itself; true means the activity took it over and asked
     * first.
     */
    private fun follow(url: String) = webView.webViewClient.shouldOverrideUrlLoading(webView, url)

    private fun click(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Runs the work queued by the click before any assertion reads its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun opensFirstSiteUnderLoader() {
        assertEquals("https://site-one.example", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, loader.visibility)
    }

    @Test fun knownSiteLoadsInPlaceUnderLoader() {
        // Ends the first load so the loader is hidden, which means the VISIBLE check below proves
        // follow showed it again.
        webView.webViewClient.onPageFinished(webView, "")
        assertFalse(follow("http://site-two.example/news"))
        assertEquals(View.VISIBLE, loader.visibility)
        webView.webViewClient.onPageFinished(webView, "")
        assertEquals(View.GONE, loader.visibility)
    }

    @Test fun otherLinkAsksBeforeBrowser() {
        follow("https://other.example/page")
        click(AlertDialog.BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://other.example/page", intent.dataString)
        // After this, starting an activity that no intent resolves to throws, so the next positive
        // click runs the activity's handling of that failure.
        shadowOf(activity.application).checkActivities(true)
        follow("https://other.example")
        click(AlertDialog.BUTTON_POSITIVE)
        follow("https://other.example")
        click(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun backStepsThroughHistoryThenLeaves() {
        shadowOf(webView).pushEntryToHistory("https://a.example")
        shadowOf(webView).pushEntryToHistory("https://b.example")
        // With two history entries, only one step back is possible before the activity finishes.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test fun stopCancelsOpenDialog() {
        follow("https://other.example")
        controller.pause().stop()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun knownSiteMatchesOnSchemeAndHostOnly() {
        // Matching ignores case, port, path and query.
        assertFalse(follow("HTTP://Site-Three.Example:8080/path?q=1"))
        // The same host over a different scheme counts as another site.
        assertTrue(follow("https://site-two.example"))
        assertTrue(follow("http:site-one.example"))
    }
}
