package com.example.femstudy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import app.text.StringSearch
import web.AppWebChromeClient
import web.AppWebViewClient
import web.JavaScriptBridge
import web.SystemBarsInsetsListener

/**
 * FEM Study の WebView コンテナ。
 *
 * このファイルは、クラスの宣言、画面の構築、Activityのライフサイクル処理を担当します。
 * WebViewClient、WebChromeClient、JavaScript ブリッジ、インセットの処理は別のクラスに分けています。
 */
class MainActivity : Activity() {

    /**
     * Assigned at the start of onCreate, so the lifecycle methods below, the clients and the
     * bridge must not touch it earlier.
     */
    lateinit var webView: WebView
    lateinit var rootLayout: FrameLayout

    // ファイル選択の結果を渡すコールバック
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    // onPause 時に IME が見えていたかどうか。次にフォーカスが戻ったときに一度だけ使う
    var imeWasVisible: Boolean? = null

    // UA は既定のものの末尾に印だけ付ける。
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootLayout = FrameLayout(this)
        webView = WebView(this)
        rootLayout.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        setContentView(rootLayout)

        rootLayout.setBackgroundColor(APP_CONTENT_BACKGROUND)
        webView.setBackgroundColor(APP_CONTENT_BACKGROUND)
        window.statusBarColor = APP_NAV_BASE
        window.navigationBarColor = APP_CONTENT_BACKGROUND
        // System bar insets are handled on the root layout rather than on the WebView.
        rootLayout.setOnApplyWindowInsetsListener(SystemBarsInsetsListener())

        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.userAgentString = s.userAgentString + " FemStudyApp/1"
        CookieManager.getInstance().setAcceptCookie(true)

        // ページから呼べるネイティブ側の窓口を FemApp として公開する
        webView.addJavascriptInterface(JavaScriptBridge(this), "FemApp")
        webView.webViewClient = AppWebViewClient(this)
        webView.webChromeClient = AppWebChromeClient(this)
        // 端のオーバースクロール発光を無効にする
        webView.overScrollMode = View.OVER_SCROLL_NEVER

        // After recreation the saved back/forward history is restored and the launch intent is
        // ignored; on a fresh start a login link takes priority over the start page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            if (!handleLoginUri(intent?.data)) {
                webView.loadUrl(APP_URL)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The Boolean result is dropped here, so an intent that is not a login link leaves the
        // current page as it is.
        handleLoginUri(intent.data)
    }

    /** femstudy://login?code=... から code を取り出して交換エンドポイントを読み込む */
    fun handleLoginUri(uri: Uri?): Boolean {
        // Any other scheme or host, or a missing code, returns false without loading anything.
        if (uri == null || uri.scheme != "femstudy" || uri.host != "login") return false
        val code = uri.getQueryParameter("code") ?: return false
        webView.loadUrl(APP_BASE + "/api/auth/redeem?code=" + Uri.encode(code))
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_FILES) {
            // clipData, which holds several picks, is preferred over the single data Uri; a cancel
            // or an empty result passes null so the page's chooser still finishes.
            val uris = if (resultCode == RESULT_OK && data != null) {
                val clip = data.clipData
                when {
                    clip != null && clip.itemCount > 0 ->
                        Array(clip.itemCount) { clip.getItemAt(it).uri }
                    data.data != null -> arrayOf(data.data!!)
                    else -> null
                }
            } else null
            filePathCallback?.onReceiveValue(uris)
            // Cleared after one delivery so a later result cannot reach the same callback twice.
            filePathCallback = null
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // ページ側が戻る操作を処理しなかったときだけ Activity の既定の戻る処理に任せる
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The script runs asynchronously, so the default back action happens later inside the
        // callback. The result arrives JSON-encoded, for example "y" with its quotes, which is why
        // it is tested with containsY rather than compared for equality.
        webView.evaluateJavascript(
            "(window.femAppBack && window.femAppBack()) ? 'y' : 'n'"
        ) { res ->
            if (res == null || !StringSearch.containsY(res)) super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
        // Missing insets count as the keyboard being closed.
        val imeClosed = window.decorView.rootWindowInsets
            ?.isVisible(WindowInsets.Type.ime()) != true
        imeWasVisible = !imeClosed
        // IME が閉じていれば入力欄のフォーカスを外す
        if (imeClosed) {
            webView.evaluateJavascript(
                "(function(e){if(e&&(e.tagName==='TEXTAREA'||e.tagName==='INPUT'))e.blur()})(document.activeElement)",
                null
            )
        }
    }

    /**
     * onPause で記録した IME の状態をもとに、フォーカスが戻ったときに
     * 入力欄と IME の状態を戻す。記録は一度使うと消す。
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val wasVisible = imeWasVisible
        // Focus loss and an empty record return early without clearing it, so the record waits for
        // the next gain of focus.
        if (!hasFocus || wasVisible == null) return
        imeWasVisible = null
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (wasVisible) {
            webView.postDelayed({ imm.showSoftInput(webView, 0) }, IME_SHOW_DELAY)
            return
        }
        webView.requestFocus()
        webView.evaluateJavascript(
            "(window.femAppRefocus && window.femAppRefocus()) ? 'y' : 'n'"
        ) { res -> if (res != null && StringSearch.containsY(res)) imm.restartInput(webView) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This pairs with restoreState in onCreate; only the WebView's state goes into the bundle.
        webView.saveState(outState)
    }

    companion object {
        const val APP_BASE = "https://fem-study.example"
        const val APP_URL = APP_BASE + "/"

        private const val APP_CONTENT_BACKGROUND = 0xFF15171C.toInt()
        private const val APP_NAV_BASE = 0xFF1D2027.toInt()
        const val REQ_FILES = 1
        private const val IME_SHOW_DELAY = 250L

        /** アプリのサイトのホスト名 */
        val appHost: String? = Uri.parse(APP_URL).host

        /** http/https のリンクを既定のブラウザで開く */
        fun openInExternalBrowser(activity: MainActivity, uri: Uri) {
            if (uri.scheme != "https" && uri.scheme != "http") return
            val view = Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_BROWSABLE)
            // 既定のブラウザが決まっていれば直接指定する（自アプリと選択画面は除く）
            val browser = activity.packageManager
                .resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), 0)
                ?.activityInfo?.packageName
            // The handler of a plain https view is pinned only when it is a real package other
            // than this app and other than the system resolver "android".
            if (browser != null && browser != activity.packageName && browser != "android") {
                view.setPackage(browser)
            }
            // If the start fails, the package pin is removed and a chooser is offered; a second
            // failure is swallowed silently.
            runCatching { activity.startActivity(view) }.onFailure {
                // 起動できなかったときはパッケージ指定を外して選択画面に任せる
                view.setPackage(null)
                runCatching { activity.startActivity(Intent.createChooser(view, null)) }
            }
        }
    }
}
