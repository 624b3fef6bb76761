/*
 * Sorts each navigation by host alone. An exact match with MainActivity.appHost loads in place;
 * anything else goes to openInExternalBrowser and the WebView load is cancelled.
 */
package web

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.femstudy.MainActivity

/** アプリのホストのページは WebView に残し、それ以外は既定のブラウザで開く */
class AppWebViewClient(private val activity: MainActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.url.host == MainActivity.appHost) return false
        MainActivity.openInExternalBrowser(activity, request.url)
        return true
    }
}
