/*
 * Drives the screens that follow a finished lookup, and the wait itself, through AppTest's
 * helpers. Each test first downloads a CURP with searchByCode and assertPreviewed, then clicks
 * buttons or share-dialog items and checks the clipboard, the started intents, files and
 * preferences. AppTest pauses the Choreographer, so the clock moves only when idle() runs one
 * frame, and advance() counts frames to pass whole seconds. Tests that clear the push token rely
 * on CurpService pushing only to the token the request carried, so their lookups get no push and
 * run into the timers.
 */
package com.dorsanex.tramites_mx

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.dorsanex.tramites_mx.Activities.CurpActivity
import com.dorsanex.tramites_mx.utils.UserSharedPreferences
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.PushService
import java.io.File
import java.util.concurrent.CountDownLatch

class AfterSearchTest : AppTest() {
    /**
     * The lookup finds this code, as downloaded() asserts its preview; the wait tests swap each M
     * for X, giving XARA920730XJCRXN02, to get a lookup that does not end with a download.
     */
    private val curp = "MARA920730MJCRMN02"

    /**
     * Searches from a fresh main screen and returns the CurpActivity once its text, preview and
     * saved path all pass, so later steps can use the PDF kept at the preferences' curpPath.
     */
    private fun downloaded() = searchByCode(curp).get().also { assertPreviewed(it, curp) }

    /**
     * Reads the first item of the primary clip; it throws if nothing was ever put on the
     * clipboard.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Picks a share-dialog entry by position: in these tests 0 copies the CURP and 1 shares the
     * PDF. The idle() lets the chosen action run.
     */
    private fun shareItem(activity: CurpActivity, item: Int) {
        activity.findViewById<Button>(R.id.share_btn).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        idle()
    }

    /** Lets the given seconds pass, one frame at a time. */
    private fun advance(seconds: Long) {
        // Each idle() moves the paused looper clock by one frame delay, which is the clock
        // uptimeMillis reads here, so the loop runs about seconds*1000/frameDelay frames.
        val end = android.os.SystemClock.uptimeMillis() + seconds * 1000
        while (android.os.SystemClock.uptimeMillis() < end) idle()
    }

    /**
     * The search-again button must finish the CURP screen and start MainActivity, which comes back
     * already set up.
     */
    private fun searchAgain(activity: CurpActivity): MainActivity {
        activity.findViewById<Button>(R.id.search_curp).performClick()
        assertTrue(activity.isFinishing)
        return next(activity, MainActivity::class.java).get()
    }

    @Test
    fun theSavedCurpReopens() {
        downloaded()
        // A plain launch, without the SearchAgain extra that searchByCode adds, finds the saved
        // CURP, finishes at once and hands over to CurpActivity.
        val start = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(start.isFinishing)
        val reopened = next(start, CurpActivity::class.java).get()
        assertPreviewed(reopened, curp)

        val home = searchAgain(reopened)
        // The previous-CURP row appears only after the main screen has read the saved CURP, so a
        // single idle() may not be enough.
        waitFor { visible(home, R.id.previous_curp_layout_main) }
        assertEquals(curp, home.findViewById<TextView>(R.id.previous_curp).text.toString())
        home.findViewById<View>(R.id.previous_curp_layout).performClick()
        assertPreviewed(next(home, CurpActivity::class.java).get(), curp)
    }

    @Test
    fun copyPutsTheCurpOnTheClipboard() {
        val activity = downloaded()
        shareItem(activity, 0)
        assertEquals(curp, clipboard())
        assertTrue(visible(activity, R.id.copy_alert_layout))

        // Emptying the clipboard first makes the next check prove that the main screen's copy
        // button wrote the CURP, not the earlier copy.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(android.content.ClipData.newPlainText("", ""))
        val home = searchAgain(activity)
        val copy = ArrayList<View>()
        home.window.decorView.findViewsWithText(copy, app.getString(R.string.copy), View.FIND_VIEWS_WITH_TEXT)
        // single() fails unless exactly one view carries the copy label.
        copy.single().performClick()
        assertEquals(curp, clipboard())
        assertTrue(visible(home, R.id.copy_alert_layout))
    }

    @Test
    fun shareSendsTheFileThroughTheFileProvider() {
        val activity = downloaded()
        shareItem(activity, 1)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.dorsanex.tramites_mx.fileprovider", uri.authority)
        val shared = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The shared stream must be byte for byte the file saved at curpPath, read back through
        // the provider's content URI.
        assertArrayEquals(File(prefs().getString("curpPath", "")!!).readBytes(), shared)
    }

    @Test
    fun saveWritesThePdfToTheChosenDocument() {
        val activity = downloaded()
        activity.findViewById<Button>(R.id.save_btn).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val chosen = File.createTempFile("saved", ".pdf")
        // Answers the document picker with RESULT_OK and a temporary file as the chosen document;
        // the app must copy the saved PDF into it and show the pdf_saved toast.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        assertArrayEquals(File(prefs().getString("curpPath", "")!!).readBytes(), chosen.readBytes())
        assertEquals(app.getString(R.string.pdf_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun countdownThenExtraTimeThenTheUnknownError() {
        // Without a token in the request, no push ends the wait.
        UserSharedPreferences.saveFCMToken(app, null)
        val waiting = searchByCode(curp.replace('M', 'X'))
        val screen = waiting.get()
        val label = screen.findViewById<TextView>(R.id.count_down_tv)
        advance(10)
        // 60 seconds minus the 10 just passed.
        assertEquals("00:50", label.text.toString())
        assertTrue(screen.findViewById<ProgressBar>(R.id.barTimer).progress in 9_900..10_000)

        // Back at once (the app measures the time away by the wall clock): on from 50 s, not 60 s.
        waiting.pause().stop()
        waiting.restart().start().resume()
        idle()
        // 49, not 59 or 60: the time left survived the stop, and the first frame after coming back
        // shows one second less than the 50 left at the stop.
        assertEquals("00:49", label.text.toString())

        advance(50)
        // At 60 seconds the bar hides and the downloading label marks the extra time, while the
        // screen still waits.
        assertFalse(visible(screen, R.id.barTimer))
        assertTrue(visible(screen, R.id.downloading_label))
        assertFalse(screen.isFinishing)
        // 120 more seconds end the extra time. The screen closes, and the paused main screen shows
        // the unknown-error message once it is resumed.
        advance(120)
        assertTrue(screen.isFinishing)
        main.resume()
        idle()
        assertTrue(dialogText().contains(app.getString(R.string.unknow_error_msn)))
    }

    @Test
    fun timersEndWithTheWait() {
        downloaded()
        // A repeat: the URL comes at once, with no push. Then leave and return.
        val shown = searchByCode(curp)
        assertPreviewed(shown.get(), curp)
        // Leaving and returning must not start a timer on a screen that already has its PDF; the
        // checks at the end would catch that screen closing.
        shown.pause().stop()
        shown.restart().start().resume()

        // Without a token in the request, no push ends this wait: back during the extra time.
        UserSharedPreferences.saveFCMToken(app, null)
        val left = searchByCode(curp.replace('M', 'X'))
        // 61 seconds put this second wait past its countdown and into the extra time before the
        // user backs out.
        advance(61)
        left.get().onBackPressed()
        left.pause().stop().destroy()
        // If either screen's timers outlived its wait, these 120 seconds would close the CURP
        // shown earlier or set errorMsn.
        advance(120)
        assertFalse(shown.get().isFinishing)
        assertFalse(MainActivity.errorMsn)
    }

    @Test
    fun searchAgainAndBackReturnToMain() {
        val activity = downloaded()
        // Set by hand, so the check below proves that the search-again path clears it.
        MainActivity.errorMsn = true
        val home = searchAgain(activity)
        waitFor { visible(home, R.id.previous_curp_layout_main) }
        assertFalse(MainActivity.errorMsn)
        assertEquals("", dialogText())

        val answer = CountDownLatch(1)
        // The server holds every answer until the latch opens, so the lookup is still in flight
        // when the user backs out.
        val slow = pointAtServer { exchange ->
            answer.await()
            exchange.sendResponseHeaders(500, -1)
            exchange.close()
        }
        try {
            val waiting = searchByCode(curp)
            waiting.get().onBackPressed()
            assertTrue(waiting.get().isFinishing)
            waiting.pause().stop().destroy()
            waitFor { visible(next(waiting.get(), MainActivity::class.java).get(), R.id.previous_curp_layout_main) }
            // Releasing only after the screen is destroyed makes the 500 arrive late; the 300 ms
            // give the network thread time to deliver it before idle() runs the callback.
            answer.countDown()
            Thread.sleep(300)
            idle()
            // A failure that arrives after the user left must not raise a dialog on the main
            // screen.
            assertEquals("", dialogText())

            // A later push reaches the main screen only, not the closed one.
            PushService.send(token, mapOf("message" to "SUCCESS"), "CURP", "SUCCESS")
            idle()
            assertFalse(visible(waiting.get(), R.id.downloading_label))
        } finally {
            // Stops the server without delay, even when an assertion failed.
            slow.stop(0)
        }
    }
}
