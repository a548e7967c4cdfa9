package app.solsaria.agenda

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @Test
    fun abrirLaAppSirveLaAgendaConSuToken() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val url = shadowOf(actividad.findViewById<android.view.View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as android.webkit.WebView }).lastLoadedUrl
        assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/entrar\\?t=[0-9a-f]{64}")))
        val c = Cliente(url.substringBefore("/entrar"))
        val r = c.entrar(url)
        assertEquals(302, r.estado)
        assertEquals("/", r.cabeceras["Location"]?.first())
        val datos = c.get("/api/datos")
        assertEquals(200, datos.estado)
        for (col in Nucleo.COLS) assertNotNull(datos.json.getJSONArray(col))
    }
}
