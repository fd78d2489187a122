/*
 * Stand-in for Firebase Cloud Messaging, which can't be reached here. It gives the app a token
 * and delivers pushes for that token to the app's NotificationService, created as Android creates
 * a service, on the main thread.
 */
package stubs

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.dorsanex.tramites_mx.services.NotificationService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object PushService {
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    /** Hands the app a new token, as FCM does when the app first starts. */
    fun register(): String {
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        onMain { service().onNewToken(token) }
        return token
    }

    /** Delivers a message with a notification and data to the app that holds the token, if any. */
    fun send(token: String?, data: Map<String, String>, title: String, body: String) {
        if (token == null || token !in tokens) return
        val bundle = Bundle()
        data.forEach { (key, value) -> bundle.putString(key, value) }
        bundle.putString("google.message_id", UUID.randomUUID().toString())
        bundle.putString("gcm.n.e", "1")
        bundle.putString("gcm.n.title", title)
        bundle.putString("gcm.n.body", body)
        onMain { service().onMessageReceived(RemoteMessage(bundle)) }
    }

    private fun service() = Robolectric.buildService(NotificationService::class.java).create().get()

    private fun onMain(work: () -> Unit) {
        Handler(Looper.getMainLooper()).post(work)
    }
}
