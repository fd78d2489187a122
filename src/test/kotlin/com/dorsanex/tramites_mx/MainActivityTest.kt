/*
 * Opens the main screen without AppTest's setup, so with no server address or push token, and
 * checks its starting state: an empty CURP field, a disabled search button and the version label.
 */
package com.dorsanex.tramites_mx

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startOpensTheSearchScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("", activity.findViewById<EditText>(R.id.curp_field).text.toString())
        assertFalse(activity.findViewById<Button>(R.id.search_btn).isEnabled)
        assertEquals("V 1.0.1.14 P", activity.findViewById<TextView>(R.id.version).text.toString())
    }
}
