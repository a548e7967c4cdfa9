/*
 * Draws a home-screen calendar widget for each widget id, in week or month mode. Data comes from
 * Widgets.pedir, CalendarioGrafico turns it into a Plano, and the result goes to the launcher as
 * RemoteViews. Mode, rotation and page buttons send broadcasts back to this provider. onReceive
 * stores each change in per-id preference keys and then calls redibujar, which rebuilds the listed
 * ids on a background thread. construir caches every Vista it makes in VISTAS, so vista can return
 * it without rebuilding. recortar copies one rectangle of a Dibujo into a Bitmap, rotated to match
 * the plan.
 */
package app.solsaria.agenda

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap

/** Widget de calendario con vista semanal o mensual. Las vistas construidas quedan en memoria
 *  para que el servicio de la lista las use sin volver a construirlas. */
class CalendarioWidget : AppWidgetProvider() {

    /**
     * Every system update request goes straight to redibujar, which returns at once and does the
     * drawing on its own thread.
     */
    override fun onUpdate(ctx: Context, am: AppWidgetManager, ids: IntArray) {
        redibujar(ctx, ids)
    }

    /**
     * A resize changes the size options that construir reads, so only the affected widget is
     * redrawn.
     */
    override fun onAppWidgetOptionsChanged(
        ctx: Context,
        am: AppWidgetManager,
        wid: Int,
        nuevas: Bundle,
    ) = redibujar(ctx, intArrayOf(wid))

    /**
     * For each deleted id, the three per-id preference keys and the cached Vista are removed. All
     * removals go through one editor and are written once, by apply, after the loop.
     */
    override fun onDeleted(ctx: Context, ids: IntArray) {
        val p = prefs(ctx).edit()
        for (wid in ids) {
            p.remove("modo$wid").remove("giro$wid").remove("pag$wid")
            VISTAS.remove(wid)
        }
        p.apply()
    }

    /**
     * super runs first so that the standard update, delete and options broadcasts still reach the
     * methods above. An intent without a valid widget id, or with an unknown action, returns
     * without redrawing.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        val wid = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (wid == AppWidgetManager.INVALID_APPWIDGET_ID) return
        val p = prefs(ctx)
        when (intent.action) {
            // A missing modo extra falls back to week, and the page is reset to 0 whenever the
            // mode is set.
            MODO -> p.edit().putString("modo$wid", intent.getStringExtra("modo") ?: "semana")
                .putInt("pag$wid", 0).apply()
            // The rotation flag defaults to true, so the first toggle stores false.
            GIRO -> p.edit().putBoolean("giro$wid", !p.getBoolean("giro$wid", true)).apply()
            // The page moves by delta, which defaults to 1, and is stored with no bounds.
            // construir later wraps it against the real page count.
            PAGINA -> p.edit()
                .putInt("pag$wid", p.getInt("pag$wid", 0) + intent.getIntExtra("delta", 1)).apply()
            else -> return
        }
        // Only the widget that sent the action is redrawn.
        redibujar(ctx, intArrayOf(wid))
    }

    companion object {
        /**
         * Action strings matched in onReceive and placed on the button PendingIntents in
         * dibujarUno.
         */
        const val MODO = "app.solsaria.agenda.CAL_MODO"
        const val GIRO = "app.solsaria.agenda.CAL_GIRO"
        const val PAGINA = "app.solsaria.agenda.CAL_PAGINA"

        /**
         * Dp amounts subtracted from the reported size in construir. The frame comes off both
         * axes, the button bar comes off the height, and the page bar comes off the height only
         * when there is more than one page.
         */
        private const val MARCO_DP = 12
        private const val BARRA_DP = 40
        private const val PAGINAS_DP = 36

        /** El plano construido y cuántas tiras se ven a la vez. */
        class Vista(val plano: Plano, val visibles: Int)

        /**
         * Result of leer: either an aviso message to show instead of the calendar, or the parsed
         * units and bookings.
         */
        private class Lectura(
            val aviso: String? = null,
            val unidades: List<UnidadCal> = emptyList(),
            val reservas: List<ReservaCal> = emptyList(),
        )

        /**
         * Last Vista per widget id. It is written from the threads that redibujar starts and read
         * through vista, hence a concurrent map.
         */
        private val VISTAS = ConcurrentHashMap<Int, Vista>()

        /**
         * Uses the application context so the thread keeps no reference to the caller's context.
         * All the ids in one call are drawn in sequence on a single new thread.
         */
        fun redibujar(ctx: Context, ids: IntArray) {
            if (ids.isEmpty()) return
            val app = ctx.applicationContext
            Thread {
                // An exception from one widget is logged and skipped, so later ids in the same
                // call are still redrawn.
                for (id in ids) runCatching { dibujarUno(app, id) }
                    .onFailure { Log.w("CalendarioWidget", "No se pudo dibujar el widget $id", it) }
            }.start()
        }

        /**
         * Looks up every id bound to this provider and redraws them all in one call.
         */
        fun redibujarTodos(ctx: Context) {
            val am = AppWidgetManager.getInstance(ctx)
            redibujar(ctx, am.getAppWidgetIds(ComponentName(ctx, CalendarioWidget::class.java)))
        }

        /** La vista en memoria o, si no hay, una construida de nuevo. */
        fun vista(ctx: Context, wid: Int): Vista = VISTAS[wid] ?: construir(ctx, wid)

        /**
         * All per-id state lives in one private file, keyed as modo, giro or pag followed by the
         * widget id.
         */
        private fun prefs(ctx: Context) =
            ctx.getSharedPreferences("widget_calendario", Context.MODE_PRIVATE)

        /**
         * Reads the mode and rotation preferences and works out the usable pixel size. It then
         * either caches a message-only Vista or builds the Plano for the current week or month and
         * caches that.
         */
        private fun construir(ctx: Context, wid: Int): Vista {
            val p = prefs(ctx)
            val mes = p.getString("modo$wid", "semana") == "mes"
            val gira = p.getBoolean("giro$wid", true)
            val am = AppWidgetManager.getInstance(ctx)
            val opts = am.getAppWidgetOptions(wid)
            val apaisado = ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            val escala = ctx.resources.displayMetrics.density
            // Tamaño útil en dp, sin el marco ni la barra de botones.
            val anchoDp = opts.getInt(if (apaisado) AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            else AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                .let { if (it > 0) it else 250 } - MARCO_DP
            // Height is picked the opposite way: minimum in landscape, maximum in portrait,
            // falling back to 230 dp. The default therefore gives 230 − 40 − 12 = 178 dp.
            val altoDp = opts.getInt(if (apaisado) AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            else AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                .let { if (it > 0) it else 230 } - BARRA_DP - MARCO_DP
            // Density is capped at 2. At density 3, the 238 dp default width still gives 476 px.
            val mul = minOf(escala, 2f)
            // Night mode selects the dark palette; any other mode selects the light one.
            val oscura = (ctx.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            val paleta = if (oscura) Paleta.OSCURA else Paleta.CLARA
            // En retrato y más alto que ancho, el plano se dibuja en vertical.
            val vertical = !apaisado && altoDp > anchoDp
            // Width is clamped to at least 120 px.
            val ancho = (anchoDp * mul).toInt().coerceAtLeast(120)

            val lectura = leer(ctx)
            // A message result becomes a single image with visibles set to 1. It is cached like a
            // normal Vista and has no strips, so dibujarUno shows it as one picture.
            if (lectura.aviso != null) {
                val aviso = Vista(Plano(CalendarioGrafico.mensaje(
                    ancho, (altoDp * mul).toInt().coerceAtLeast(60),
                    lectura.aviso, paleta)), 1)
                VISTAS[wid] = aviso
                return aviso
            }

            val unidades = lectura.unidades
            val reservas = lectura.reservas
            val hoy = LocalDate.now()
            // Week mode starts on Monday: dayOfWeek.value is 1 for Monday, so a Thursday (4) goes
            // back 3 days. Month mode starts on day 1 and spans lengthOfMonth days.
            val desde = if (mes) hoy.withDayOfMonth(1) else hoy.minusDays((hoy.dayOfWeek.value - 1).toLong())
            val dias = if (mes) hoy.lengthOfMonth() else 7
            // Cuántas páginas salen; en horizontal, siempre una.
            val paginas = if (vertical) CalendarioGrafico.paginasDe(
                CalendarioGrafico.filasDe(unidades).size, CalendarioGrafico.porPagina(ancho, mul)
            ).first else 1
            // The 36 dp page bar is reserved only when there is more than one page. The height is
            // then clamped to at least 60 px.
            val alto = ((altoDp - if (paginas > 1) PAGINAS_DP else 0) * mul).toInt().coerceAtLeast(60)
            // floorMod wraps the stored page in both directions. With 3 pages, a stored 3 becomes
            // 0 and a stored −1 becomes 2.
            val pag = Math.floorMod(p.getInt("pag$wid", 0), paginas)
            val plano = CalendarioGrafico.plano(ancho, alto, mul, unidades, reservas, desde, dias, hoy, paleta, vertical, gira, pag)
            // Se guarda la página que el plano terminó usando.
            if (plano.pagina != p.getInt("pag$wid", 0)) p.edit().putInt("pag$wid", plano.pagina).apply()

            // Cuántas tiras caben a la vez debajo del encabezado.
            val cabeza = plano.encabezado?.let { if (plano.giro == 0) it.al else it.an } ?: 0f
            // The header takes up its height when giro is 0 and its width otherwise, because
            // recortar turns rotated headers. For example, alto 400, header 40 and paso 60 give
            // (400 − 40) / 60 = 6 strips. A paso of zero or less gives 1.
            val visibles = if (plano.paso > 0) ((alto - cabeza) / plano.paso).toInt().coerceAtLeast(1) else 1
            val vista = Vista(plano, visibles)
            VISTAS[wid] = vista
            return vista
        }

        /**
         * Returns a message when the request yields nothing, when yo.rol is personal, or when the
         * solsaria array is missing. Otherwise it returns the parsed units and bookings.
         */
        private fun leer(ctx: Context): Lectura {
            val datos = Widgets.pedir(ctx, "GET", "/api/datos")
                ?: return Lectura("Abrí Nidus para ver el calendario.")
            if (datos.optJSONObject("yo")?.optString("rol") == "personal")
                return Lectura("Tu usuario no ve el calendario.")
            val solsaria = datos.optJSONArray("solsaria")
                ?: return Lectura("Primero cargá tus unidades.")
            // camas is read only for units whose tipo is compartida; every other unit gets 0.
            val unidades = (0 until solsaria.length()).map { solsaria.getJSONObject(it) }.map { c ->
                UnidadCal(c.optString("id"), c.optString("nombre"), c.optInt("color"),
                    if (c.optString("tipo") == "compartida") c.optInt("camas") else 0)
            }
            // A missing reservas array gives an empty range, so the !! below runs only when lista
            // is non-null.
            val lista = datos.optJSONArray("reservas")
            // Las reservas con fechas que no se pueden leer se saltean.
            val reservas = (0 until (lista?.length() ?: 0)).map { lista!!.getJSONObject(it) }.mapNotNull { r ->
                runCatching {
                    // The label joins llega, the trimmed guest name and "sale …" with " · ",
                    // dropping empty parts. A booking with no llega and no sale shows only the
                    // name.
                    ReservaCal(
                        r.optString("cabana"), r.optInt("cama"),
                        LocalDate.parse(r.optString("entrada")), LocalDate.parse(r.optString("salida")),
                        listOf(
                            r.optString("llega"),
                            "${r.optString("huesped")} ${r.optString("apellido")}".trim(),
                            r.optString("sale").let { if (it.isEmpty()) "" else "sale $it" },
                        ).filter { it.isNotEmpty() }.joinToString(" · "))
                }.getOrNull()
            }
            // A null aviso is how construir tells real data from a message.
            return Lectura(null, unidades, reservas)
        }

        /**
         * Always rebuilds through construir, so the cache is refreshed on every draw. It then
         * wires the buttons, header image, page bar and strip list into one RemoteViews update.
         */
        private fun dibujarUno(ctx: Context, wid: Int) {
            val am = AppWidgetManager.getInstance(ctx)
            val mes = prefs(ctx).getString("modo$wid", "semana") == "mes"
            val vista = construir(ctx, wid)
            val plano = vista.plano

            val v = RemoteViews(ctx.packageName, R.layout.widget_cal_grafico)

            // Each button's request code is wid × 10 + codigo, so every widget gets a separate
            // PendingIntent per button. Codes 1 to 5 cover week, month, rotate, previous and next.
            // FLAG_UPDATE_CURRENT replaces the extras of a matching intent.
            fun boton(id: Int, activo: Boolean, accion: String, codigo: Int) {
                v.setInt(id, "setBackgroundResource",
                    if (activo) R.drawable.widget_seg_on else R.drawable.widget_seg_off)
                v.setTextColor(id, ctx.getColor(if (activo) R.color.widget_fondo else R.color.widget_texto))
                val pi = PendingIntent.getBroadcast(ctx, wid * 10 + codigo,
                    Intent(ctx, CalendarioWidget::class.java).setAction(MODO)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid).putExtra("modo", accion),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                v.setOnClickPendingIntent(id, pi)
            }
            boton(R.id.sem, !mes, "semana", 1)
            boton(R.id.mes, mes, "mes", 2)

            val abrir = Widgets.abrirApp(ctx, "cal", wid)

            // Sin tiras (un aviso, por ejemplo): el dibujo entero va en una sola imagen.
            if (plano.tiras.isEmpty()) {
                // With no strips, the header views, page bar and rotate button are hidden. The
                // whole dibujo is copied unrotated into the single image.
                v.setViewVisibility(R.id.imagen, View.VISIBLE)
                v.setViewVisibility(R.id.lista, View.GONE)
                for (id in listOf(R.id.enc_sup, R.id.enc_inf, R.id.paginas, R.id.girar))
                    v.setViewVisibility(id, View.GONE)
                v.setImageViewBitmap(R.id.imagen,
                    recortar(plano.dibujo, Rect(0f, 0f, plano.dibujo.ancho.toFloat(), plano.dibujo.alto.toFloat()), 0))
                v.setOnClickPendingIntent(R.id.imagen, abrir)
                am.updateAppWidget(wid, v)
                // Returning here leaves the list with no remote adapter set.
                return
            }

            val horizontal = plano.giro == 0
            // giro 0 and 90 use the top header view; only −90 uses the bottom one. The header
            // bitmap is rotated by the plan's giro in both cases.
            if (plano.giro != -90) {
                v.setViewVisibility(R.id.imagen, View.GONE)
                v.setViewVisibility(R.id.lista, View.VISIBLE)
                v.setViewVisibility(R.id.enc_sup, View.VISIBLE)
                v.setViewVisibility(R.id.enc_inf, View.GONE)
                v.setImageViewBitmap(R.id.enc_sup, recortar(plano.dibujo, plano.encabezado!!, plano.giro))
                v.setOnClickPendingIntent(R.id.enc_sup, abrir)
            } else {
                v.setViewVisibility(R.id.imagen, View.GONE)
                v.setViewVisibility(R.id.lista, View.VISIBLE)
                v.setViewVisibility(R.id.enc_sup, View.GONE)
                v.setViewVisibility(R.id.enc_inf, View.VISIBLE)
                // Girado a -90, el encabezado va abajo y rota con el recorte.
                v.setImageViewBitmap(R.id.enc_inf, recortar(plano.dibujo, plano.encabezado!!, plano.giro))
                v.setOnClickPendingIntent(R.id.enc_inf, abrir)
            }

            // Botón de giro y barra de páginas.
            v.setTextViewText(R.id.girar,
                if (plano.giro == 90) "Girar \u21ba" else "Girar \u21bb")
            // The arrow on the rotate button depends on whether giro is 90. The button is hidden
            // when giro is 0.
            v.setViewVisibility(R.id.girar, if (horizontal) View.GONE else View.VISIBLE)
            v.setOnClickPendingIntent(R.id.girar, PendingIntent.getBroadcast(ctx, wid * 10 + 3,
                Intent(ctx, CalendarioWidget::class.java).setAction(GIRO)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            val partido = plano.paginas > 1
            v.setViewVisibility(R.id.paginas, if (partido) View.VISIBLE else View.GONE)
            if (partido) {
                // A page holding a single row shows "n de filas"; otherwise it shows a range.
                v.setTextViewText(R.id.pag, if (plano.primera == plano.ultima)
                    "${plano.primera} de ${plano.filas}"
                else "${plano.primera} a ${plano.ultima} de ${plano.filas}")
                // Previous and next send PAGINA with delta −1 and +1, using request codes 4 and 5.
                for ((id, delta, codigo) in listOf(
                    Triple(R.id.ant, -1, 4), Triple(R.id.sig, 1, 5))) {
                    v.setInt(id, "setBackgroundResource", R.drawable.widget_seg_off)
                    v.setTextColor(id, ctx.getColor(R.color.widget_texto))
                    v.setOnClickPendingIntent(id, PendingIntent.getBroadcast(ctx, wid * 10 + codigo,
                        Intent(ctx, CalendarioWidget::class.java).setAction(PAGINA)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid).putExtra("delta", delta),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }
            }

            // Las tiras salen de CalendarioServicio; el id va también en los datos del intent
            // para que cada widget tenga su propia lista.
            v.setRemoteAdapter(R.id.lista, Intent(ctx, CalendarioServicio::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)
                .setData(Uri.parse(Intent(ctx, CalendarioServicio::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid).toUri(Intent.URI_INTENT_SCHEME))))
            // The template must be mutable so that fill-in intents from list items can merge into
            // it.
            v.setPendingIntentTemplate(R.id.lista, PendingIntent.getActivity(ctx, wid + 2000,
                Intent(ctx, MainActivity::class.java).putExtra(Widgets.ABRIR, "cal")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE))

            // Con la lista girada y más de una semana de tiras, se abre con hoy a la vista.
            val n = plano.tiras.size
            // tiras is non-empty here, so n − 1 is at least 0 and the clamp is valid.
            val inicio = plano.indiceHoy.coerceIn(0, n - 1)
            // Up to 7 strips always start at the top. For giro 90 the list starts one strip before
            // today. For −90 the position counts back from the end: n = 30, inicio 10 and visibles
            // 6 give 29 − 10 − 4 = 15.
            val posicion = when {
                n <= 7 -> 0
                plano.giro != 0 -> if (plano.giro == 90) (inicio - 1).coerceAtLeast(0)
                else (n - 1 - inicio - (vista.visibles - 2)).coerceAtLeast(0)
                else -> 0
            }
            v.setScrollPosition(R.id.lista, posicion)

            am.updateAppWidget(wid, v)
            // This makes the list service reload its items for the new Vista after the layout
            // update.
            am.notifyAppWidgetViewDataChanged(wid, R.id.lista)
        }

        /** Dibuja el rectángulo r del dibujo en un bitmap de su tamaño, girado según giro. */
        fun recortar(d: Dibujo, r: Rect, giro: Int): Bitmap {
            // Rounded to whole pixels and kept at least 1, so createBitmap never receives a zero
            // size.
            val anchoBmp = Math.round(r.an).coerceAtLeast(1)
            val altoBmp = Math.round(r.al).coerceAtLeast(1)
            // Rotated outputs swap width and height.
            val out = if (giro == 0) Bitmap.createBitmap(anchoBmp, altoBmp, Bitmap.Config.ARGB_8888)
                      else Bitmap.createBitmap(altoBmp, anchoBmp, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            when (giro) {
                // For 90 the canvas shifts right by the output width and then turns clockwise. For
                // −90 it shifts down by the output height and turns the other way. Either way, the
                // rotated content lands inside the bitmap.
                90 -> { c.translate(altoBmp.toFloat(), 0f); c.rotate(90f) }
                -90 -> { c.translate(0f, anchoBmp.toFloat()); c.rotate(-90f) }
            }
            // Moves the rectangle's origin to 0,0, so anything outside r falls off the bitmap.
            c.translate(-r.x, -r.y)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            // Boxes are drawn before texts, so text always lies on top.
            for (k in d.cajas) {
                p.color = k.color
                if (k.radio > 0f) c.drawRoundRect(RectF(k.x, k.y, k.x + k.an, k.y + k.al), k.radio, k.radio, p)
                else c.drawRect(k.x, k.y, k.x + k.an, k.y + k.al, p)
            }
            val t = TextPaint(Paint.ANTI_ALIAS_FLAG)
            for (m in d.textos) {
                t.color = m.color
                t.textSize = m.tam
                t.typeface = if (m.negrita) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                // The text is shortened to its box width first, so centering measures the
                // shortened string.
                val s = TextUtils.ellipsize(m.texto, t, m.an, TextUtils.TruncateAt.END).toString()
                val x = if (m.centrado) m.x + (m.an - t.measureText(s)) / 2 else m.x
                val fm = t.fontMetrics
                // The baseline is placed so the glyphs' middle sits at the box's vertical center,
                // y + al/2, offset by half of ascent + descent.
                c.drawText(s, x, m.y + m.al / 2 - (fm.ascent + fm.descent) / 2, t)
            }
            return out
        }
    }
}
