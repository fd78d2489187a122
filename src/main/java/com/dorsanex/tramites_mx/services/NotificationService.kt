/*
 * Handles incoming Firebase Cloud Messaging messages and token refreshes. Each received message's
 * data map is stored in dataMap, then the UserSharedPreferences pause flag picks a route: when
 * false, sendNotification posts a system notification that opens CurpActivity and also broadcasts
 * "showPn" locally; when true, the payload goes into the companion's dataPn and fromBackgroundPN
 * and only the "showPn" broadcast is sent. Both routes put the Constants.CURP_URL data value under
 * PDF_URL, the notification body under PN_MESSAGE and the message extras under PN_BUDLE. Refreshed
 * tokens are saved through UserSharedPreferences.
 */
package com.dorsanex.tramites_mx.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dorsanex.tramites_mx.Activities.CurpActivity
import com.dorsanex.tramites_mx.Constants
import com.dorsanex.tramites_mx.R
import com.dorsanex.tramites_mx.utils.UserSharedPreferences
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NotificationService: FirebaseMessagingService() {

    /**
     * Assigned at the start of every onMessageReceived call, so sendNotification reads it only
     * after that assignment has happened.
     */
    private lateinit var dataMap: Map<String, String>

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        dataMap = message.data
        Log.e("fcm", "received notification: ${message.notification?.title} - ${message.notification?.body}")
        // When the pause flag is true, no system notification is posted; the payload is kept in
        // the companion object and only the local broadcast goes out.
        if (!UserSharedPreferences.getFromPause(this)) {
            sendNotification(message.notification?.title, message.notification?.body, message.toIntent().extras )
        } else {
            dataPn = message.data
            fromBackgroundPN = true
            val intent = Intent("showPn")
            // Gives a null extra when the data payload has no CURP_URL key.
            intent.putExtra(Constants.PDF_URL, dataMap[Constants.CURP_URL])
            intent.putExtra(Constants.PN_MESSAGE, message.notification?.body)
            intent.putExtra(Constants.PN_BUDLE, message.toIntent().extras)
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        }
    }

    private fun sendNotification(title: String?, messageBody: String?, data: Bundle?) {
        val intent = Intent(this, CurpActivity::class.java)
        intent.putExtra("pn", 1)
        val broadcastIntent = Intent("showPn")
        intent.putExtra(Constants.PDF_URL, dataMap[Constants.CURP_URL])
        intent.putExtra(Constants.PN_MESSAGE, messageBody)
        intent.putExtra(Constants.PN_BUDLE, data)

        // If CurpActivity is already in the task, the activities above it are cleared and that
        // instance receives the intent rather than a new one being stacked.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification's extras replace the
        // previous ones, and FLAG_ONE_SHOT lets it fire once.
        val pendingIntent=PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder=NotificationCompat.Builder(this)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(notificationSound)
            .setContentIntent(pendingIntent)
        val notificationManager=getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = getString(R.string.default_notification_channel_id)
        // Notification channels exist only from API 26; on older versions the builder is used
        // without a channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, " ", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
            notificationBuilder.setChannelId(channelId)
        }
        // With the fixed id 0, each new notification replaces the one posted before it.
        notificationManager.notify(0, notificationBuilder.build())

        // The same three extras as the activity intent go into the local broadcast, so any
        // receiver registered for "showPn" gets the payload even when the notification is not
        // tapped.
        broadcastIntent.putExtra(Constants.PDF_URL, dataMap[Constants.CURP_URL])
        broadcastIntent.putExtra(Constants.PN_MESSAGE, messageBody)
        broadcastIntent.putExtra(Constants.PN_BUDLE, data)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }


    override fun onNewToken(token: String) {
        Log.d("Firebase Token", "Refreshed Token: $token")
        UserSharedPreferences.saveFCMToken(this, token)
    }

    companion object {
        /**
         * Set only in the paused branch of onMessageReceived and never reset in this class; as
         * companion fields they outlive the service instance.
         */
        var fromBackgroundPN = false
        var dataPn: Map<String, String>? = null
    }
}
