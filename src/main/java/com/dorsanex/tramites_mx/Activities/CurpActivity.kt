/*
 * Requests a CURP document, downloads the PDF into the app's external files directory, renders its
 * first page as a preview and lets the user save, share or copy it. onCreate chooses one of four
 * entry paths from the intent extras: a query by CURP code, a query by personal data, a file
 * already downloaded, or a direct download from a push-notification URL. A query goes through
 * curpCallback, which either gets a download URL at once or leaves the result to a "showPn" local
 * broadcast that broadcastReceiver passes to showPn. While the screen waits, a countdown bar runs,
 * then an extra-time timer that closes the screen with an error. onStop and onStart save and
 * restore the remaining time through UserSharedPreferences, and downloadFile records the file
 * path, code and name in the "curp" SharedPreferences.
 */
package com.dorsanex.tramites_mx.Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dorsanex.tramites_mx.Constants
import com.dorsanex.tramites_mx.MainActivity
import com.dorsanex.tramites_mx.Models.PersonalData
import com.dorsanex.tramites_mx.Models.UserInfo
import com.dorsanex.tramites_mx.Models.Variables
import com.dorsanex.tramites_mx.R
import com.dorsanex.tramites_mx.services.NotificationService
import com.dorsanex.tramites_mx.utils.UserSharedPreferences
import com.dorsanex.tramites_mx.utils.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject

import dev.shreyaspatil.MaterialDialog.AbstractDialog
import dev.shreyaspatil.MaterialDialog.MaterialDialog
import dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface

import io.ralsaria.aquinadietruena.Network.DataManager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

import kotlinx.android.synthetic.main.activity_curp.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CurpActivity : AppCompatActivity() {

    //Aux Vars
    private val WRITE_REQUEST_CODE: Int = 1
    /**
     * Countdown length in seconds. It starts at Constants.MAX_TIME, onStart replaces it with the
     * restored seconds left, and showPn resets it.
     */
    private var countDownTime = Constants.MAX_TIME
    /**
     * Seconds the extra-time timer waits after the main countdown ends before it closes the
     * screen.
     */
    private var extraTime = 120
    /**
     * Set by downloadFile once the copy completes, or by loadCurp. sharePdf and savePDF read it,
     * so one of those two must have run first, or the lateinit access throws.
     */
    private lateinit var mPdfFile: File
    private var countDown: CountDownTimer? = null
    private var extraTimeCount: CountDownTimer? = null
    /**
     * Index of the page that convertPDFtoBitmap renders; 0 is the first page.
     */
    private var PDF_PAGE = 0
    private var endTime: Long = 0
    /**
     * Milliseconds left on the main countdown. onTick updates it, onStop saves it and
     * hideCountDown sets it to 0.
     */
    private var countDownTimeLeft: Long = 0
    /**
     * True when this screen itself goes to MainActivity or closes with an error. onStop then skips
     * saving the timer and registers the receiver again instead.
     */
    private var toMainActivity: Boolean = false
    /**
     * Download URL taken from notification extras; an empty string means there is none.
     */
    private var curpFromPn: String = ""
    private var currentCurp: String = ""
    /**
     * Lets only the first broadcast through. Later broadcasts are handled only while
     * NotificationService.fromBackgroundPN is set.
     */
    private var showPn: Boolean = true
    /**
     * Kept so onBackPressed can cancel it; onFailure checks isCanceled so a cancelled call shows
     * no dialog.
     */
    private var curpCall: Call<ResponseBody>? = null
    /**
     * True from onCreate until the first onStart, so that onStart does not restart a timer saved
     * by an earlier visit.
     */
    private var fromCreate: Boolean = false

    //Activity params
    private var curp: String? = null
    private var personalData: PersonalData? = null
    private var curpPath: String? = null
    private var savedCurp: String? = null
    private var name: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_curp)
        fromCreate = true
        setVersion()

        when {
            intent.extras != null -> {
                // pn == 1 marks an open from a notification. In that case the non-silent URL key
                // is read only when the silent key gave an empty string.
                var pn = intent.extras?.getInt("pn")
                intent.extras?.getBundle(Constants.PN_BUDLE)?.let { bundle ->
                    curpFromPn = bundle.getString(Constants.SILENT_PN_CURP_URL, "")
                    if (pn == 1 && curpFromPn == "") {
                        curpFromPn = bundle.getString(Constants.PN_CURP_URL, "")
                    }
                }
                curp = intent.extras?.getString("curp", null)
                personalData = intent.extras?.getSerializable("personalData") as PersonalData?
                curpPath = intent.extras?.getString("curpPath", null)
                savedCurp = intent.extras?.getString("savedCurp", null)
                name = intent.extras?.getString("name", null)
                // The PDF_URL extra, when given, takes the place of what the bundle gave.
                curpFromPn = intent.extras?.getString(Constants.PDF_URL, curpFromPn) ?: curpFromPn
            }
        }

        // Client headers sent with every getCurp request.
        val headers = HashMap<String, String>()
        headers["X-CLIENT-KEY"] = Constants.CLIENT_KEY
        headers["X-CLIENT-SECRET"] = Constants.CLIENT_SECRET

        // Maximum in milliseconds, matching the millisecond progress that onTick sets.
        barTimer.max = Constants.MAX_TIME * 1000
        val fcm = UserSharedPreferences.getFCMToken(this) ?: ""

        // Branches are checked in order and only the first match runs. For example, with both curp
        // and curpPath extras present, a new query is made and the stored file is not shown.
        when {
            //Search curp by curp code
            curp != null -> {
                curp_tv.text = curp
                user_name_tv.visibility = View.GONE
                // Because of the safe calls, curpCall stays null when DataManager or apiService is
                // null. Nothing is then enqueued and only the timer runs.
                curpCall = DataManager.sharedInstance?.apiService?.getCurp(
                    headers, UserInfo(
                        Constants.QUERY, Variables(curp.toString(), null, "", fcm)
                    )
                )
                showCountDown()
                startTimer()
                curpCall?.enqueue(curpCallback)
            }
            //Search curp by personal data
            personalData != null -> {
                user_name_tv.text = personalData?.let { data ->
                    "${data.firstname.capitalize()} ${data.lastname1.capitalize()}"
                }
                user_name_tv.visibility = View.VISIBLE
                curpCall = DataManager.sharedInstance?.apiService?.getCurp(
                    headers, UserInfo(
                        Constants.QUERY, Variables(null, personalData, "", fcm)
                    )
                )
                startTimer()
                showCountDown()
                curpCall?.enqueue(curpCallback)
            }
            //CURP Downloaded
            curpPath != null -> {
                curp_tv.text = savedCurp
                user_name_tv.text = name?.split(' ')?.joinToString(" ") { it.capitalize() }
                user_name_tv.visibility = View.VISIBLE
                curp_info_layout.visibility = View.VISIBLE
                curpPath?.let { loadCurp(it) }
                hideCountDown()
            }
            //When click on PN
            curpFromPn != "" -> {
                val curpCode = curpFromPn
                    .substringAfter("curp")
                    .replace("/", "")
                    .replace(".pdf", "")
                // Must be set before downloadFile, which builds the file name from curp_tv.
                curp_tv.text = curpCode
                hideCountDown()
                loading_indicator_layout.visibility = View.VISIBLE
                val downloadUrl = URL(curpFromPn)
                downloadFile(downloadUrl)
            }
        }

        // toMainActivity is set so that onStop does not save this screen's timer.
        search_curp.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("SearchAgain", true)
            startActivity(intent)
            toMainActivity = true
            finish()
        }

        save_btn.setOnClickListener {
            savePdf()
        }

        share_btn.setOnClickListener {
            val titleDialog = curp_tv.text.toString()
            showShareDialog(titleDialog)
        }
    }

    /**
     * Receives the location picked in savePdf's document dialog; cancelled results and other
     * request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == WRITE_REQUEST_CODE) {
                savePDF(data?.data)
            }
        }
    }

    /**
     * The remaining milliseconds and the wall-clock time are saved together, so onStart can
     * subtract the time spent away.
     */
    override fun onStop() {
        super.onStop()
        if (!toMainActivity) {
            UserSharedPreferences.setFromPause(this, true)
            UserSharedPreferences.saveTimerState(
                this,
                countDownTimeLeft,
                System.currentTimeMillis()
            )
        } else {
            // The receiver is registered again here so a push notification arriving after this
            // screen hands off to MainActivity is still received, until onDestroy releases it.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentFilter("showPn"))
        }
        // The timer is cancelled in every case; onStart starts it again from the saved state when
        // it applies.
        countDown?.cancel()
    }

    override fun onStart() {
        super.onStart()
        // Example: 60000 ms were saved and the screen returns 15000 ms later. That leaves 45000
        // ms, so 45 s; a result of zero or less never restarts the timer.
        val timeLeft: Long = UserSharedPreferences.getTimeLeft(this)
        val timeLeftMilliseconds =
            (timeLeft - (System.currentTimeMillis() - UserSharedPreferences.getPreviousTime(this))).toInt()
        val timeLeftToSeconds = timeLeftMilliseconds / 1000
        if (timeLeftToSeconds > 0) {
            // The timer is restored only if the last stop came from this screen and this is not
            // the first onStart after onCreate.
            if (UserSharedPreferences.getFromPause(this) && !fromCreate) {
                countDownTime = timeLeftToSeconds
                countDownTimeLeft = timeLeft
                startTimer()
                UserSharedPreferences.setFromPause(this, false)
            } else {
                UserSharedPreferences.setFromPause(this, false)
                fromCreate = false
            }
        } else {
            UserSharedPreferences.setFromPause(this, false)
            fromCreate = false
        }
    }

    private fun startTimer() {
        countDown?.cancel()
        // With a 1 ms interval, onTick fires as often as the main looper allows, and each tick
        // posts its UI update to the main thread.
        countDown = object : CountDownTimer(countDownTime * 1000L, 1) {
            override fun onTick(millisUntilFinished: Long) {
                Handler(Looper.getMainLooper()).post {
                    countDownTimeLeft = millisUntilFinished
                    // Progress grows from 0 toward the maximum as time runs out. A restored,
                    // shorter countdown therefore starts with the bar partly filled: with 45000 ms
                    // left the progress is MAX_TIME*1000 minus 45000.
                    barTimer.progress = (Constants.MAX_TIME * 1000) - millisUntilFinished.toInt()
                    // Example: 90500 ms left gives 90 s, shown as "01:30".
                    val minutes: String = String.format("%02d", (millisUntilFinished.toInt() / 1000) / 60)
                    val seconds: String = String.format("%02d", (millisUntilFinished.toInt() / 1000) % 60)
                    count_down_tv.text = "${minutes}:${seconds}"
                }
            }

            // The main countdown ran out with no result, so the labels switch to "downloading" and
            // the extra-time wait begins.
            override fun onFinish() {
                barTimer.visibility = View.GONE
                count_down_tv.visibility = View.GONE
                search_label.visibility = View.GONE
                downloading_label.visibility = View.VISIBLE
                startExtraTime()
            }
        }.start()
    }

    /**
     * extraTimeCount is cancelled by a notification, a shown CURP or the screen's end; else it
     * closes the screen.
     */
    private fun startExtraTime() {
        // onTick does nothing; only onFinish matters. onFinish sets MainActivity's error fields
        // and closes the screen.
        extraTimeCount = object : CountDownTimer(extraTime * 1000L, 1) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                MainActivity.errorMsn = true
                MainActivity.errorTitle = getString(R.string.unknow_error_msn)
                toMainActivity = true
                finish()
            }
        }.start()
    }

    /**
     * The read-permission flag lets the chosen app open the content URI; the URI can be null if
     * getUriForFile failed.
     */
    private fun sharePdf() {
        val intent = Intent(Intent.ACTION_SEND)
        val uri = getUriForFile(mPdfFile)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "application/pdf"
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, getString(R.string.share_header)))
    }

    /**
     * Only opens the system picker. The copy happens in savePDF once onActivityResult returns the
     * chosen URI.
     */
    private fun savePdf() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/pdf"
            putExtra(Intent.EXTRA_TITLE, "CURP.pdf")
        }
        startActivityForResult(intent, WRITE_REQUEST_CODE)
    }

    /**
     * Copies mPdfFile to the chosen URI in 1024-byte chunks. A null URI does nothing, and an
     * IOException is printed with no toast shown.
     */
    private fun savePDF(uri: Uri?) {
        if (uri != null) {
            try {
                val iStream: InputStream = FileInputStream(mPdfFile)
                val oStream: OutputStream? = contentResolver.openOutputStream(uri)
                val buffer = ByteArray(1024)
                var byteRead: Int
                // use closes both streams even when an exception is thrown. If openOutputStream
                // returned null, the bytes are read but nothing is written.
                iStream.use { oStream.use {
                    while (iStream.read(buffer).also { byteRead = it } > 0) {
                        oStream?.write(buffer, 0, byteRead)
                    }
                } }
                Toast.makeText(this, getString(R.string.pdf_saved), Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * On API 24 and later this returns a content URI from FileProvider, whose authority must match
     * the provider declared for the app. Older versions get a file URI. Any exception leaves the
     * result null.
     */
    private fun getUriForFile(file: File): Uri? {
        var uri: Uri? = null
        try {
            uri = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                    FileProvider.getUriForFile(
                        this,
                        "com.dorsanex.tramites_mx.fileprovider",
                        file
                    )
                }
                else -> {
                    Uri.fromFile(file)
                }
            }
        } catch (e: java.lang.Exception) {
            Log.d("", "")
        }
        return uri
    }

    /**
     * Expects the JSON shape data.processCURP.downloadUrl. If the text "errors" appears anywhere
     * in the serialized JSON, or downloadUrl is JSON null, it returns null.
     */
    private fun getUrlFromJson(json: String): URL? {
        var urlString = ""
        val jsonStr = Gson().fromJson(json, JsonObject::class.java).toString()
        if (!jsonStr.contains("errors")) {
            val urlJson =
                Gson().fromJson(json, JsonObject::class.java).get("data")
                    .asJsonObject.get("processCURP").asJsonObject.get("downloadUrl")
            if (!urlJson.isJsonNull) {
                urlString = urlJson.asString
            }
        }
        // An empty string means no URL was found.
        return when (urlString) {
            "" -> null
            else -> URL(urlString)
        }
    }

    private val curpCallback = object : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            // A call cancelled by onBackPressed skips the dialog, but the loading layout is still
            // hidden.
            if (!call.isCanceled) {
                showAlertDialog("Oops", "Error desconocido, intente mas tarde")
            }
            loading_indicator_layout.visibility = View.GONE
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            // errorBody is non-null for non-success HTTP responses. The alert's OK button then
            // closes the screen.
            if (response.errorBody() != null) {
                showAlertDialog("Oops", "Algo salio mal, por favor intente de nuevo ")
                loading_indicator_layout.visibility = View.GONE
            } else {
                response.body()?.also {
                    // The body can be read with string() only once. When no URL comes back,
                    // nothing more happens here and the timer and broadcast path stay in charge.
                    getUrlFromJson(it.string())?.let { downloadUrl ->
                        val curpCode = downloadUrl.toString()
                            .substringAfter("curp")
                            .replace("/", "")
                            .replace(".pdf", "")
                        curp_tv.text = curpCode
                        // removePreviousCurp runs before downloadFile, so the stored file and the
                        // "curp" preferences are cleared before the new download writes its own
                        // values.
                        Handler(Looper.getMainLooper()).post {
                            removePreviousCurp()
                            downloadFile(downloadUrl)
                        }
                    }
                }
            }
            response.body()?.close()
        }
    }

    /**
     * The file name is the uppercased curp_tv text plus ".pdf", and an existing file with that
     * name is overwritten. The network copy runs on a new thread and all view changes go through
     * runOnUiThread.
     */
    private fun downloadFile(url: URL) {
        val fileName = "${curp_tv.text.toString().toUpperCase()}.pdf"
        val filesDir = getExternalFilesDir(null)
        val filePath = File(filesDir, fileName)
        Thread {
            try {
                url.openStream().use { input ->
                    FileOutputStream(filePath).use { fos ->
                        input.copyTo(fos)
                        mPdfFile = filePath
                    }
                }
            } catch (e: IOException) {
                // On failure the layout changes and preference writes below are skipped; the
                // dialog's OK button closes the screen.
                runOnUiThread { showAlertDialog("Oops", "Error desconocido, intente mas tarde") }
                return@Thread
            }
            runOnUiThread {
                processing_layout.visibility = View.GONE
                version_app.visibility = View.GONE
                // The PDF is rendered on the main thread after the file is fully written.
                curp_preview.setImageBitmap(convertPDFtoBitmap(filePath))
                curp_info_layout.visibility = View.VISIBLE
                loading_indicator_layout.visibility = View.GONE
                //save local route
                val sharedPreferences = getSharedPreferences("curp", MODE_PRIVATE)
                // The full path and the file name without ".pdf" are stored under "curpPath" and
                // "savedCurp", the same names onCreate reads for the downloaded-file branch.
                sharedPreferences.edit().putString("curpPath", "$filesDir/$fileName").apply()
                sharedPreferences.edit().putString("savedCurp", fileName.replace(".pdf", "")).apply()
                // A name is stored only when the search used personal data.
                personalData?.let { sharedPreferences.edit().putString("name", it.firstname + " " + it.lastname1).apply() }
                hideCountDown()
            }
        }.start()
    }

    //Load already downloaded curp
    private fun loadCurp(path: String) {
        // Sets mPdfFile so that save and share work for a file loaded from disk.
        mPdfFile = File(path)
        curp_preview.setImageBitmap(convertPDFtoBitmap(mPdfFile))
    }

    /**
     * Renders page PDF_PAGE at its own point size into an ARGB_8888 bitmap. On IOException it sets
     * MainActivity's error fields, finishes, and returns a 1x1 bitmap so the caller still gets a
     * value.
     */
    private fun convertPDFtoBitmap(filePath: File): Bitmap {
        try {
            val descriptor: ParcelFileDescriptor =
                ParcelFileDescriptor.open(filePath, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = PdfRenderer(descriptor)
            val currentPage: PdfRenderer.Page = renderer.openPage(PDF_PAGE)
            val bitmap = Bitmap.createBitmap(currentPage.width, currentPage.height, Bitmap.Config.ARGB_8888)
            // A new ARGB bitmap is transparent, so it is filled with white first; areas the page
            // does not paint then show white.
            bitmap.eraseColor(Color.WHITE)
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            currentPage.close()
            // Closing the renderer closes the descriptor too.
            renderer.close()
            return bitmap
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d("Error", e.toString())

            MainActivity.errorMsn = true
            MainActivity.errorTitle = getString(R.string.unknow_error_msn)
            finish()
        }

        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    private fun showAlertDialog(title: String, msn: String) {
        // The dialog is not cancelable, and its OK button both dismisses it and finishes the
        // activity, so every alert from this helper ends the screen.
        val mDialogDone: AbstractDialog = MaterialDialog.Builder(this)
            .setTitle(title)
            .setMessage(msn)
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.ok),
                R.drawable.ic_done_white_24
            ) { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
                finish()
            }.build()
        // Skips showing the dialog once the activity is destroyed, for example when the download
        // thread fails after the screen has closed.
        if (!this.isDestroyed)
            mDialogDone.show()
    }

    private fun showShareDialog(title: String?) {
        val shareSelect =
            arrayOf<CharSequence>(
                getString(R.string.copy_curp),
                getString(R.string.share_msn)
            )

        val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setNegativeButton(getString(R.string.cancel))
            { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)

        // which is the index into shareSelect: 0 copies the code shown in the dialog title and 1
        // shares the PDF.
        builder.setItems(shareSelect) { dialog, which ->
            when (which) {
                0 -> {
                    title?.let {
                        Utils.copyCurpToClipboard(this, title)
                        val msn = getString(R.string.copy_curp_msn)
                        showBottomAlertDialog(msn)
                    }
                }
                1 -> {
                    sharePdf()
                }
                2 -> {
                    dialog.dismiss()
                }
            }
        }
        builder.show()
    }

    /**
     * Shows the copy banner and hides it again 3000 ms later on the main looper.
     */
    private fun showBottomAlertDialog(message: String) {
        copy_alert_layout.visibility = View.VISIBLE
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            copy_alert_layout.visibility = View.GONE
        }, 3000)
    }

    /**
     * Acts only when the screen was opened with a curpPath and that file exists. It then clears
     * every key in the "curp" preferences and deletes the file.
     */
    private fun removePreviousCurp() {
        curpPath?.let {
            val file = File(it)
            if (file.exists()) {
                val sharedPreferences = getSharedPreferences("curp", MODE_PRIVATE)
                sharedPreferences.edit().clear().apply()
                file.delete()
            }
        }
    }

    /**
     * Receives the "showPn" broadcasts registered in onResume and, after a hand-off, in onStop.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val bundle: Bundle? = intent?.getBundleExtra(Constants.PN_BUDLE)
            if (showPn || NotificationService.fromBackgroundPN) {
                showPn(bundle)
                showPn = false
            }
        }
    }

    /**
     * Reads the status from the normal message key, or from the silent key if the first is
     * missing. Both timers are cancelled first, so no timeout can fire. A status other than
     * SUCCESS, NOT_FOUND, INCORRECT_DATA or ERROR only stops the timers.
     */
    private fun showPn(bundle: Bundle?) {
        val pn = bundle?.getString(Constants.PN_MESSAGE) ?: bundle?.getString(Constants.PN_MESSAGE_SILENT)
        countDownTime = Constants.MAX_TIME
        extraTimeCount?.cancel()
        countDown?.cancel()
                when (pn) {
                    "SUCCESS" -> {
                        val url = getUrlCurp(bundle)
                        if (url != "") {
                            currentCurp = url.split("/").last().replace(".pdf", "")
                            curp_tv.text = currentCurp
                            pn_alert_dialog_layout.visibility = View.VISIBLE
                            barTimer.visibility = View.GONE
                            count_down_tv.visibility = View.GONE
                            // A search by code has no name to go with the new CURP, so any stored
                            // name is removed.
                            if (curp != null && personalData == null) {
                                val sharedPreferences = getSharedPreferences("curp", MODE_PRIVATE)
                                sharedPreferences.edit().remove("name").apply()
                            }
                        }
                        val handler = Handler(Looper.getMainLooper())
                        // The success banner is hidden after Constants.PN_DELAY milliseconds.
                        handler.postDelayed(
                            { pn_alert_dialog_layout.visibility = View.GONE }, Constants.PN_DELAY
                        )
                        info_label.visibility = View.VISIBLE
                        icon_info.visibility = View.VISIBLE
                        search_icon.visibility = View.GONE
                        search_label.visibility = View.GONE
                        downloading_label.visibility = View.VISIBLE
                        info_label.visibility = View.GONE
                        icon_info.visibility = View.GONE
                        if (url != "") {
                            // Unlike curpCallback, this path does not call removePreviousCurp
                            // before downloading.
                            downloadFile(URL(url))
                        }
                    }
                    "NOT_FOUND", "INCORRECT_DATA" -> {
                        val title: String
                        val message: String
                        // Both errors use the same message text and differ only in the title.
                        if (pn == "NOT_FOUND") {
                            title = getString(R.string.data_not_found_title)
                            message = getString(R.string.data_not_found_msn)
                        } else {
                            title = getString(R.string.wrong_data_title)
                            message = getString(R.string.data_not_found_msn)
                        }
                        showErrorMessage(title, message)
                        MainActivity.errorResource = R.drawable.ic_round_no_accounts_24
                    }

                    "ERROR" -> {
                        showErrorMessage(
                            getString(R.string.unknow_error_title),
                            getString(R.string.unknow_error_msn)
                        )
                        MainActivity.errorResource = R.drawable.ic_baseline_cloud_off_24
                    }
                }

    }

    /**
     * Tries the URL key first, then the silent URL key; returns an empty string when neither has a
     * value.
     */
    private fun getUrlCurp(bundle: Bundle?): String {
        var url = bundle?.getString(Constants.PN_CURP_URL) ?: ""
        if (url == "") {
            url = bundle?.getString(Constants.PN_CURP_URL_SILENT) ?: ""
        }
        return url
    }

    override fun onResume() {
        super.onResume()
        // Unregistering first means a registration left by onStop or an earlier onResume does not
        // become a duplicate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentFilter("showPn"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        // Cancels the extra-time timer so it cannot finish the screen or set MainActivity's error
        // fields after the activity is gone.
        extraTimeCount?.cancel()
    }

    /**
     * Goes to MainActivity with SearchAgain set. Cancelling curpCall makes onFailure see
     * isCanceled and skip its dialog.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("SearchAgain", true)
        startActivity(intent)
        curpCall?.cancel()
        finish()
    }

    /**
     * Stores the error in MainActivity's fields, then closes the screen; setting toMainActivity
     * keeps onStop from saving the timer.
     */
    private fun showErrorMessage(title: String, msn: String) {
        MainActivity.errorMsn = true
        MainActivity.errorTitle = title
        MainActivity.errorMessage = msn
        toMainActivity = true
        finish()
    }

    /**
     * Setting countDownTimeLeft to 0 means a later onStop saves 0, so onStart will not restart the
     * countdown.
     */
    private fun hideCountDown() {
        countDown?.cancel()
        extraTimeCount?.cancel()
        countDownTimeLeft = 0
        barTimer.visibility = View.GONE
        count_down_tv.visibility = View.GONE
        labels_layout.visibility = View.GONE
        search_curp.visibility = View.VISIBLE
    }

    /**
     * Shows the waiting views; downloadFile hides processing_layout and version_app once the
     * preview is ready.
     */
    private fun showCountDown() {
        search_curp.visibility = View.GONE
        barTimer.visibility = View.VISIBLE
        count_down_tv.visibility = View.VISIBLE
        labels_layout.visibility = View.VISIBLE
        processing_layout.visibility = View.VISIBLE
        version_app.visibility = View.VISIBLE
    }

    private fun setVersion() {
        // "D" marks a debuggable build; any other build shows "P".
        val build = if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) "D" else "P"
        version_app.text = "V 1.0.1.14 $build"
    }
}
