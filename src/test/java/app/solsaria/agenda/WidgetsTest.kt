/*
 * Tests the two home-screen widgets, the task list and the calendar, the way a launcher uses them.
 * ShadowAppWidgetManager creates each widget and inflates its RemoteViews, and each
 * RemoteViewsService factory is built directly to read its list rows. Data comes from saves made
 * through Cliente.celular(). Updates that arrive later, after broadcasts or redraws, are awaited
 * with esperar, which runs the main looper until a condition holds. The drawn calendar is also
 * checked through the plano that CalendarioWidget.vista returns. CalendarioGrafico's layout
 * helpers are tested directly with worked pixel numbers.
 */
package app.solsaria.agenda

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import java.time.DayOfWeek
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Los dos widgets, puestos como los pone una pantalla de inicio. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am = AppWidgetManager.getInstance(app)
    private val hoy = LocalDate.now()

    /**
     * The condition is checked before each round, so one that already holds returns at once. Each
     * round runs the main looper's queued work, such as broadcast receivers, then sleeps 20 ms so
     * other threads can move on. After 10 s the assertion fails and names what was awaited.
     */
    private fun esperar(que: String, cond: () -> Boolean) {
        val hasta = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("Se esperaba: $que", System.currentTimeMillis() < hasta)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * apply inflates the RemoteViews into real views, with a FrameLayout as parent for their
     * layout params.
     */
    private fun vista(rv: RemoteViews): View = rv.apply(app, FrameLayout(app))
    private fun texto(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * wid defaults to 0 for callers that don't pass a widget id.
     */
    private fun filas(servicio: Class<out RemoteViewsService>, wid: Int = 0): List<View> {
        val f = Robolectric.buildService(servicio).create().get()
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid))
        // The factory is asked for its data first, as a host does before asking for count and
        // views.
        f.onDataSetChanged()
        return (0 until f.count).map { vista(f.getViewAt(it)) }
    }

    @Test
    fun elWidgetDeTareasMuestraLasPendientesYMarcaLaTocada() {
        val c = Cliente.celular()
        c.guardar("solsaria", "u1", JSONObject().put("nombre", "Coihue"))
        val t = { id: String, fecha: LocalDate, hora: String ->
            c.guardar("tareas", id, JSONObject().put("titulo", "Tarea $id").put("fecha", fecha.toString()).put("hora", hora).put("cabana", "u1"))
        }
        // The three tasks are due today at 10:00, two days ago and tomorrow.
        t("hoy", hoy, "10:00"); t("vieja", hoy.minusDays(2), ""); t("futura", hoy.plusDays(1), "")
        val wid = shadowOf(am).createWidget(TareasWidget::class.java, R.layout.widget_lista)
        val w = shadowOf(am).getViewFor(wid)
        assertEquals("Mis tareas", texto(w, R.id.titulo))
        w.findViewById<View>(R.id.titulo).performClick()
        assertEquals("tareas", shadowOf(app).nextStartedActivity.getStringExtra("tab"))

        val lista = filas(TareasServicio::class.java)
        // The overdue task comes first, then today's; tomorrow's task is left out.
        assertEquals(listOf("Tarea vieja", "Tarea hoy"), lista.map { texto(it, R.id.texto) })
        // The detail joins the unit name with "Atrasada" for an overdue task, or with the hour for
        // today's.
        assertEquals(listOf("Coihue · Atrasada", "Coihue · 10:00"), lista.map { texto(it, R.id.detalle) })
        assertNotNull(lista[0].findViewById<View>(R.id.check))

        // This is the broadcast that the row's check sends, carrying the task id.
        app.sendBroadcast(Intent(app, TareasWidget::class.java).setAction(Widgets.MARCAR).putExtra("tarea", "vieja"))
        esperar("la tarea marcada") { c.get("/api/datos").json.getJSONArray("tareas").let { a -> (0 until a.length()).any { a.getJSONObject(it).let { t -> t.getString("id") == "vieja" && t.getBoolean("hecho") } } } }
        // Once marked done, the overdue task no longer appears in the rebuilt rows.
        assertEquals(listOf("Tarea hoy"), filas(TareasServicio::class.java).map { texto(it, R.id.texto) })
    }

    @Test
    fun sinTareasOSinServidorHayUnaFilaQueLoDice() {
        // The client is created only for its side effect; with nothing pending, a single row says
        // so.
        Cliente.celular()
        assertEquals(listOf("Nada pendiente para hoy."), filas(TareasServicio::class.java).map { texto(it, R.id.texto) })
    }

    /**
     * getViewFor gives the current views, so each call sees the latest update.
     */
    private fun imagen(wid: Int, id: Int) = shadowOf(am).getViewFor(wid).findViewById<ImageView>(id)

    @Test
    fun elCalendarioDibujaSemanaYMesYAbreLaApp() {
        val c = Cliente.celular()
        // A shared unit with 2 beds, and a reservation on bed 2 from today to the day after
        // tomorrow.
        c.guardar("solsaria", "u1", JSONObject().put("nombre", "Dormi").put("tipo", "compartida").put("camas", 2))
        c.guardar("reservas", "r1", JSONObject().put("cabana", "u1").put("huesped", "Ana").put("cama", 2)
            .put("entrada", hoy.toString()).put("salida", hoy.plusDays(2).toString()))
        val wid = shadowOf(am).createWidget(CalendarioWidget::class.java, R.layout.widget_cal_grafico)
        esperar("el encabezado") { imagen(wid, R.id.enc_sup).drawable != null }
        val w = shadowOf(am).getViewFor(wid)
        assertEquals(View.VISIBLE, w.findViewById<View>(R.id.lista).visibility)
        val semana = CalendarioWidget.vista(app, wid).plano
        // The week plan is expected to have two strips, one for each bed, and the list as many
        // rows.
        assertEquals(2, semana.tiras.size)
        assertEquals(2, filas(CalendarioServicio::class.java, wid).size)
        // Ana's label only has to start with her name; more text may follow.
        assertTrue(semana.dibujo.textos.any { it.texto.startsWith("Ana") })
        w.findViewById<View>(R.id.enc_sup).performClick()
        assertEquals("cal", shadowOf(app).nextStartedActivity.getStringExtra("tab"))

        w.findViewById<View>(R.id.mes).performClick()
        assertEquals(CalendarioWidget.MODO, shadowOf(app).broadcastIntents.last().action)
        // The month view is recognised by a label equal to the month's length, for example "30" in
        // a 30-day month.
        esperar("el mes") { CalendarioWidget.vista(app, wid).plano.dibujo.textos.any { it.texto == hoy.lengthOfMonth().toString() } }
    }

    @Test
    fun elCalendarioGiraYPasaPaginas() {
        val c = Cliente.celular()
        c.guardar("solsaria", "u1", JSONObject().put("nombre", "Dormi").put("tipo", "compartida").put("camas", 6))
        val wid = shadowOf(am).createWidget(CalendarioWidget::class.java, R.layout.widget_cal_grafico)
        // La pantalla de inicio le da un lugar angosto y alto, y se lo avisa.
        val medidas = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 400)
        }
        // The narrow, tall sizes are stored in the manager and also sent as the broadcast's
        // extras.
        am.updateAppWidgetOptions(wid, medidas)
        app.sendBroadcast(Intent(app, CalendarioWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, medidas))
        val pag = { texto(shadowOf(am).getViewFor(wid), R.id.pag) }
        // Six beds shown three to a page give the label "1 a 3 de 6".
        esperar("las páginas") { pag() == "1 a 3 de 6" }
        // In this narrow, tall space the plan is turned 90 degrees; girar later turns it to -90,
        // and the header then moves to the bottom image.
        assertEquals(90, CalendarioWidget.vista(app, wid).plano.giro)
        // Tocar un botón manda su broadcast al widget.
        val enviar = { id: Int -> shadowOf(am).getViewFor(wid).findViewById<View>(id).performClick() }
        enviar(R.id.sig)
        esperar("la segunda página") { pag() == "4 a 6 de 6" }
        enviar(R.id.girar)
        esperar("el giro") { CalendarioWidget.vista(app, wid).plano.giro == -90 }
        esperar("el encabezado abajo") { imagen(wid, R.id.enc_inf).drawable != null && imagen(wid, R.id.enc_inf).visibility == View.VISIBLE }
    }

    @Test
    fun sinUnidadesElCalendarioAvisaEnUnaImagen() {
        Cliente.celular()
        val wid = shadowOf(am).createWidget(CalendarioWidget::class.java, R.layout.widget_cal_grafico)
        // With no units, the calendar shows only the notice image, holding a single text.
        esperar("el aviso") { imagen(wid, R.id.imagen).visibility == View.VISIBLE && imagen(wid, R.id.imagen).drawable != null }
        assertEquals("Primero cargá tus unidades.", CalendarioWidget.vista(app, wid).plano.dibujo.textos.single().texto)
    }

    @Test
    fun filasPorCamaPaginasParejasYRangos() {
        val filas = CalendarioGrafico.filasDe(listOf(UnidadCal("a", "A", 0, 3), UnidadCal("b", "B", 1)))
        // A unit with 3 beds gives one row per bed, 1 to 3; a unit without beds gives one row with
        // bed 0.
        assertEquals(listOf(1, 2, 3, 0), filas.map { it.second })
        // 9 rows with at most 8 per page need 2 pages, so they are split evenly at 5 per page (5
        // and 4) rather than 8 and 1.
        assertEquals(2 to 5, CalendarioGrafico.paginasDe(9, 8))
        // Even 0 rows still give one page of 1.
        assertEquals(1 to 1, CalendarioGrafico.paginasDe(0, 8))
        // with(MONDAY) gives the Monday of the current ISO week, which runs Monday to Sunday.
        val lunes = hoy.with(DayOfWeek.MONDAY)
        val u = listOf(UnidadCal("a", "A", 0))
        // La barra cubre de la entrada a la víspera de la salida; fuera del rango no se dibuja.
        val r = listOf(ReservaCal("a", 0, lunes.plusDays(1), lunes.plusDays(3), "Ana"), ReservaCal("a", 0, lunes.plusDays(8), lunes.plusDays(9), "Luis"))
        val p = CalendarioGrafico.plano(400, 300, 1f, u, r, lunes, 7, hoy, Paleta.CLARA, false, true, 0)
        assertEquals(listOf("Ana"), p.dibujo.textos.map { it.texto }.filter { it == "Ana" || it == "Luis" })
        // Columna de nombres de 92 px y días de (400 - 92) / 7 = 44 px: el martes y el miércoles.
        val barra = p.dibujo.cajas.single { it.radio > 0 }
        // Tuesday is day index 1, so x = 92 + 44 + 2 = 138, with a 2 px inset.
        assertEquals(92f + 44f + 2f, barra.x, 0f)
        // Tuesday and Wednesday make 88 px; less 2 px on each side gives 84. Thursday, the
        // checkout day, is not covered.
        assertEquals(2 * 44f - 4f, barra.an, 0f)
    }
}
