/*
 * Drives MainActivity through Robolectric controllers and judges it by the WebView shadow, reading
 * the last loaded URL and the last evaluated script with its callback. The cases cover a launcher
 * start, login links at launch and through onNewIntent, and back presses decided by the page. They
 * also cover keyboard restore after a pause and history surviving recreation.
 */
package com.example.femstudy

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import com.example.femstudy.MainActivity.Companion.APP_BASE
import com.example.femstudy.MainActivity.Companion.APP_URL
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val pm = RuntimeEnvironment.getApplication().packageManager

    /**
     * Builds an ACTION_VIEW intent that has no data when uri is null, then runs the full create,
     * start and resume setup.
     */
    private fun launch(uri: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, uri?.let(Uri::parse))).setup()

    private fun loaded(activity: MainActivity) = shadowOf(activity.webView).lastLoadedUrl

    @Test
    fun startFromLauncherLoadsStartPage() {
        val launcher = pm.getLaunchIntentForPackage("com.example.femstudy")!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        println("loaded: " + loaded(activity))
        assertEquals("https://fem-study.example/", loaded(activity))
        val s = activity.webView.settings
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled && s.databaseEnabled)
        assertTrue(s.userAgentString.endsWith(" FemStudyApp/1") && CookieManager.getInstance().acceptCookie())
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("FemApp"))
        val colors = listOf((activity.rootLayout.background as ColorDrawable).color, shadowOf(activity.webView).backgroundColor,
            activity.window.statusBarColor, activity.window.navigationBarColor)
        // Colours are written as Long literals and narrowed with toInt, which keeps the ARGB bits,
        // so 0xFF15171C matches the negative Int a ColorDrawable reports.
        assertEquals(listOf(0xFF15171C, 0xFF15171C, 0xFF1D2027, 0xFF15171C).map { it.toInt() }, colors)
    }

    @Test
    fun loginLinkLoadsRedeemUrlAtStartAndWhileRunning() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("femstudy://login?code=a")).addCategory(Intent.CATEGORY_BROWSABLE)
        val info = pm.resolveActivity(link, 0)!!.activityInfo
        // With singleTask, a later link reaches the running activity through onNewIntent, which
        // the newIntent calls below exercise.
        assertEquals(MainActivity::class.java.name to ActivityInfo.LAUNCH_SINGLE_TASK, info.name to info.launchMode)
        // The query decodes to the code "a b", and the redeem URL carries it re-encoded as a%20b.
        assertEquals("$APP_BASE/api/auth/redeem?code=a%20b", loaded(launch("femstudy://login?code=a%20b").get()))
        // A link whose host is not login falls back to the start page.
        assertEquals(APP_URL, loaded(launch("femstudy://other?code=a").get()))
        val running = launch()
        running.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("femstudy://login")))
        assertEquals(APP_URL, loaded(running.get()))
        running.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("femstudy://login?code=z")))
        assertEquals("$APP_BASE/api/auth/redeem?code=z", loaded(running.get()))
    }

    @Test
    fun backRunsOnlyWhenPageDidNotHandleIt() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        activity.onBackPressed()
        assertTrue(web.lastEvaluatedJavascript.contains("window.femAppBack"))
        // evaluateJavascript results arrive JSON-encoded, so the page's answer y comes as a quoted
        // string and means the page handled back.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"y\"")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"n\"")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pauseRecordsClosedKeyboardForOneFocusGain() {
        val controller = launch()
        val activity = controller.pause().get()
        // Pausing blurs the page's focused element, and the next focus loss then records the
        // keyboard as closed.
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("e.blur()"))
        activity.onWindowFocusChanged(false)
        assertEquals(false, activity.imeWasVisible)
        activity.onWindowFocusChanged(true)
        // The first focus gain resets the record to null and asks the page to refocus.
        assertNull(activity.imeWasVisible)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("femAppRefocus"))
        val imm = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        // Advancing the looper 250 ms runs any delayed keyboard request; with a false record, none
        // is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertFalse(imm.isSoftInputVisible)
        // A true record stands for a keyboard that was open before focus was lost, so the next
        // gain reopens it.
        activity.imeWasVisible = true
        activity.onWindowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertTrue(imm.isSoftInputVisible)
    }

    @Test
    fun recreationRestoresHistoryInsteadOfLaunchLink() {
        val controller = launch("femstudy://login?code=a")
        val web = shadowOf(controller.get().webView)
        // Two history entries give recreation saved state to restore, and that state must win over
        // the login link still in the launch intent.
        web.pushEntryToHistory(web.lastLoadedUrl)
        web.pushEntryToHistory("$APP_BASE/notes")
        controller.recreate()
        assertEquals("$APP_BASE/notes", loaded(controller.get()))
        assertEquals(2, controller.get().webView.copyBackForwardList().size)
    }
}
