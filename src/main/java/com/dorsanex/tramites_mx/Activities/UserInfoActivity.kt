/*
 * Collects a birth date, a first name, two last names, a gender and a state. Each field's icon
 * turns the accent colour when the field looks valid and light gray otherwise. A text watcher
 * masks the birth date as DD/MM/YYYY while the user types and stores the parsed day, month and
 * year in fields that validateInfo checks again, along with the shared calendar cal. When
 * validation passes, the search button packs the values into a PersonalData extra, starts
 * CurpActivity and finishes this screen. While the screen is resumed, a local broadcast receiver
 * shows "showPn" messages in a banner that hides itself after a delay.
 */
package com.dorsanex.tramites_mx.Activities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dorsanex.tramites_mx.Constants
import com.dorsanex.tramites_mx.Models.PersonalData
import com.dorsanex.tramites_mx.R

import dev.shreyaspatil.MaterialDialog.AbstractDialog
import dev.shreyaspatil.MaterialDialog.MaterialDialog
import dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface

import kotlinx.android.synthetic.main.activity_user_info.*

import java.text.SimpleDateFormat
import java.util.Calendar

class UserInfoActivity : AppCompatActivity() {
    /**
     * Last text the date watcher wrote into birth_date. Comparing against it lets the watcher
     * ignore the change event caused by its own setText.
     */
    private var current = ""
    /**
     * Template letters that pad partial input, so typing "12" becomes "12MMYYYY" and shows as
     * "12/MM/YYYY".
     */
    private val ddmmyyyy = "DDMMYYYY"
    /**
     * Holds the last entered birth date. The date watcher sets it, and validateInfo compares it
     * with the current time to reject dates in the future.
     */
    private val cal = Calendar.getInstance()

    /**
     * Parsed only from a full eight-digit entry. They stay 0 until then and keep their old values
     * when digits are later deleted, which is why rightLength is checked alongside them.
     */
    var day = 0
    var mon = 0
    var year = 0
    /**
     * True only while the date field holds all eight digits.
     */
    var rightLength = false
    /**
     * Set by the spinner listeners, where position 0 counts as nothing chosen.
     */
    private var genderSelected = false
    private var stateSelected = false
    private lateinit var calendar: Calendar
    var wrongDate = false

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        calendar = Calendar.getInstance()

        birth_date.addTextChangedListener(object : TextWatcher {
            // Runs on every edit, including the one caused by setText below. That nested call sees
            // seq equal to current and does nothing, so current must be updated before setText.
            override fun onTextChanged(seq: CharSequence?, start: Int, before: Int, count: Int) {
                if (seq.toString() != current) {
                    // Keeps only digits and dots, so "12/03/19" becomes "120319".
                    var clean = seq.toString().replace("[^\\d.]".toRegex(), "")
                    val cleanC = current.replace("[^\\d.]".toRegex(), "")
                    val cl = clean.length
                    // sel is the cursor position in the formatted text: the digit count plus one
                    // for each slash already passed. For cl=4 the loop adds one at i=2 and one at
                    // i=4, giving 6, just after "12/03/".
                    var sel = cl
                    var i = 2
                    while (i <= cl && i < 6) {
                        sel++
                        i += 2
                    }
                    //Fix for pressing delete next to a forward slash
                    if (clean == cleanC) sel--
                    if (clean.length < 8){
                        // With fewer than eight digits, the missing tail comes from the template,
                        // so "1203" becomes "1203YYYY".
                        rightLength = false
                        clean += ddmmyyyy.substring(clean.length)}
                    else {
                        rightLength = true
                        //Once all numbers are entered, check that the date is valid
                        day  = Integer.parseInt(clean.substring(0,2))
                        mon  = Integer.parseInt(clean.substring(2,4))
                        year = Integer.parseInt(clean.substring(4,8))
                        try{
                            // A month above 12 grays the icon at once, and the stricter checks
                            // below also fail for it.
                            if (mon > 12) birth_date_icon.setColorFilter(getColor(R.color.lightGray))
                            cal.set(Calendar.MONTH, mon-1)
                            cal.set(Calendar.YEAR, year)
                            clean = String.format("%02d%02d%04d",day, mon, year)
                            try{
                                // A non-lenient calendar rejects impossible dates such as 31/02
                                // when its time is read. The exception goes to the catch below,
                                // which grays the icon.
                                val dateToVerify = Calendar.getInstance()
                                dateToVerify.set(Calendar.DAY_OF_MONTH, day)
                                dateToVerify.set(Calendar.MONTH, mon-1)
                                dateToVerify.set(Calendar.YEAR, year)
                                dateToVerify.isLenient = false
                                cal.isLenient = false
                                // Copying the verified date into cal keeps it for the future-date
                                // check in validateInfo. cal is now non-lenient too, so later
                                // reads of its time throw if its fields are invalid.
                                cal.time = dateToVerify.time
                                cal.time
                                // Years after the current one and zero or negative values are sent
                                // to the catch as invalid.
                                if (year > Calendar.getInstance().get(Calendar.YEAR) || year <= 0 || day <= 0 || mon <= 0){
                                    throw Exception()
                                }else{
                                    val sdf = SimpleDateFormat("dd/MM/yyyy")
                                    // Parses the field's current text. A ParseException lands in
                                    // the catch and grays the icon, so the accent colour below is
                                    // never applied.
                                    sdf.parse(birth_date.text.toString())
                                    birth_date_icon.setColorFilter(getColor(R.color.colorAccent))
                                }


                            }catch (e : Exception){
                                birth_date_icon.setColorFilter(getColor(R.color.lightGray))
                            }
                        }catch (e : Exception){
                            birth_date_icon.setColorFilter(getColor(R.color.lightGray))
                        }
                        // An entry of all zeros is rewritten as 00/00/0000 and keeps a gray icon.
                        if (day == 0 && mon == 0 && year == 0){
                            birth_date_icon.setColorFilter(getColor(R.color.lightGray))
                            clean = "00000000"
                        }
                    }
                    // Inserts the slashes, so "1203YYYY" becomes "12/03/YYYY".
                    clean = String.format(
                        "%s/%s/%s", clean.substring(0, 2),
                        clean.substring(2, 4),
                        clean.substring(4, 8)
                    )
                    // Clamps the cursor into 0..length so setSelection gets a valid index. For
                    // example, sel is -1 when the field had no digits and only a slash was
                    // deleted.
                    sel = if (sel < 0) 0 else sel
                    // Set before setText so the nested onTextChanged call returns early instead of
                    // reformatting again.
                    current = clean
                    birth_date.setText(current)
                    sel = if (sel < current.length) sel else current.length
                    birth_date.setSelection(sel)

                    // An incomplete entry always ends with a gray icon, whatever the branch above
                    // set.
                    if(!rightLength){
                        birth_date_icon.setColorFilter(getColor(R.color.lightGray))
                    }
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        back_button.setOnClickListener {
            finish()
        }

        // Nothing happens unless validateInfo returns true, and validateInfo shows its own dialog
        // on failure.
        search_btn.setOnClickListener {
            if(validateInfo()){
                val intent = Intent(this, CurpActivity::class.java)
                val date = birth_date.text.toString()
                val firstname = user_name.text.toString()
                val lastname1 = user_lastname.text.toString()
                val lastname2 = user_second_lastname.text.toString()
                // Only the first character of the selected gender label is sent.
                val gender = gender_spinner.selectedItem.toString().substring(0, 1)
                // The state label is mapped through Constants.getState before it is sent.
                val state = Constants.getState(state_spinner.selectedItem.toString())
                // The second last name is passed as typed, even when empty, because no check
                // requires it.
                intent.putExtra("personalData", PersonalData(date, firstname, lastname1, lastname2, gender, state))
                startActivity(intent)
                // Finishing removes the form from the back stack, so pressing back in CurpActivity
                // does not return here.
                finish()
            }
        }

        state_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            @SuppressLint("SetTextI18n", "NewApi")
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 counts as no state chosen, and any other position counts as a choice.
                when (position) {
                    0 -> {
                        state_icon.setColorFilter(getColor(R.color.lightGray))
                        stateSelected = false
                    }
                    else -> {
                        state_icon.setColorFilter(getColor(R.color.colorAccent))
                        stateSelected = true
                    }
                }
            }
            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }

        gender_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            @SuppressLint("NewApi", "SetTextI18n")
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Same rule as the state spinner: position 0 means no gender chosen.
                when (position) {
                    0 -> {
                        gender_icon.setColorFilter(getColor(R.color.lightGray))
                        genderSelected = false
                    }
                    else -> {
                        gender_icon.setColorFilter(getColor(R.color.colorAccent))
                        genderSelected = true
                    }
                }
            }

            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        // The icon turns the accent colour as soon as the field has any character, trailing spaces
        // included. validateInfo trims those spaces before checking.
        user_name.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length > 0){
                    name_icon.setColorFilter(getColor(R.color.colorAccent))
                }else{
                    name_icon.setColorFilter(getColor(R.color.lightGray))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // Same icon rule for the first last name, which validateInfo requires.
        user_lastname.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length > 0){
                    lastname_icon.setColorFilter(getColor(R.color.colorAccent))
                }else{
                    lastname_icon.setColorFilter(getColor(R.color.lightGray))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // Same icon rule for the second last name, which validateInfo does not require.
        user_second_lastname.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length > 0){
                    second_lastname_icon.setColorFilter(getColor(R.color.colorAccent))
                }else{
                    second_lastname_icon.setColorFilter(getColor(R.color.lightGray))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    /**
     * Returns true only when every check passes, in this order: name, last name, date present,
     * year, not in the future, gender, state. Each failure shows exactly one dialog. Any
     * exception, whether from an invalid date or an explicit throw, ends in the catch with the
     * wrong-birthdate dialog.
     */
    private fun validateInfo(): Boolean {
        // Trimming first means a name made only of spaces becomes empty and fails the checks
        // below.
        removeLastWhiteSpace()

        try {
            if(user_name.text.length > 0 && user_lastname.text.length > 0){
                // Reading the time of a non-lenient calendar throws for invalid fields, such as
                // day 31 with month 4, and sends control to the catch. This runs only when both
                // names are filled, so name errors are reported first.
                cal.time
                //Validate date
                val dateToVerify = Calendar.getInstance()
                dateToVerify.isLenient = false
                dateToVerify.set(Calendar.DAY_OF_MONTH, day)
                dateToVerify.set(Calendar.MONTH, mon-1)
                dateToVerify.set(Calendar.YEAR, year)
                dateToVerify.time
            }
            val flag = if (user_name.text.isEmpty()) {
                val title = getString(R.string.wrong_name_title)
                val message = getString(R.string.wrong_name_msn)
                showAlertDialog(title, message)
                false
            }else if(user_lastname.text.isEmpty()) {
                val title = getString(R.string.wrong_lastname_title)
                val message = getString(R.string.wrong_lastname_message)
                showAlertDialog(title, message)
                false
            }else if(day == 0 || mon == 0 || year == 0 || birth_date.text.toString() == "DD/MM/YYYY" ||
                !rightLength){

                // A missing or incomplete date is reported through the catch's birthdate dialog.
                throw Exception()
            }
            else if(year > Calendar.getInstance().get(Calendar.YEAR)){
                val title = getString(R.string.wrong_birthdate_title)
                val message = getString(R.string.wrong_date_msn)
                showAlertDialog(title, message)
                false

            }else if (cal.compareTo(Calendar.getInstance()) > 0) {
                // cal holds the last verified date. If it is later than the current instant, this
                // untranslated dialog is shown.
                showAlertDialog("In the future", "")
                false
            }else if (!genderSelected){
                val title = getString(R.string.wrong_sex_title)
                val message = getString(R.string.wrong_sex_message)
                showAlertDialog(title, message)
                false

            }else if(!stateSelected){
                val title = getString(R.string.wrong_state_title)
                val message = getString(R.string.wrong_state_message)
                showAlertDialog(title, message)
                false

            }else{
                true
            }
            // On success the field text is parsed once more, and a parse failure also reaches the
            // catch. rightLength is true here, because the earlier branch threw otherwise.
            return if(flag){
                cal.time
                if(rightLength){
                    val sdf = SimpleDateFormat("dd/MM/yyyy")
                    sdf.parse(birth_date.text.toString())
                    birth_date_icon.setColorFilter(getColor(R.color.colorAccent))
                    return true
                }
                val title = getString(R.string.wrong_birthdate_title)
                val message = getString(R.string.wrong_birthdate_message)
                showAlertDialog(title, message)
                false
            }else{
                flag
            }
        } catch (e: Exception) {
            val title = getString(R.string.wrong_birthdate_title)
            val message = getString(R.string.wrong_birthdate_message)
            showAlertDialog(title, message)
            return false
        }
    }
    //MATERIAL DESIGN
    private fun showAlertDialog(title: String, msn: String) {
        // The dialog cannot be cancelled, so only the OK button, which dismisses it, closes it.
        val dialog: AbstractDialog = MaterialDialog.Builder(this).setTitle(title).setMessage(msn).setCancelable(false).
        setPositiveButton(getString(R.string.ok),
            R.drawable.ic_done_white_24) { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }.build()
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        // Registered on resume and unregistered on pause, so banners appear only while this screen
        // is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiver,
            IntentFilter("showPn")
        )
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
            broadcastReceiver
        )
    }

    /**
     * Shows the PN_MESSAGE extra of each "showPn" broadcast, and ignores broadcasts that lack it.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            //Get extra data included in the Intent
            intent?.getStringExtra(Constants.PDF_URL)
            val message = intent?.getStringExtra(Constants.PN_MESSAGE)
            if(message != null){
                showPn(message)
            }
        }
    }

    /**
     * Shows the banner, then hides it after Constants.PN_DELAY using a callback posted on the main
     * looper. Each call posts its own hide.
     */
    fun showPn(message: String){
        pn_message.text = message
        pn_alert_dialog_layout.visibility = View.VISIBLE
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            pn_alert_dialog_layout.visibility = View.GONE
        }, Constants.PN_DELAY)
    }

    /**
     * Removes the trailing spaces from each name field.
     */
    fun removeLastWhiteSpace(){
        // trimEnd removes every trailing space, not just one, so "abc  " becomes "abc". setText
        // runs only when needed, and it fires the field's icon watcher, which grays the icon if
        // the name is now empty.
        if(user_name.text.length > 0){
            if(user_name.text.last() == ' '){
                user_name.setText(user_name.text.trimEnd(' ').toString())
            }
        }
        if(user_lastname.text.length > 0){
            if(user_lastname.text.last() == ' '){
                user_lastname.setText(user_lastname.text.trimEnd(' ').toString())
            }
        }
        if(user_second_lastname.text.length > 0){
            if(user_second_lastname.text.last() == ' '){
                user_second_lastname.setText(user_second_lastname.text.trimEnd(' ').toString())
            }
        }
    }

}
