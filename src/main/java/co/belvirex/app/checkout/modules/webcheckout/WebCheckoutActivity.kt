package co.belvirex.app.checkout.modules.webcheckout

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import co.belvirex.app.R
import co.belvirex.app.modules.base.BaseToolbarActivity
import co.belvirex.app.utils.extensions.setupToolbar

/**
 * Loads the page from the "url" extra under the "title" extra. It ends with RESULT_OK only on a
 * thank-you page whose main document loaded without an HTTP error.
 */
class WebCheckoutActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_checkout)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)
        supportActionBar?.title = intent.getStringExtra("title")

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Whether the shop answered the page loading with an error, e.g. the thank-you page
            // when the stock ran out.
            private var failed = false

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // The flag is reset for every new page, so an error on an earlier page does not
                // block a later thank-you page.
                failed = false
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                // Only the main document's status counts. A failing image or script on the
                // thank-you page still lets the checkout complete.
                if (request.isForMainFrame) failed = true
            }

            // The shop completes the checkout when it serves its thank-you page, so that page is
            // let to load, and only then is the payment reported done.
            override fun onPageFinished(view: WebView, url: String) {
                // Only the path is tested, so /checkouts/1/thank_you matches whatever query
                // follows it. A URL with no path tests "" and never matches.
                if (Uri.parse(url).path.orEmpty().endsWith("/thank_you") && !failed) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
        // Without a "url" extra nothing is loaded and the page stays blank.
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }
}
