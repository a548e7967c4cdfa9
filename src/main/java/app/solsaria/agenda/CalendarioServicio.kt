package app.solsaria.agenda

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/** Lista del widget de calendario: una fila por tira del plano que CalendarioWidget dejó armado. */
class CalendarioServicio : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = object : RemoteViewsFactory {
        private val wid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        private var plano: Plano? = null
        private var tiras: List<Rect> = emptyList()

        override fun onCreate() {}
        override fun onDataSetChanged() {
            val p = CalendarioWidget.vista(applicationContext, wid).plano
            plano = p
            // Girado a -90 las tiras se leen desde el final (así lo espera la posición de la lista).
            tiras = if (p.giro == -90) p.tiras.reversed() else p.tiras
        }
        override fun onDestroy() {}
        override fun getCount() = tiras.size
        override fun getViewAt(i: Int): RemoteViews {
            val rv = RemoteViews(packageName, R.layout.widget_cal_tira)
            val p = plano
            val r = tiras.getOrNull(i)
            if (p != null && r != null) rv.setImageViewBitmap(R.id.tira, CalendarioWidget.recortar(p.dibujo, r, p.giro))
            rv.setOnClickFillInIntent(R.id.tira, Intent())
            return rv
        }
        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount() = 1
        override fun getItemId(i: Int) = i.toLong()
        override fun hasStableIds() = false
    }
}
