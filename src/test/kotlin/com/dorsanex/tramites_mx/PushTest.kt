/*
 * Checks where each push result takes the app. CurpService's lookups push NOT_FOUND,
 * INCORRECT_DATA or SUCCESS, and some tests send pushes themselves with the registered token.
 * Waiting screens must close and leave the main screen, resumed by hand, showing the matching
 * dialog. Banners show the push's message on any open screen. Notifications, silent-push extras
 * and a from=push launch must each lead to a previewed CURP. CurpService serves a PDF only for a
 * CURP already looked up in this run, so those tests search first.
 */
package com.dorsanex.tramites_mx

import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import com.dorsanex.tramites_mx.Activities.CurpActivity
import com.dorsanex.tramites_mx.Activities.UserInfoActivity
import com.dorsanex.tramites_mx.Models.PersonalData
import com.dorsanex.tramites_mx.utils.UserSharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.CurpService
import stubs.PushService

class PushTest : AppTest() {

    /** The waiting screen closes on the push, and the main screen shows the push's dialog. */
    private fun assertBackOnMainWith(curp: CurpActivity, title: Int) {
        // waitFor keeps the main thread running while the lookup and the push arrive on other
        // threads; main is resumed only after that.
        waitFor { curp.isFinishing }
        main.resume()
        idle()
        // The dialog's text also serves as the failure message.
        assertTrue(dialogText(), dialogText().contains(app.getString(title)))
    }

    @Test
    fun notFoundPushReturnsToMainWithItsDialog() {
        // The push from this lookup reaches the token the request carried and must bring up the
        // not-found dialog.
        assertBackOnMainWith(searchByCode("XAXX010101HDFXXX09").get(), R.string.data_not_found_title)
    }

    @Test
    fun incorrectDataPushReturnsToMainWithItsDialog() {
        // Built and paused by hand, because assertBackOnMainWith resumes main, which only
        // searchByCode would otherwise set.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        // The date written as 1992-07-30 fails the dd/MM/yyyy pattern that CurpService checks, so
        // it answers INCORRECT_DATA without looking anyone up, even though M and JC are accepted
        // values.
        val unreadable = PersonalData("1992-07-30", "Ana", "Martinez", "Ramirez", "M", "JC")
        val curp = Robolectric.buildActivity(CurpActivity::class.java, Intent().putExtra("personalData", unreadable))
            .setup().get()
        assertBackOnMainWith(curp, R.string.wrong_data_title)
    }

    @Test
    fun errorPushReturnsToMainWithItsDialog() {
        // Without a token in the request, the service's own result reaches nobody.
        UserSharedPreferences.saveFCMToken(app, null)
        val waiting = searchByCode("XAXX010101HDFXXX09").get()
        // The test pushes ERROR itself to the registered token, the only result this screen can
        // receive.
        PushService.send(token, mapOf("message" to "ERROR"), "CURP", "ERROR")
        assertBackOnMainWith(waiting, R.string.unknow_error_title)
    }

    @Test
    fun bannersShowThePushMessage() {
        // The banner must show both on MainActivity and on UserInfoActivity, with the raw message
        // value as its text.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        PushService.send(token, mapOf("message" to "SUCCESS"), "CURP", "SUCCESS")
        waitFor { visible(home, R.id.pn_alert_dialog_layout) }
        assertEquals("SUCCESS", home.findViewById<TextView>(R.id.pn_message).text.toString())

        val form = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        PushService.send(token, mapOf("message" to "NOT_FOUND"), "CURP", "NOT_FOUND")
        waitFor { visible(form, R.id.pn_alert_dialog_layout) }
        assertEquals("NOT_FOUND", form.findViewById<TextView>(R.id.pn_message).text.toString())
    }

    /** Where the CURP service serves a person's PDF. */
    private fun pdfUrl(curp: String) = "${CurpService.start()}curp/$curp.pdf"

    /** What tapping the latest notification starts. */
    private fun tapped(): Intent =
        shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last().contentIntent).savedIntent

    @Test
    fun tappedNotificationOpensTheCurp() {
        // Searching first adds the CURP to CurpService's made set; without that, its PDF URL
        // answers 404.
        assertPreviewed(searchByCode("PECM780903MPLRRR05").get(), "PECM780903MPLRRR05")
        val url = pdfUrl("PECM780903MPLRRR05")
        // curpUrl carries the PDF's location into the notification; tapping it must open
        // CurpActivity and download the PDF again.
        PushService.send(token, mapOf("message" to "SUCCESS", "curpUrl" to url), "CURP", "SUCCESS")
        idle()
        // tapped() launches the intent held by the latest notification's PendingIntent directly.
        assertPreviewed(Robolectric.buildActivity(CurpActivity::class.java, tapped()).setup().get(), "PECM780903MPLRRR05")

        // A tapped notification of a result without a PDF opens the screen, with nothing to download.
        PushService.send(token, mapOf("message" to "NOT_FOUND"), "CURP", "NOT_FOUND")
        idle()
        // Only that the screen stays open is checked here.
        assertFalse(Robolectric.buildActivity(CurpActivity::class.java, tapped()).setup().get().isFinishing)
    }

    @Test
    fun mainActivityOpensASilentPushResult() {
        assertPreviewed(searchByCode("MARA920730MJCRMN02").get(), "MARA920730MJCRMN02")
        val url = pdfUrl("MARA920730MJCRMN02")
        // The launch extras use the same keys as a push's data, message and curpUrl.
        val silent = Intent().putExtra("message", "SUCCESS").putExtra("curpUrl", url)
        val home = Robolectric.buildActivity(MainActivity::class.java, silent).setup().get()
        // With these extras, MainActivity forwards to CurpActivity instead of showing the search.
        assertPreviewed(next(home, CurpActivity::class.java).get(), "MARA920730MJCRMN02")

        val notFound = Intent().putExtra("message", "NOT_FOUND")
        // A NOT_FOUND extra without a URL shows the not-found dialog on the main screen itself.
        Robolectric.buildActivity(MainActivity::class.java, notFound).setup()
        assertTrue(dialogText().contains(app.getString(R.string.data_not_found_title)))
    }

    @Test
    fun mainActivityOpensABackgroundPushResult() {
        val waiting = searchByCode("HESJ010115HNLRNSA9")
        // Waits only for the info layout, not for a full preview, before the screen goes to the
        // background.
        waitFor { visible(waiting.get(), R.id.curp_info_layout) }
        waiting.pause().stop()
        val url = pdfUrl("HESJ010115HNLRNSA9")
        // The SUCCESS push arrives while the waiting screen is stopped; the later launch with
        // from=push must pick that result up and open the CURP.
        PushService.send(token, mapOf("message" to "SUCCESS", "curpUrl" to url), "CURP", "SUCCESS")
        idle()
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("from", "push")).setup().get()
        assertPreviewed(next(home, CurpActivity::class.java).get(), "HESJ010115HNLRNSA9")
    }
}
