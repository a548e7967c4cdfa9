/*
 * Sets up the task widgets and handles checkbox taps. onUpdate builds each widget with
 * TareasServicio as its row source and one shared broadcast back to this class. onReceive
 * refetches the data, posts the tapped task with hecho set to true, and then refreshes every
 * widget.
 */
package app.solsaria.agenda

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import org.json.JSONObject

class TareasWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, am: AppWidgetManager, ids: IntArray) {
        // FLAG_MUTABLE lets each row's fill-in intent merge its own extras, such as "tarea", into
        // this shared template.
        val pi = PendingIntent.getBroadcast(ctx, 0,
            Intent(ctx, TareasWidget::class.java).setAction(Widgets.MARCAR),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        ids.forEach { Widgets.armar(ctx, am, it, "Mis tareas", "tareas", TareasServicio::class.java, pi) }
    }

    /** Tap en el checkbox: marca la tarea como hecha en el servidor y refresca. */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        if (intent.action != Widgets.MARCAR) return
        val idTarea = intent.getStringExtra("tarea") ?: return
        // goAsync keeps the broadcast alive while the requests run on a separate thread. The
        // finally block calls finish even if a request throws.
        val pendiente = goAsync()
        Thread {
            try {
                val d = Widgets.pedir(ctx, "GET", "/api/datos")
                val t = d?.optJSONArray("tareas")
                    ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                    ?.firstOrNull { it.optString("id") == idTarea }
                // A task that is missing or already done is not posted, but the widgets still
                // refresh.
                if (t != null && !t.optBoolean("hecho")) {
                    val nueva = JSONObject(t.toString()).put("hecho", true)
                    // The copy drops id and the underscore fields before it is sent. The _v value
                    // that was read goes separately as base.
                    listOf("id", "_v", "_act", "_por", "_pendiente", "_borrado").forEach { nueva.remove(it) }
                    Widgets.pedir(ctx, "POST", "/api/guardar",
                        JSONObject().put("col", "tareas").put("id", idTarea)
                            .put("base", t.optLong("_v")).put("datos", nueva))
                }
                Widgets.actualizarTodos(ctx)
            } finally { pendiente.finish() }
        }.start()
    }
}
