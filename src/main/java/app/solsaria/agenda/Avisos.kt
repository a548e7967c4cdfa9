/*
 * Posts one agenda notice that opens MainActivity when tapped, creating its notification channel
 * on the first call if it doesn't exist yet.
 */
package app.solsaria.agenda

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Avisos de la agenda (por ejemplo, cambios hechos desde la computadora), en un canal propio. */
object Avisos {
    const val CANAL = "avisos"
    const val ID = 18

    fun mostrar(ctx: Context, texto: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The channel is created only when missing, so later calls reuse it; it has to exist
        // before notify posts to it.
        if (nm.getNotificationChannel(CANAL) == null)
            nm.createNotificationChannel(NotificationChannel(CANAL, "Cambios en la agenda", NotificationManager.IMPORTANCE_DEFAULT))
        val abrir = PendingIntent.getActivity(ctx, 2, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // With a fixed ID each new notice replaces the previous one instead of piling up, and
        // auto-cancel removes it once tapped.
        nm.notify(ID, Notification.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(texto)
            .setContentIntent(abrir)
            .setAutoCancel(true)
            .build())
    }
}
