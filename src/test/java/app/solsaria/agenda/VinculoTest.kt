/*
 * Tests the link between the phone side and the computer program, running a real ProgramaPc HTTP
 * server on localhost in the same JVM. The phone is driven through Cliente.celular() requests to
 * its local /api routes. Each test starts with the computer online, holding one unit and two tasks
 * for today at version 1, and links by posting the QR text. Toggling the server with desconectar
 * and conectar then checks offline queueing, rejection on reconnect and refusal of bad QR codes.
 * @After stops the server so its port is not left bound.
 */
package app.solsaria.agenda

import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import reemplazo.pc.ProgramaPc

/** El vínculo del celular con el programa de la computadora (su reemplazo de stubs/). */
@RunWith(RobolectricTestRunner::class)
class VinculoTest {
    private val hoy = LocalDate.now().toString()
    /**
     * Port 0 lets the system choose a free port; conectar stores the real one in puerto, so qr
     * read afterwards carries it. cambiarAca saves with the current version as base, so t1 and t2
     * both start at _v 1.
     */
    private val pc = ProgramaPc(0).apply {
        conectar()
        cambiarAca("solsaria", "u1", JSONObject().put("nombre", "Cabaña de la PC"))
        for (id in listOf("t1", "t2")) cambiarAca("tareas", id, tarea(id))
    }
    private val c = Cliente.celular()

    @After fun apagar() = pc.desconectar()

    private fun tarea(id: String) = JSONObject().put("titulo", "Tarea $id").put("fecha", hoy).put("cabana", "u1")
    /**
     * Base 1 is the version that the setup gave the tasks; while online the PC accepts it and
     * answers _v 2.
     */
    private fun hecha(id: String) = c.guardar("tareas", id, tarea(id).put("hecho", true), 1)
    private fun cola() = c.get("/api/datos").json.getJSONObject("cola")
    private fun vincular(qr: String) = c.post("/api/vinculo", JSONObject().put("qr", qr).put("nombre", "celular"))

    @Test
    fun vinculadoVeLaPcSinConexionEncolaYAlVolverSincroniza() {
        assertEquals(200, vincular(pc.qr).estado)
        assertEquals(pc.qr.substringBefore("/i#"), c.get("/api/vinculo").json.getString("url"))
        val datos = c.get("/api/datos").json
        assertEquals("Cabaña de la PC", datos.getJSONArray("solsaria").getJSONObject(0).getString("nombre"))
        assertFalse(datos.getJSONObject("cola").getBoolean("sinConexion"))
        // Lo que se cambia en el celular llega a la PC.
        assertEquals(2, hecha("t1").json.getJSONObject("doc").getInt("_v"))

        pc.desconectar()
        val copia = c.get("/api/datos").json
        assertTrue(copia.getJSONObject("cola").getBoolean("sinConexion"))
        assertFalse(copia.getJSONObject("cola").isNull("desde"))
        // With the PC unreachable, the task edit is kept locally, flagged _pendiente and counted
        // as one pending change.
        assertTrue(hecha("t2").json.getJSONObject("doc").getBoolean("_pendiente"))
        assertEquals(1, cola().getInt("pendientes"))
        val reserva = c.guardar("reservas", "r1", JSONObject().put("cabana", "u1").put("huesped", "Ana"))
        // Reservations are not queued while offline; the 503 message says that tasks are.
        assertEquals(503, reserva.estado)
        assertTrue(reserva.json.getString("mensaje").contains("Las tareas sí"))

        // Mientras tanto, en la computadora cambian la misma tarea.
        pc.cambiarAca("tareas", "t2", tarea("t2").put("titulo", "Otra cosa"))
        // On reconnect the queued t2 edit goes out with base 1, but the PC's t2 is now _v 2.
        // guardar answers 409 VERSION, so the phone's copy ("Tarea t2") is listed as rejected and
        // nothing stays pending.
        pc.conectar()
        val vuelta = cola()
        assertEquals(0, vuelta.getInt("pendientes"))
        assertEquals("Tarea t2", vuelta.getJSONArray("rechazados").getJSONObject(0).getString("titulo"))
        c.post("/api/vinculo/rechazados/borrar")
        assertEquals(0, cola().getJSONArray("rechazados").length())

        // Unlinking also signs the phone out of the PC (its token is removed, so vinculados drops
        // to 0), forgets the URL and empties the local data.
        assertEquals(200, c.post("/api/vinculo/quitar").estado)
        assertEquals(0, pc.vinculados)
        assertTrue(c.get("/api/vinculo").json.isNull("url"))
        assertEquals(0, c.get("/api/datos").json.getJSONArray("solsaria").length())
    }

    @Test
    fun elQrTieneQueSerHttpConIpPuertoYCodigo() {
        val puerto = pc.qr.substringAfter("127.0.0.1:").substringBefore("/")
        // The bad QR texts are a wrong scheme, no port, a path other than /i, a host name instead
        // of an IP, an empty code and plain text. Each must give error QR, and the offending text
        // is the assertion message.
        for (malo in listOf("ftp://127.0.0.1:$puerto/i#abc", "http://127.0.0.1/i#abc", "http://127.0.0.1:$puerto/otra#abc",
            "http://equipo.local:$puerto/i#abc", "http://127.0.0.1:$puerto/i#", "cualquier cosa"))
            assertEquals(malo, "QR", vincular(malo).json.getString("error"))
        // This QR is well formed but carries a code that is not the PC's; the PC answers 422
        // CODIGO, and its message must reach the phone.
        val otroCodigo = vincular("http://127.0.0.1:$puerto/i#ffff")
        assertEquals("CODIGO", otroCodigo.json.getString("error"))
        assertTrue(otroCodigo.json.getString("mensaje").startsWith("El código no es"))
        pc.desconectar()
        // With the PC offline, linking gives 503 and no URL is saved.
        assertEquals(503, vincular(pc.qr).estado)
        assertTrue(c.get("/api/vinculo").json.isNull("url"))
    }

    @Test
    fun unCambioQueLaPcYaTieneSeDescartaYUn401GuardaLaCola() {
        vincular(pc.qr)
        c.get("/api/datos")
        pc.desconectar()
        hecha("t1")
        // En la PC marcaron lo mismo: al volver no hay nada que rechazar.
        pc.cambiarAca("tareas", "t1", tarea("t1").put("hecho", true))
        // The queued t1 edit meets _v 2 on the PC, which is already done, so the phone is expected
        // to drop it instead of listing it as rejected.
        pc.conectar()
        assertEquals(0, cola().getInt("pendientes"))
        assertEquals(0, cola().getJSONArray("rechazados").length())

        pc.desconectar()
        hecha("t2")
        // La PC se reinició y ya no conoce al celular: la cola queda como está.
        val otra = ProgramaPc(pc.puerto).apply { conectar() }
        try {
            assertEquals(401, c.get("/api/datos").estado)
        } finally {
            otra.desconectar()
        }
        // A 401 must leave the queued t2 edit in place.
        assertEquals(1, cola().getInt("pendientes"))
    }
}
