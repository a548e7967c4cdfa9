package app.solsaria.agenda

import android.content.Context
import android.content.Intent
import java.io.File

/**
 * Arranque de la app, uno por proceso: el núcleo sobre la base, el servidor
 * local (127.0.0.1, solo para este celular) y, cuando se lo pide, el segundo
 * servidor para la computadora por la red, con RedService en primer plano.
 */
object Arranque : ControlRed {
    private var app: Context? = null
    private var nucleo: Nucleo? = null
    private var local: Servidor? = null
    private var red: Servidor? = null
    private var ipRed: String? = null

    /** Crea todo la primera vez; devuelve el servidor local y el token con que se entra. */
    @Synchronized
    fun asegurar(ctx: Context): Pair<Servidor, String> {
        val ahora = ctx.applicationContext
        val ya = local
        if (ya != null && app === ahora) return ya to nucleo!!.tokenLocal
        // Otra aplicación en el mismo proceso (las pruebas): lo anterior se cierra.
        red?.detener(); ya?.detener(); red = null
        val n = Nucleo(Bd(ahora), File(ahora.filesDir, "copias"))
        n.iniciar()
        val s = Servidor(n, RecursosAndroid(ahora.assets), this, false, "127.0.0.1", 0)
        s.iniciar()
        app = ahora; nucleo = n; local = s
        return s to n.tokenLocal
    }

    @Synchronized
    override fun activar(): EstadoRed {
        if (red != null) return estado()
        val ctx = app ?: return estado()
        val ip = Red.ipLocal() ?: return estado()
        val s = Servidor(nucleo!!, RecursosAndroid(ctx.assets), this, true, ip, 0)
        s.iniciar()
        red = s; ipRed = ip
        ctx.startForegroundService(Intent(ctx, RedService::class.java))
        return estado()
    }

    @Synchronized
    override fun desactivar() {
        apagarDesdeServicio()
        app?.let { it.stopService(Intent(it, RedService::class.java)) }
    }

    @Synchronized
    override fun estado(): EstadoRed = red?.let { EstadoRed(true, ipRed, it.puerto) }
        ?: EstadoRed(false, null, null)

    @Synchronized
    fun redActiva(): Boolean = red != null

    /** Cierra el servidor de la red y las sesiones de la computadora; el servicio se va solo. */
    @Synchronized
    fun apagarDesdeServicio() {
        red?.detener()
        red = null
        nucleo?.sesiones?.cerrarTodas()
    }
}
