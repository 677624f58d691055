/*
 * Creates two notification channels and posts a content-free new-message alert that opens
 * MainActivity; channels() should run first, since the alert posts to CH_MSG.
 */
package pl.dalralor.szept

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

object Notifications {
    const val CH_MSG = "wiadomosci"
    const val CH_SVC = "nasluch"

    fun channels(c: Context) {
        val m = c.getSystemService(NotificationManager::class.java)!!
        m.createNotificationChannel(
            NotificationChannel(CH_MSG, c.getString(R.string.ch_messages), NotificationManager.IMPORTANCE_HIGH)
        )
        // Minimal importance and no badge keep the listening channel quiet.
        val svc = NotificationChannel(CH_SVC, c.getString(R.string.ch_listen), NotificationManager.IMPORTANCE_MIN)
        svc.setShowBadge(false)
        m.createNotificationChannel(svc)
    }

    /** Sygnał bez treści wiadomości. */
    fun newMessage(c: Context) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent on every call.
        val open = PendingIntent.getActivity(
            c, 0, Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // VISIBILITY_SECRET hides the alert on the lock screen, and its text is fixed, so no
        // message content appears.
        val n: Notification = NotificationCompat.Builder(c, CH_MSG)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(c.getString(R.string.app_name))
            .setContentText(c.getString(R.string.new_message))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .build()
        try {
            // Fixed id 1 makes each alert replace the previous one; a missing notification
            // permission is ignored.
            c.getSystemService(NotificationManager::class.java)!!.notify(1, n)
        } catch (_: SecurityException) {
            // brak zgody na powiadomienia — trudno
        }
    }
}
