package com.dorsanex.tramites_mx

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dorsanex.tramites_mx.Activities.CurpActivity
import com.dorsanex.tramites_mx.services.NotificationService
import io.ralsaria.aquinadietruena.Network.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubs.CurpService
import stubs.PushService
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Runs the app against the stand-ins of stubs/: the CURP service up, the app pointed at it and
 * holding a push token. Clears what the app keeps in static fields between tests.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var token: String

    @Before
    fun startStandIns() {
        // Frames wait for the clock, which moves one frame at each idle: else each frame moves it
        // on and the countdown runs out at the first idle.
        ShadowChoreographer.setPaused(true)
        pointAt(CurpService.start())
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        MainActivity.errorMsn = false
        NotificationService.fromBackgroundPN = false
        NotificationService.dataPn = null
        token = PushService.register()
        idle()
    }

    val app get() = RuntimeEnvironment.getApplication()

    fun pointAt(url: String) {
        System.setProperty("api.url", url)
        ReflectionHelpers.setStaticField(DataManager::class.java, "instance", null)
    }

    /** Points the app at a server on this machine that answers every request with the handler. */
    fun pointAtServer(handler: HttpHandler): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/", handler)
        server.start()
        pointAt("http://127.0.0.1:${server.address.port}/")
        return server
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())

    /** Runs the main thread until the condition holds, as the app's network threads finish. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Starts the activity that the given one asked for, as Android would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertTrue("expected ${type.simpleName}, got ${intent.component}", intent.component?.className == type.name)
        return Robolectric.buildActivity(type, intent).setup()
    }

    lateinit var main: ActivityController<MainActivity>

    /** Types the CURP on a main screen and searches, which leaves the main screen paused. */
    fun searchByCode(curp: String): ActivityController<CurpActivity> {
        main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("SearchAgain", true)).setup()
        main.get().findViewById<EditText>(R.id.curp_field).setText(curp)
        main.get().findViewById<Button>(R.id.search_btn).performClick()
        main.pause()
        return next(main.get(), CurpActivity::class.java)
    }

    /** The texts of the dialog on screen, or "" when none shows. */
    fun dialogText(): String {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return ""
        return texts(dialog.window!!.decorView)
    }

    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString() + "\n"
        is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    /** The CURP is downloaded, previewed and kept in the "curp" preferences. */
    fun assertPreviewed(curpActivity: CurpActivity, curp: String) {
        waitFor { visible(curpActivity, R.id.curp_info_layout) }
        assertEquals(curp, curpActivity.findViewById<TextView>(R.id.curp_tv).text.toString())
        val preview = (curpActivity.findViewById<ImageView>(R.id.curp_preview).drawable as BitmapDrawable).bitmap
        assertEquals(612, preview.width)
        assertNotEquals(Color.WHITE, preview.getPixel(10, 10))
        assertEquals(curp, prefs().getString("savedCurp", ""))
        assertTrue(File(prefs().getString("curpPath", "")!!).length() > 0)
    }

    fun prefs() = app.getSharedPreferences("curp", 0)
}
