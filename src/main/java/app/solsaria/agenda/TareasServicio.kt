/*
 * Builds the rows of the task widget. It fetches /api/datos and keeps tasks that are not done and
 * are dated today or earlier. It sorts them by date and then time, and turns each into a Fila
 * carrying the task id that TareasWidget reads on a tap.
 */
package app.solsaria.agenda

import android.content.Context
import android.content.Intent
import android.widget.RemoteViewsService
import java.time.LocalDate

class TareasServicio : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        Fabrica(applicationContext) { ctx ->
            val d = Widgets.pedir(ctx, "GET", "/api/datos")
                ?: return@Fabrica listOf(Fila("Abrí Nidus para ver tus tareas."))
            // Maps each solsaria entry's id to its nombre, so a task's cabana id can be shown by
            // name.
            val nombre = buildMap {
                d.optJSONArray("solsaria")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { put(it.optString("id"), it.optString("nombre")) } }
            }
            // ISO date strings compare lexically in date order. A task without hora sorts as "99",
            // after times like "08:30" on the same day.
            val hoy = LocalDate.now().toString()
            (d.optJSONArray("tareas")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList())
                .filter { !it.optBoolean("hecho") && it.optString("fecha") <= hoy }
                .sortedBy { it.optString("fecha") + it.optString("hora").ifEmpty { "99" } }
                .let { ts ->
                    if (ts.isEmpty()) listOf(Fila("Nada pendiente para hoy."))
                    else ts.map { t ->
                        val quedo = if (t.optString("fecha") < hoy) "Atrasada" else t.optString("hora").ifEmpty { "Hoy" }
                        // The subtitle joins its non-empty parts with " · ". An unknown cabana
                        // leaves only the status, for example "Atrasada".
                        Fila(t.optString("titulo"),
                             listOf(nombre[t.optString("cabana")] ?: "", quedo).filter { it.isNotEmpty() }.joinToString(" · "),
                             tarea = t.optString("id"))
                    }
                }
        }
}
