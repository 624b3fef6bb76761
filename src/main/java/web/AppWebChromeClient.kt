/*
 * Hands a page's file input to the system picker. The callback is parked on the activity and the
 * picker starts under REQ_FILES. The activity's result handling later answers that stored
 * callback.
 */
package web

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.example.femstudy.MainActivity

/** ページのファイル入力からピッカーを開き、結果は MainActivity.onActivityResult が返す */
class AppWebChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        activity.filePathCallback = filePathCallback
        val picker = fileChooserParams.createIntent()
        if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        activity.startActivityForResult(picker, MainActivity.REQ_FILES)
        // True tells WebView that this client will invoke the callback itself.
        return true
    }
}
