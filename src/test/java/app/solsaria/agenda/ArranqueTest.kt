/*
 * Checks how the app starts and how network access works. The WebView gets a token for the
 * loopback server; PIN activation and the foreground service turn the network server on and off. A
 * computer-side server with lan=true is built here over its own Nucleo, to check PIN login,
 * lockout after failures, one computer at a time, and Host, origin and header checks on raw and
 * normal requests.
 */
package app.solsaria.agenda

import java.io.File
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @Test
    fun abrirLaAppSirveLaAgendaConSuToken() {
        val url = shadowOf(Cliente.abrir()).lastLoadedUrl
        assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/entrar\\?t=[0-9a-f]{64}")))
        val c = Cliente(url.substringBefore("/entrar"))
        // A wrong token gets 403, and the API without a session cookie gets 401.
        assertEquals(403, c.get("/entrar?t=otro").estado)
        assertEquals(401, c.get("/api/datos").estado)
        // The right token answers 302 to / and sets the sid cookie that the client keeps.
        val r = c.entrar(url)
        assertEquals(302, r.estado)
        assertEquals("/", r.cabeceras["Location"]?.first())
        val datos = c.get("/api/datos")
        assertEquals(200, datos.estado)
        for (col in Nucleo.COLS) assertNotNull(datos.json.getJSONArray(col))
        // Arranque es uno solo: abrir otra vez da el mismo servidor.
        assertEquals(url, shadowOf(Cliente.abrir()).lastLoadedUrl)
    }

    @Test
    fun activarElAccesoPideUnPinYSinRedLoDice() {
        val c = Cliente.celular()
        // A missing PIN and a five-digit PIN are rejected; six digits pass validation.
        assertEquals("PIN_FALTA", c.post("/api/red/activar").json.getString("error"))
        assertEquals("PIN_CORTO", c.post("/api/red/activar", JSONObject().put("pin", "12345")).json.getString("error"))
        val r = c.post("/api/red/activar", JSONObject().put("pin", "123456"))
        // The outcome depends on whether the host has a local network address, so both branches
        // are accepted.
        if (Red.ipLocal() == null) {
            assertEquals(422, r.estado)
            assertEquals("SIN_RED", r.json.getString("error"))
        } else {
            assertTrue(r.json.getBoolean("activo"))
            assertTrue(Arranque.redActiva())
        }
        // El PIN quedó guardado: ya no hace falta escribirlo.
        assertTrue(c.get("/api/red").json.getBoolean("pinConfigurado"))
        val apagada = c.post("/api/red/desactivar")
        assertEquals(200, apagada.estado)
        assertFalse(apagada.json.getBoolean("activo"))
        assertFalse(Arranque.redActiva())
    }

    @Test
    fun elServicioDeRedAvisaConApagarYApagarLoDetiene() {
        Cliente.celular()
        // Starting the service puts it in the foreground with a notice that carries one Apagar
        // action.
        val control = Robolectric.buildService(RedService::class.java).create().startCommand(0, 1)
        val servicio = control.get()
        val aviso = shadowOf(servicio).lastForegroundNotification
        assertEquals("Apagar", aviso.actions.single().title)
        val apagar = shadowOf(aviso.actions.single().actionIntent).savedIntent
        assertEquals(RedService.ACCION_APAGAR, apagar.action)
        // Delivering that action's own intent stops the service and shuts down the network server.
        control.withIntent(apagar).startCommand(0, 2)
        assertTrue(shadowOf(servicio).isStoppedBySelf)
        assertFalse(Arranque.redActiva())
    }

    /** La computadora: el servidor lan=true que Arranque abre sobre el mismo núcleo. */
    private fun computadora(nucleo: Nucleo): Cliente {
        // asegurar runs first so Arranque has an application context; the extra server uses the
        // Nucleo passed in, not Arranque's, and listens on loopback.
        Arranque.asegurar(RuntimeEnvironment.getApplication())
        val s = Servidor(nucleo, RecursosAndroid(RuntimeEnvironment.getApplication().assets), Arranque, true, "127.0.0.1", 0)
        s.iniciar()
        return Cliente("http://127.0.0.1:${s.puerto}")
    }

    private fun nucleo(): Nucleo {
        val app = RuntimeEnvironment.getApplication()
        // A separate database file and copies folder keep these tests apart from the phone's
        // agenda; the PIN is set up front.
        return Nucleo(Bd(app, "pc.db"), File(app.filesDir, "copias-pc")).apply { definirPin("secreto1") }
    }

    /**
     * Keeps the sid from Set-Cookie so later requests carry the session.
     */
    private fun login(c: Cliente, pin: String) =
        c.post("/api/login", JSONObject().put("pin", pin)).also { r ->
            r.cabeceras["Set-Cookie"]?.firstOrNull()?.let { c.sid = it.substringAfter("sid=").substringBefore(';') }
        }

    @Test
    fun laComputadoraEntraConPinYSaleConSalir() {
        val pc = computadora(nucleo())
        assertFalse(pc.get("/api/sesion").json.getBoolean("autenticado"))
        assertEquals(401, pc.get("/api/datos").estado)
        assertEquals(200, login(pc, "secreto1").estado)
        assertTrue(pc.get("/api/sesion").json.getBoolean("autenticado"))
        assertEquals(200, pc.get("/api/datos").estado)
        // Lo que es solo del celular no se hace desde la computadora.
        assertEquals("SOLO_CELULAR", pc.post("/api/vaciar").json.getString("error"))
        assertEquals(200, pc.post("/api/logout").estado)
        assertEquals(401, pc.get("/api/datos").estado)
    }

    @Test
    fun cincoPinesMalosHacenEsperarYAunElBuenoEspera() {
        val pc = computadora(nucleo())
        // Five wrong PINs in a row; the sixth attempt gets 429 BLOQUEADO even with the right PIN,
        // and its message counts minutes.
        repeat(5) { assertEquals(401, login(pc, "malo-$it").estado) }
        val r = login(pc, "secreto1")
        assertEquals(429, r.estado)
        assertEquals("BLOQUEADO", r.json.getString("error"))
        assertTrue(r.json.getString("mensaje").contains("min"))
    }

    @Test
    fun unaComputadoraALaVez() {
        val n = nucleo()
        // A session already open for another address makes the next login get 403 UNA_COMPUTADORA.
        n.sesiones.crear(60_000, "192.168.1.50")
        val pc = computadora(n)
        val r = login(pc, "secreto1")
        assertEquals(403, r.estado)
        assertEquals("UNA_COMPUTADORA", r.json.getString("error"))
    }

    /**
     * Sends a raw request over a socket so any Host header can be set, and returns only the status
     * line.
     */
    private fun crudo(puerto: Int, pedido: String): String = Socket("127.0.0.1", puerto).use { s ->
        s.getOutputStream().write(pedido.toByteArray())
        s.getInputStream().bufferedReader().readLine()
    }

    @Test
    fun seRechazanOtroHostOtroOrigenYElPostSinEncabezado() {
        val pc = computadora(nucleo())
        val puerto = pc.base.substringAfterLast(':').toInt()
        // A foreign Host gets 400, loopback gets 200, and a cross-site fetch header gets 403.
        assertTrue(crudo(puerto, "GET /api/sesion HTTP/1.1\r\nHost: ejemplo.com\r\n\r\n").contains(" 400 "))
        assertTrue(crudo(puerto, "GET /api/sesion HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").contains(" 200 "))
        assertTrue(crudo(puerto, "GET /api/sesion HTTP/1.1\r\nHost: 127.0.0.1\r\nSec-Fetch-Site: cross-site\r\n\r\n").contains(" 403 "))
        // X-Agenda set to 0 replaces the 1 Cliente adds to every POST, and the server answers
        // ENCABEZADO.
        val sin = pc.pedir("POST", "/api/login", JSONObject().put("pin", "secreto1"), mapOf("X-Agenda" to "0"))
        assertEquals("ENCABEZADO", sin.json.getString("error"))
    }
}
