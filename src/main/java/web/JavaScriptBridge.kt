package web

import android.net.Uri
import android.webkit.JavascriptInterface
import com.example.femstudy.MainActivity

/** ページから FemApp として呼べるネイティブ側の窓口 */
class JavaScriptBridge(private val activity: MainActivity) {

    // Bridge calls arrive on a background thread, so the work is posted to the UI thread.
    @JavascriptInterface
    fun openExternal(url: String) {
        activity.webView.post { MainActivity.openInExternalBrowser(activity, Uri.parse(url)) }
    }
}
