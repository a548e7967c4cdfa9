/*
 * Runs as a foreground service while network access is on. Each start builds a low-importance
 * channel and an ongoing notification with the current IP, an Apagar action that restarts this
 * same service with ACCION_APAGAR, and a tap that opens MainActivity. On the first start it
 * acquires a CPU wake lock and a Wi-Fi lock. Destruction releases both locks and, if Arranque
 * still reports the network as active, notifies Arranque through apagarDesdeServicio.
 */
package app.solsaria.agenda

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager

// Mantiene activo el acceso por red en primer plano. La notificación muestra la IP y un botón
// para apagar el acceso; el servicio retiene la CPU y el Wi-Fi mientras corre.
class RedService : Service() {

    /**
     * Held only between the first start and onDestroy; null means nothing is held.
     */
    private var cpu: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's own button arrives here, so the shutdown is delegated to Arranque
        // before the service stops.
        if (intent?.action == ACCION_APAGAR) {
            Arranque.apagarDesdeServicio()
            stopSelf()
            return START_NOT_STICKY
        }
        crearCanal()
        // FLAG_UPDATE_CURRENT lets repeated starts reuse the same pending intent, and request
        // codes 0 and 1 keep the two intents distinct.
        val apagar = PendingIntent.getService(
            this, 0,
            Intent(this, RedService::class.java).setAction(ACCION_APAGAR),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val abrir = PendingIntent.getActivity(
            this, 1, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val ip = Red.ipLocal()
        val noti = Notification.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle("Agenda compartida con la computadora")
            .setContentText(if (ip != null) "Dirección en la red: $ip" else "Acceso por red activo")
            .setContentIntent(abrir)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Apagar", apagar).build())
            .build()

        // The notification is rebuilt on every start, so the shown IP reflects the network at that
        // moment.
        startForeground(ID, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // The null check prevents a second lock on repeated starts; without reference counting, a
        // single release frees it.
        if (cpu == null) {
            cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "agenda:red")
                .apply { setReferenceCounted(false); acquire() }
        }
        // Candado de Wi-Fi de alto rendimiento mientras el acceso por red está activo.
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (wifi == null) {
            wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "agenda:wifi")
                .apply { setReferenceCounted(false); acquire() }
        }
        // The system will not recreate the service after it is killed, so access only resumes
        // through an explicit start.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        runCatching { cpu?.release() }
        runCatching { wifi?.release() }
        cpu = null
        wifi = null
        // This covers stops that do not come from the Apagar button, so the shared state does not
        // stay active after the service has stopped.
        if (Arranque.redActiva()) Arranque.apagarDesdeServicio()
        super.onDestroy()
    }

    private fun crearCanal() {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating the channel only when it is missing makes repeated starts harmless.
        if (nm.getNotificationChannel(CANAL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CANAL, "Acceso desde la computadora", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    companion object {
        const val CANAL = "red"
        const val ID = 17
        const val ACCION_APAGAR = "app.solsaria.agenda.APAGAR"
    }
}
