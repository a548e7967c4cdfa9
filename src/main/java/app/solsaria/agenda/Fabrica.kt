package app.solsaria.agenda

import android.content.Context
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/**
 * Fábrica de filas del widget: recibe las filas ya convertidas a `Fila`
 * (incluido el check para las tareas).
 */
class Fabrica(private val ctx: Context, private val cargar: (Context) -> List<Fila>) : RemoteViewsService.RemoteViewsFactory {
    private var filas: List<Fila> = emptyList()
    override fun onCreate() {}
    override fun onDataSetChanged() {
        // Nunca fallar: ante cualquier error se muestra una fila de aviso.
        filas = try { cargar(ctx) } catch (e: Throwable) { listOf(Fila("No se pudo leer la agenda.")) }
    }
    override fun onDestroy() {}
    override fun getCount() = filas.size
    override fun getViewAt(i: Int): RemoteViews {
        // A position past the end of the list gives a blank row instead of throwing.
        val f = filas.getOrNull(i) ?: Fila("")
        // A header wins over a task, so a header never shows the check.
        val layout = when {
            f.encabezado -> R.layout.widget_fila_dia
            f.tarea != null -> R.layout.widget_fila_tarea
            else -> R.layout.widget_fila
        }
        val rv = RemoteViews(ctx.packageName, layout)
        rv.setTextViewText(R.id.texto, f.texto)
        if (!f.encabezado) {
            // En las filas normales el detalle se oculta si está vacío.
            rv.setTextViewText(R.id.detalle, f.detalle)
            // A row with an empty detail takes no space.
            rv.setViewVisibility(R.id.detalle, if (f.detalle.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE)
        } else {
            rv.setTextViewText(R.id.detalle, f.detalle)
        }
        if (f.tarea != null) {
            // Only the check carries the task id, so tapping it identifies which task.
            rv.setOnClickFillInIntent(R.id.check, android.content.Intent().putExtra("tarea", f.tarea))
        } else {
            rv.setOnClickFillInIntent(R.id.fila, android.content.Intent())
        }
        return rv
    }
    override fun getLoadingView(): RemoteViews? = null
    /**
     * Must match the three layouts chosen in getViewAt.
     */
    override fun getViewTypeCount() = 3
    override fun getItemId(i: Int) = i.toLong()
    /**
     * Ids are only positions, so they change when the list changes.
     */
    override fun hasStableIds() = false
}
