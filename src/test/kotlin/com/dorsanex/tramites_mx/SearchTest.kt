/*
 * Covers how a search starts and what each kind of server answer does. Most tests run against
 * CurpService, whose set of made CURPs lasts the whole run: a first lookup answers with a null URL
 * and pushes the result, while later lookups of the same CURP get the URL at once. callFailures
 * switches to a local HttpServer whose status and body the test changes between searches. The last
 * test calls the Retrofit service directly through DataManager, which pointAt reset for the
 * current URL.
 */
package com.dorsanex.tramites_mx

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.dorsanex.tramites_mx.Activities.CurpActivity
import com.dorsanex.tramites_mx.Activities.UserInfoActivity
import com.dorsanex.tramites_mx.utils.UserSharedPreferences
import io.ralsaria.aquinadietruena.Network.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import stubs.PushService
import java.net.ServerSocket

class SearchTest : AppTest() {

    /** The only test that looks up this person: the first lookup must be the first of the run. */
    @Test
    fun searchByCodeTakesThePushThenTheUrlAtOnce() {
        // The field drops the space, and the preview below shows the bare GOLL850412HDFMPS07.
        val first = searchByCode("GOLL 850412HDFMPS07\n").get()
        assertPreviewed(first, "GOLL850412HDFMPS07")
        // The banner shows that this result came by push, which CurpService sends only for a CURP
        // not yet in its made set.
        assertTrue("the result came by push", visible(first, R.id.pn_alert_dialog_layout))

        val again = searchByCode("GOLL850412HDFMPS07").get()
        assertPreviewed(again, "GOLL850412HDFMPS07")
        assertFalse("no push for a PDF already made", visible(again, R.id.pn_alert_dialog_layout))
    }

    @Test
    fun curpFieldRules() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val field = main.findViewById<EditText>(R.id.curp_field)
        val search = main.findViewById<Button>(R.id.search_btn)
        // The space is dropped as it is typed, so GOLL 8504 becomes GOLL8504, which is still too
        // short to enable the search.
        field.setText("GOLL 8504")
        assertEquals("GOLL8504", field.text.toString())
        assertFalse(search.isEnabled)
        search.performClick()
        // The click on the disabled button is still answered, with an animation on the field.
        assertTrue("an invalid CURP shakes the field", field.animation != null)
        field.setText("GOLL850412HDFMPS07")
        assertTrue(search.isEnabled)

        // With no active network, the search shows a dialog and starts no activity.
        org.robolectric.Shadows.shadowOf(main.getSystemService(android.net.ConnectivityManager::class.java))
            .setActiveNetworkInfo(null)
        search.performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(null, org.robolectric.Shadows.shadowOf(main).nextStartedActivity)
    }

    @Test
    fun searchByPersonalData() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TextView>(R.id.query_curp).performClick()
        val form = next(main, UserInfoActivity::class.java).get()
        // The mixed case and the trailing space still match, because CurpService trims each field
        // and compares names ignoring case.
        form.findViewById<EditText>(R.id.user_name).setText("ana")
        form.findViewById<EditText>(R.id.user_lastname).setText("MARTINEZ ")
        form.findViewById<EditText>(R.id.user_second_lastname).setText("Ramirez")
        // The eight digits typed become 30/07/1992, the form that CurpService checks for.
        form.findViewById<EditText>(R.id.birth_date).setText("30071992")
        assertEquals("30/07/1992", form.findViewById<EditText>(R.id.birth_date).text.toString())
        form.findViewById<Spinner>(R.id.gender_spinner).setSelection(2)
        form.findViewById<Spinner>(R.id.state_spinner).setSelection(15)
        idle()
        form.findViewById<Button>(R.id.search_btn).performClick()
        val curp = next(form, CurpActivity::class.java).get()
        // The screen shows the first name capitalized, followed by the first last name; the
        // preferences keep the typed case, trimmed.
        assertEquals("Ana MARTINEZ", curp.findViewById<TextView>(R.id.user_name_tv).text.toString())
        assertPreviewed(curp, "MARA920730MJCRMN02")
        assertEquals("ana MARTINEZ", prefs().getString("name", ""))
    }

    @Test
    fun theLatestPushTokenIsSent() {
        // A new registration replaces the token, and idle() lets the app store it.
        val latest = PushService.register()
        idle()
        assertEquals(latest, UserSharedPreferences.getFCMToken(app))
        // The service pushes its result only to the token the request carried.
        val waiting = searchByCode("XAXX010101HDFXXX09").get()
        // The screen closes only if the NOT_FOUND push reached the latest token, which proves the
        // request carried it.
        waitFor { waiting.isFinishing }
    }

    @Test
    fun callFailures() {
        // The handler reads this on every request, so changing it between searches changes the
        // next answer.
        var answer = 401 to ""
        val service = pointAtServer { exchange ->
            val (status, body) = answer
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.write(body.toByteArray())
            exchange.close()
        }
        try {
            searchByCode("GOLL850412HDFMPS07")
            // A 401 with an empty body raises the generic failure dialog.
            waitFor { dialogText().contains("Algo salio mal") }
            ShadowDialog.getLatestDialog().dismiss()

            // A 200 that carries only GraphQL errors raises no dialog and leaves the countdown
            // running; the 300 ms give the answer time to arrive before the check.
            answer = 200 to """{"errors":[{"message":"Bad request"}]}"""
            val waiting = searchByCode("GOLL850412HDFMPS07").get()
            Thread.sleep(300)
            idle()
            assertEquals("", dialogText())
            assertTrue(visible(waiting, R.id.barTimer))

            // A download URL the app accepts but cannot fetch ends in the unknown-error dialog.
            answer = 200 to """{"data":{"processCURP":{"downloadUrl":"${closedPort()}curp/GOLL850412HDFMPS07.pdf"}}}"""
            searchByCode("GOLL850412HDFMPS07")
            waitFor { dialogText().contains("Error desconocido") }
            ShadowDialog.getLatestDialog().dismiss()
        } finally {
            service.stop(0)
        }
        // With nothing listening at the API address, the call itself fails and leads to the same
        // dialog.
        pointAt(closedPort())
        searchByCode("GOLL850412HDFMPS07")
        waitFor { dialogText().contains("Error desconocido") }
    }

    /**
     * Binds a free port and closes it at once, so connections to it are refused unless something
     * else takes the port.
     */
    private fun closedPort() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

    @Test
    fun getCurptmpPostsACurpWithAToken() {
        // pointAt cleared the shared instance, so this new one targets CurpService.
        val api = DataManager.sharedInstance!!.apiService
        val response = api.getCurptmp("Bearer t", "PECM780903MPLRRR05").execute()
        assertEquals(200, response.code())
        // The body names processCURP only when CurpService accepted the headers and read a CURP;
        // its refusals carry a message or errors instead.
        assertTrue(response.body()!!.string().contains("processCURP"))
    }
}
