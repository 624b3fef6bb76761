/*
 * Exercises the web package through a real MainActivity. It covers URL routing and the choice of
 * external browser, the chooser fallback when a start fails, file picker results, the FemApp
 * bridge and system bar padding. Started activities come from the activity shadow's queue, so each
 * read of started removes one entry.
 */
package web

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.view.WindowInsets
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import com.example.femstudy.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val pm = shadowOf(activity.packageManager)
    /**
     * Because this is a getter, every read pops the next started intent, and a read on an empty
     * queue returns null.
     */
    private val started get() = shadowOf(activity).nextStartedActivity
    private val https = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
    private val other = "https://other.example/p"

    private fun openOtherWith(handler: String): Intent {
        // Registers handler as a resolver for a plain https view, as a default browser would be.
        // It then opens other, unregisters the handler and returns the intent that was started.
        pm.addResolveInfoForIntent(https, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = handler } })
        MainActivity.openInExternalBrowser(activity, Uri.parse(other))
        pm.removeResolveInfosForIntent(https, handler)
        return started
    }

    @Test
    fun ownHostStaysOtherHostsOpenInDefaultBrowser() {
        val request = { url: String ->
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest
        }
        val client = activity.webView.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://fem-study.example/a")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(other)))
        val view = started
        assertEquals(listOf(Intent.ACTION_VIEW, other, true), listOf(view.action, view.dataString, view.hasCategory(Intent.CATEGORY_BROWSABLE)))
        // Null confirms that the external open started exactly one activity.
        assertNull(started)
        // A real browser package is pinned on the intent, while this app's own package or the
        // android resolver leaves the package null.
        assertEquals(listOf("com.browser", null, null), listOf("com.browser", activity.packageName, "android").map { openOtherWith(it).`package` })
    }

    @Test
    fun failedStartFallsBackToChooser() {
        // checkActivities makes startActivity throw when nothing resolves, so com.gone forces the
        // fallback to a chooser that wraps the view intent.
        shadowOf(activity.application).checkActivities(true)
        val chooser = ComponentName("android", "Chooser")
        pm.addActivityIfNotPresent(chooser)
        pm.addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val intent = openOtherWith("com.gone")
        val view = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, other, null), listOf(intent.action, view.dataString, view.`package`))
    }

    @Test
    fun pickedFilesReachThePageOnce() {
        val got = mutableListOf<List<Uri>?>()
        val (a, b) = listOf(Uri.parse("content://f/a"), Uri.parse("content://f/b"))
        // There are three rounds: a ClipData of a and b in multiple mode, a single data Uri, and a
        // cancelled result with no intent.
        val results = listOf(Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }, Intent().setData(a), null)
        for ((i, result) in results.withIndex()) {
            val params = object : FileChooserParams() {
                override fun getMode() = if (i == 0) MODE_OPEN_MULTIPLE else MODE_OPEN
                override fun getAcceptTypes() = arrayOf("*/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            }
            assertTrue(activity.webView.webChromeClient!!.onShowFileChooser(activity.webView, { got += it?.toList() }, params))
            val picker = shadowOf(activity).nextStartedActivityForResult
            // The picker uses request code 1 and asks for multiple files only in the first round.
            assertEquals(1 to (i == 0), picker.requestCode to picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            shadowOf(activity).receiveResult(picker.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
            // The stored callback is cleared after each result, so each result reaches the page
            // once.
            assertNull(activity.filePathCallback)
        }
        // The cancelled round reaches the page as null.
        assertEquals(listOf(listOf(a, b), listOf(a), null), got)
    }

    @Test
    fun bridgeOpensHttpLinksOnly() {
        val bridge = shadowOf(activity.webView).getJavascriptInterface("FemApp") as JavaScriptBridge
        // The ftp URL starts nothing. The https call is only posted to the UI thread, so the
        // looper must idle before it starts.
        bridge.openExternal("ftp://fem-study.example/f")
        bridge.openExternal("https://fem-study.example/signin")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://fem-study.example/signin", started.dataString)
        assertNull(started)
    }

    @Test
    fun rootIsPaddedBySystemBars() {
        val root = activity.rootLayout
        // A top inset of 40 from the status bar and a bottom inset of 60 from the navigation bar
        // become the root padding. The WebView keeps zero padding and the insets come back
        // consumed.
        val rest = root.dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 40, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 60)).build())
        val padding = listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
        assertEquals(listOf(0, 40, 0, 60, 0, true), padding + activity.webView.paddingTop + rest.isConsumed)
    }
}
