package app.solsaria.agenda

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.json.JSONObject

/**
 * Núcleo compartido por los widgets: petición HTTP autenticada al servidor
 * local, intent de cada acción y el armado común de la vista (título + lista).
 */
object Widgets {
    /** Acción que marca una tarea hecha directo desde el widget. */
    const val MARCAR = "app.solsaria.agenda.MARCAR_TAREA"
    /**
     * This is the extra key; the tab name goes in its value.
     */
    const val ABRIR = "tab"

    private val DIAS = listOf("lun", "mar", "mié", "jue", "vie", "sáb", "dom")
    private val MESES = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")

    /**
     * Pide una ruta al servidor local autenticado con la sesión de Arranque.
     * Devuelve el JSON o null si falla la petición o la respuesta no es 200.
     */
    fun pedir(ctx: Context, metodo: String, ruta: String, cuerpo: JSONObject? = null): JSONObject? {
        var c: HttpURLConnection? = null
        return try {
            val (servidor, sid) = Arranque.asegurar(ctx)
            c = URL("http://127.0.0.1:${servidor.puerto}$ruta")
                .openConnection() as HttpURLConnection
            // Short connect timeout so a missing local server fails fast.
            c.connectTimeout = 3000
            c.readTimeout = 15000
            c.requestMethod = metodo
            c.setRequestProperty("Cookie", "sid=$sid")
            c.setRequestProperty("X-Agenda", "1")
            if (cuerpo != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Any status other than 200 returns null without reading the body.
            if (c.responseCode != 200) return null
            JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        } catch (_: Throwable) {
            null
        } finally {
            // También con error o sin 200 se suelta el socket.
            c?.disconnect()
        }
    }

    /** Pide a todas las instancias de todos los widgets que recarguen. */
    fun actualizarTodos(ctx: Context) {
        val am = AppWidgetManager.getInstance(ctx)
        val ids = am.getAppWidgetIds(
            ComponentName(ctx, TareasWidget::class.java))
        // Notify only when at least one list widget exists.
        if (ids.isNotEmpty()) am.notifyAppWidgetViewDataChanged(ids, R.id.lista)
        CalendarioWidget.redibujarTodos(ctx)
    }

    /** Intent que abre la app en una pestaña (extra `tab`). */
    fun abrirApp(ctx: Context, tab: String, codigo: Int): PendingIntent =
        PendingIntent.getActivity(
            ctx, codigo,
            Intent(ctx, MainActivity::class.java)
                .putExtra(ABRIR, tab)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Arma el layout común (título + lista) de un widget. */
    fun armar(
        ctx: Context,
        am: AppWidgetManager,
        i: Int,
        titulo: String,
        tab: String,
        servicio: Class<*>,
        plantilla: PendingIntent?,
    ) {
        val vista = RemoteViews(ctx.packageName, R.layout.widget_lista)
        vista.setTextViewText(R.id.titulo, titulo)
        vista.setOnClickPendingIntent(R.id.titulo, abrirApp(ctx, tab, i))
        val svc = Intent(ctx, servicio).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, i)
        svc.data = Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)) // distingue intents de distintos widgets
        vista.setRemoteAdapter(R.id.lista, svc)
        vista.setEmptyView(R.id.lista, R.id.vacio)
        // The offset keeps the empty view's request code apart from the title's, so the two
        // PendingIntents stay distinct.
        vista.setOnClickPendingIntent(R.id.vacio, abrirApp(ctx, tab, i + 1000))
        if (plantilla != null) vista.setPendingIntentTemplate(R.id.lista, plantilla)
        am.updateAppWidget(i, vista)
        // Forces the list adapter to reload even when the rebuilt RemoteViews are unchanged.
        am.notifyAppWidgetViewDataChanged(i, R.id.lista)
    }

    /** "lun 5 ago" en castellano (formato corto). */
    fun corta(d: LocalDate): String =
        "${DIAS[d.dayOfWeek.value - 1]} ${d.dayOfMonth} ${MESES[d.monthValue - 1]}"
}
