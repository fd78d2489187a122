/*
 * Start screen where the user types an 18-character CURP and starts a search, or is sent straight
 * to the CURP screen when a saved path exists or a notification carries a result URL. onCreate
 * reads the "curp" preferences and resets the timer state. It then branches on the launching
 * intent's extras, passing any notification message through checkIfError. checkIfError stores
 * error details in the companion fields and shows them in a dialog. While the activity is resumed,
 * a local receiver for "showPn" sends incoming messages through showPn.
 */
package com.dorsanex.tramites_mx

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dorsanex.tramites_mx.Activities.CurpActivity
import com.dorsanex.tramites_mx.Activities.UserInfoActivity
import com.dorsanex.tramites_mx.services.NotificationService
import com.dorsanex.tramites_mx.utils.UserSharedPreferences
import com.dorsanex.tramites_mx.utils.Utils
import com.google.android.material.internal.ViewUtils

import dev.shreyaspatil.MaterialDialog.MaterialDialog
import dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface

class MainActivity : AppCompatActivity() {

    /**
     * Must be assigned in onCreate before openCurpActivity or any listener reads the saved CURP,
     * path or name.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setVersion()
        sharedPreferences = getSharedPreferences("curp", Context.MODE_PRIVATE)


        // An empty string means no stored path; every later branch compares against "".
        var curpPath = sharedPreferences.getString("curpPath", "")
        UserSharedPreferences.setFromPause(this, false)
        // Stores the full time budget in milliseconds with the current time as its start, e.g. a
        // MAX_TIME of 60 is stored as 60000.
        UserSharedPreferences.saveTimerState(this, Constants.MAX_TIME*1000L, System.currentTimeMillis())

        val extras = intent.extras
        if (extras != null) {
            var curpUrl = ""
            // getBoolean returns false when the key is absent, so any launch with extras but no
            // "SearchAgain" takes the notification path.
            val searchAgain = extras.getBoolean("SearchAgain")
            if (!searchAgain){
                // For a background notification the data comes from NotificationService's static
                // map rather than the extras. The flag is reset so a later launch does not reuse
                // it. The URL is read here whatever checkIfError returned.
                if (NotificationService.fromBackgroundPN){
                     NotificationService.dataPn?.get(Constants.PN_MESSAGE_SILENT)?.let {
                         checkIfError(it)
                     }
                    curpUrl = NotificationService.dataPn?.get(Constants.PN_CURP_URL_SILENT) ?: ""
                    NotificationService.fromBackgroundPN = false
                }else{
                    val pnMessage = extras.getString(Constants.PN_MESSAGE_SILENT)
                    // The URL is taken only when there is no message or the message is "SUCCESS",
                    // because checkIfError also returns true for unrecognised strings.
                    if (pnMessage == null || !checkIfError(pnMessage)) {
                        extras.getString(Constants.PN_CURP_URL_SILENT)?.let{
                            curpUrl = it
                        }
                    }
                }
            }else{
                // Clears any pending error so that showErrorMessage in onResume shows nothing.
                errorMsn = false
            }

            // Priority order: open the URL from the notification, else show the saved CURP as a
            // tappable card, else hide the card.
            if (curpUrl.isNotBlank()){
                curpFromPn(curpUrl)
            }else if (curpPath != "") {
                val previousCurp = findViewById<TextView>(R.id.previous_curp)
                previousCurp.text = sharedPreferences.getString("savedCurp", "")
                findViewById<ConstraintLayout>(R.id.previous_curp_layout).setOnClickListener {
                    openCurpActivity(curpPath)
                }
                findViewById<ConstraintLayout>(R.id.previous_curp_layout_main).visibility = View.VISIBLE
            }else{
                findViewById<ConstraintLayout>(R.id.previous_curp_layout_main).visibility = View.GONE
            }
        }
        // A launch without extras and with a saved path skips this screen, since openCurpActivity
        // finishes it.
        if(extras==null) {
            if (curpPath != "") {
                openCurpActivity(curpPath)
            }
        }

        val queryCurpIcon = findViewById<TextView>(R.id.query_curp)
        queryCurpIcon.setOnClickListener {
            startActivity(Intent(this, UserInfoActivity::class.java))
        }

        val searchButton = findViewById<Button>(R.id.search_btn)
        searchButton.setOnClickListener {
            if(!isInternetEnabled()){
                showAlertDialog("Oops", "Revisa tu conexion a internet")
            }else{
                // validateInfo also shakes the field when the input fails.
                if (validateInfo(findViewById<EditText>(R.id.curp_field).text.toString())){
                    val intent = Intent(this, CurpActivity::class.java)
                    intent.putExtra("curp", findViewById<EditText>(R.id.curp_field).text.toString())
                    // The stored path is forwarded only when one exists.
                    if (curpPath != ""){
                        intent.putExtra("curpPath", curpPath)
                    }
                    startActivity(intent)
                }
            }
        }


        // layout on listener
        val layout = findViewById<ConstraintLayout>(R.id.root_layout)
        layout.viewTreeObserver.addOnGlobalLayoutListener {
            // When the soft keyboard resizes the window, the layout shrinks against the root view.
            // For example, root 2000px minus layout 1200px gives 800px, which exceeds 200dp (600px
            // at density 3), so the card is hidden.
            val heightDiff: Int = layout.rootView.height - layout.height
            if (heightDiff > ViewUtils.dpToPx(this@MainActivity, 200)) { //  keyboard is opened
                findViewById<ConstraintLayout>(R.id.previous_curp_layout_main).visibility = View.GONE
            } else {
                if(curpPath != ""){
                    // The listener runs on every layout pass, so each pass with the keyboard
                    // closed posts another 100 ms delayed show.
                    Handler(Looper.getMainLooper()).postDelayed({
                        findViewById<ConstraintLayout>(R.id.previous_curp_layout_main).visibility =
                            View.VISIBLE
                    }, 100)
                }

            }
        }

        findViewById<EditText>(R.id.curp_field).setOnClickListener(View.OnClickListener {
            findViewById<ConstraintLayout>(R.id.previous_curp_layout_main).visibility = View.GONE
        })

        // Each inserted chunk is replaced by its non-whitespace characters, so spaces in pasted
        // text never reach the field.
        findViewById<EditText>(R.id.curp_field).filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            source.toString().filterNot(Char::isWhitespace) })

        findViewById<EditText>(R.id.curp_field).addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            val searchBtn =  findViewById<Button>(R.id.search_btn)
                // The button is enabled only at exactly 18 characters; a null Editable compares as
                // null and leaves it disabled.
                searchBtn.isEnabled = s?.length == 18
            }

        })

    }

    /**
     * Passes the stored path, saved CURP and name. finish removes this screen, so Back does not
     * return to it.
     */
    private fun openCurpActivity(curpPath: String?){
        val savedCurp = sharedPreferences.getString("savedCurp", "")
        val userName = sharedPreferences.getString("name", "")
        val intent = Intent(this, CurpActivity::class.java)
        intent.putExtra("curpPath", curpPath)
        intent.putExtra("savedCurp",savedCurp)
        intent.putExtra("name", userName)
        startActivity(intent)
        finish()
    }
    /**
     * Only the PDF URL extra is sent; the saved preferences are not forwarded.
     */
    private fun curpFromPn(curpUrl: String){
        val intent = Intent(this, CurpActivity::class.java)
        intent.putExtra(Constants.PDF_URL, curpUrl)
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // The receiver lives only between onResume and onPause, so broadcast messages are shown
        // only while the screen is visible. Any error still flagged in the public companion fields
        // is then displayed.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentFilter("showPn"))
        showErrorMessage()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    /**
     * The flag is cleared after display, so each recorded error appears once.
     */
    private fun showErrorMessage() {
        if (errorMsn){
            showAlertDialog(errorTitle, errorMessage)
            errorMsn = false
        }
    }


    private fun isInternetEnabled(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network. A connection still being set
        // up counts as online.
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    private fun validateInfo(curp: String): Boolean{
        var isValid = true
        val shake = AnimationUtils.loadAnimation(this, R.anim.shake)
        // Checks run independently; any failure marks the input invalid. For example, 17
        // characters fails the length check and shakes the field.
        if (TextUtils.isEmpty(curp)) isValid = false
        if (curp.contains(" ")) isValid = false
        if (curp.length != 18) isValid = false
        if (!isValid) findViewById<EditText>(R.id.curp_field).startAnimation(shake)
        return isValid
    }

    /**
     * Not cancelable, so only the OK button dismisses it.
     */
    private fun showAlertDialog(title: String, msn: String){
        MaterialDialog.Builder(this)
            .setTitle(title)
            .setMessage(msn)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok), R.drawable.ic_done_white_24) { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }
            .build().show()
    }

    /**
     * Non-error messages appear in a banner that hides after Constants.PN_DELAY milliseconds;
     * error messages go to the dialog instead.
     */
    fun showPn(message: String){
        if(!checkIfError(message)){
            findViewById<ConstraintLayout>(R.id.pn_alert_dialog_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.pn_message).text = message
            Handler(Looper.getMainLooper()).postDelayed({
                findViewById<ConstraintLayout>(R.id.pn_alert_dialog_layout).visibility = View.GONE
            }, Constants.PN_DELAY)
        }
    }

    /**
     * Returns false only for "SUCCESS"; unrecognised strings also return true without showing
     * anything. The three error cases fill the companion fields and show the dialog at once.
     * "INCORRECT_DATA" reuses the not-found message under its own title.
     */
    private fun checkIfError(message: String): Boolean {
        when(message){
            "ERROR" ->{
                errorMsn = true
                errorTitle = getString(R.string.unknow_error_title)
                errorMessage = getString(R.string.error_getting_curp_msn)
                errorResource = R.drawable.ic_baseline_cloud_off_24
                showErrorMessage()
                return true
            }
            "NOT_FOUND" ->{
                errorMsn = true
                errorTitle = getString(R.string.data_not_found_title)
                errorMessage = getString(R.string.data_not_found_msn)
                errorResource = R.drawable.ic_round_no_accounts_24
                showErrorMessage()
                return true
            }
            "INCORRECT_DATA" ->{
                errorMsn = true
                errorTitle = getString(R.string.wrong_data_title)
                errorMessage = getString(R.string.data_not_found_msn)
                errorResource = R.drawable.ic_round_no_accounts_24

                showErrorMessage()
                return true
            }
            "SUCCESS" ->{
                return false
            }
        }
        return true
    }

    //broadcast

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Prefers the plain message extra and falls back to the silent message inside the bundle
        // extra. Nothing is shown when both are absent.
        override fun onReceive(context: Context?, intent: Intent?) {
            var pnMessage = intent?.getStringExtra(Constants.PN_MESSAGE)
            if (pnMessage == null){
                pnMessage = intent?.getBundleExtra(Constants.PN_BUDLE)?.getString(Constants.PN_MESSAGE_SILENT)
            }
            if(pnMessage != null){
                showPn(pnMessage)
            }
        }
    }

    /**
     * Public with a View parameter, matching the signature Android requires for an XML onClick
     * handler. It copies whatever previous CURP text is currently shown.
     */
    fun copyCurp(view: View){
        Utils.copyCurpToClipboard(this, findViewById<TextView>(R.id.previous_curp).text.toString())
        val msg = getString(R.string.copy_curp_msn)
        showBottomAlertDialog(msg)
    }

    private fun showBottomAlertDialog(message: String){
        findViewById<ConstraintLayout>(R.id.copy_alert_layout).visibility = View.VISIBLE
        // Fades the alert to full opacity; it is hidden after 3000 ms whether or not the fade has
        // finished.
        findViewById<ConstraintLayout>(R.id.copy_alert_layout).animate().alpha(1F)

        Handler(Looper.getMainLooper()).postDelayed({
            findViewById<ConstraintLayout>(R.id.copy_alert_layout).visibility = View.GONE

        }, 3000)
    }
    private fun setVersion(){
        // "D" when the app is built debuggable, otherwise "P".
        val versionType = if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) "D"  else "P"

        findViewById<TextView>(R.id.version).text = "V 1.0.1.14 $versionType"
    }


    /**
     * Shared by all instances, so a recorded error outlives recreation of the activity within the
     * same process.
     */
    companion object{
        var errorResource: Int = 0
         var errorTitle = ""
         var errorMessage = ""
         var errorMsn = false
    }

}
