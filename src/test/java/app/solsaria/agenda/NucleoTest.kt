/*
 * Checks Nucleo's rules by calling it directly, without HTTP. The clock is a lambda over ahora,
 * and tests move it forward to age deletions and daily copies. Every change runs under one phone
 * Contexto through helpers that wrap guardar. Results come back as Res subclasses or JSON and are
 * read with small casts.
 */
package app.solsaria.agenda

import java.io.File
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Las reglas de Nucleo en que descansan los trabajos de la agenda. */
@RunWith(RobolectricTestRunner::class)
class NucleoTest {
    /**
     * Nucleo reads this through the lambda below, so reassigning it moves time for every later
     * call.
     */
    private var ahora = Instant.parse("2027-01-01T12:00:00Z")
    private val app = RuntimeEnvironment.getApplication()
    private val copias = File(app.filesDir, "copias")
    /**
     * Uses the default database and copies folder; the phone context below stands for every
     * change.
     */
    private val n = Nucleo(Bd(app), copias) { ahora }
    private val yo = Contexto("celular", "celular", "celular")

    /**
     * base 0 marks a new record; edits pass the version they last saw.
     */
    private fun guardar(col: String, id: String, datos: JSONObject, base: Long = 0) = n.guardar(col, id, datos, base, yo)
    private fun unidad(id: String, nombre: String, camas: Int = 0) =
        guardar("solsaria", id, JSONObject().put("nombre", nombre).put("tipo", if (camas > 0) "compartida" else "cabana").put("camas", camas))
    private fun reserva(id: String, entrada: String, salida: String, cama: Int = 0, cabana: String = "u1") =
        guardar("reservas", id, JSONObject().put("cabana", cabana).put("huesped", "Ana $id").put("entrada", entrada).put("salida", salida).put("cama", cama))
    /**
     * Only active records: n.datos leaves out what sits in the trash.
     */
    private fun activos(col: String) = n.datos().getJSONArray(col).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * The casts fail the test with ClassCastException when the result is of another kind.
     */
    private fun codigo(r: Res) = (r as Res.Invalido).codigo
    private fun doc(r: Res) = (r as Res.Ok).doc

    @Test
    fun camasQueDejariaSinLugarUnaReservaSeRechazan() {
        unidad("u1", "Dormi", 4)
        // A reservation on bed 4 blocks shrinking the unit to 3 beds (CAMAS), and bed 5 is beyond
        // its 4 beds (CAMA).
        reserva("r1", "2027-01-05", "2027-01-07", cama = 4)
        val achicar = guardar("solsaria", "u1", JSONObject().put("nombre", "Dormi").put("tipo", "compartida").put("camas", 3), 1)
        assertEquals("CAMAS", codigo(achicar))
        assertEquals("CAMA", codigo(reserva("r2", "2027-01-05", "2027-01-07", cama = 5)))
        // Otro nombre igual salvo mayúsculas no vale; la misma unidad puede quedarse con el suyo.
        assertEquals("NOMBRE_REPETIDO", codigo(unidad("u2", "DORMI")))
        // Same name in other letters on the same unit, at base 1, is accepted.
        assertTrue(guardar("solsaria", "u1", JSONObject().put("nombre", "dormi").put("tipo", "compartida").put("camas", 4), 1) is Res.Ok)
    }

    @Test
    fun elSolapeEsPorCama() {
        unidad("u1", "Dormi", 4)
        assertTrue(reserva("r1", "2027-01-05", "2027-01-08", cama = 1) is Res.Ok)
        // Otra cama, las mismas fechas: entra.
        assertTrue(reserva("r2", "2027-01-05", "2027-01-08", cama = 2) is Res.Ok)
        // Sale el 8 y otro llega el 8: no chocan.
        assertTrue(reserva("r3", "2027-01-08", "2027-01-10", cama = 1) is Res.Ok)
        // La cama 0 choca con todas.
        assertEquals("SOLAPADA", codigo(reserva("r4", "2027-01-07", "2027-01-08", cama = 0)))
        // Jan 9–11 on bed 1 overlaps r3's Jan 8–10.
        assertEquals("SOLAPADA", codigo(reserva("r5", "2027-01-09", "2027-01-11", cama = 1)))
        // Editarse a sí misma no es chocar.
        assertTrue(guardar("reservas", "r1", JSONObject().put("cabana", "u1").put("huesped", "Ana").put("entrada", "2027-01-04").put("salida", "2027-01-08").put("cama", 1), 1) is Res.Ok)
    }

    @Test
    fun elTotalSaleDelPrecioPorNochesSalvoQueVengaDado() {
        unidad("u1", "Coihue")
        val base = JSONObject().put("cabana", "u1").put("huesped", "Ana").put("entrada", "2027-01-05").put("salida", "2027-01-09")
        // Jan 5 to 9 is four nights; at 30 each the total is 120, and a total sent as 100 is kept
        // as given.
        assertEquals(120.0, doc(guardar("reservas", "r1", JSONObject(base.toString()).put("precio", 30))).getDouble("total"), 0.0)
        assertEquals(100.0, doc(guardar("reservas", "r1", JSONObject(base.toString()).put("precio", 30).put("total", 100), 1)).getDouble("total"), 0.0)
        // Leaving on the arrival day gives zero nights, rejected as FECHAS.
        assertEquals("FECHAS", codigo(guardar("reservas", "r2", JSONObject(base.toString()).put("salida", "2027-01-05"))))
    }

    @Test
    fun unaTareaRepetidaHechaDejaUnaSolaSiguiente() {
        // Done, undone and done again still leave only one follow-up, 3 days later on Jan 8.
        val t = JSONObject().put("titulo", "Gas").put("fecha", "2027-01-05").put("repetir", 3)
        guardar("tareas", "t1", t)
        guardar("tareas", "t1", JSONObject(t.toString()).put("hecho", true), 1)
        guardar("tareas", "t1", JSONObject(t.toString()).put("hecho", false), 2)
        guardar("tareas", "t1", JSONObject(t.toString()).put("hecho", true), 3)
        assertEquals(listOf("2027-01-05", "2027-01-08"), activos("tareas").map { it.getString("fecha") }.sorted())
    }

    @Test
    fun unaLimpiezaHechaDejaLaUnidadLista() {
        // The unit starts dirty; finishing a cleaning task for it sets lista and bumps its version
        // to 2.
        guardar("solsaria", "u1", JSONObject().put("nombre", "Coihue").put("limpieza", "sucia"))
        val t = JSONObject().put("titulo", "Limpiar").put("tipo", "limpieza").put("fecha", "2027-01-05").put("cabana", "u1")
        guardar("tareas", "t1", t)
        assertEquals("sucia", activos("solsaria")[0].getString("limpieza"))
        guardar("tareas", "t1", JSONObject(t.toString()).put("hecho", true), 1)
        assertEquals("lista", activos("solsaria")[0].getString("limpieza"))
        assertEquals(2, activos("solsaria")[0].getInt("_v"))
    }

    @Test
    fun restaurarUnaUnidadTraeSoloLoQueSeFueConElla() {
        unidad("u1", "Coihue")
        reserva("r1", "2027-01-05", "2027-01-07")
        reserva("r2", "2027-01-10", "2027-01-12")
        // r2 is deleted a minute earlier, on its own, so it does not count as part of the unit's
        // deletion.
        n.borrar("reservas", "r2", 1, yo)
        ahora = ahora.plusSeconds(60)
        n.borrar("solsaria", "u1", 1, yo)
        // r1 can't come back alone while its unit is deleted; restoring the unit returns only r1.
        assertEquals("CABANA_BORRADA", codigo(n.restaurar("reservas", "r1", yo)))
        assertTrue(n.restaurar("solsaria", "u1", yo) is Res.Ok)
        assertEquals(listOf("r1"), activos("reservas").map { it.getString("id") })
        // Deleting an unknown id gives the single NoExiste object, compared by identity.
        assertTrue(n.borrar("reservas", "r9", 1, yo) === Res.NoExiste)
    }

    /**
     * Envelope of format 2: app tag, formato and a docs array of wrapped records.
     */
    private fun copia2(vararg docs: JSONObject) = JSONObject().put("app", "agenda-solsaria").put("formato", 2).put("docs", JSONArray(docs.toList()))
    /**
     * Record shape inside format 2: collection, id, domain data, version, timestamp, author and a
     * null borrado.
     */
    private fun reg(col: String, id: String, datos: JSONObject, version: Long, actualizado: String) =
        JSONObject().put("col", col).put("id", id).put("datos", datos).put("version", version).put("actualizado", actualizado).put("por", "celular").put("borrado", JSONObject.NULL)

    @Test
    fun lasCopiasSeLeenEnSusTresFormatosYUnaDanadaNoEntra() {
        // Three copy shapes: exportado with datos, bare collections, and format 2 with docs.
        val aplicar = { c: JSONObject -> n.aplicarCopia(c, "reemplazar", yo) }
        val cab = JSONObject().put("id", "u1").put("nombre", "Coihue").put("_v", 4)
        assertTrue(aplicar(JSONObject().put("exportado", "2026-12-01T00:00:00.000Z").put("datos", JSONObject().put("solsaria", JSONArray().put(cab)))).getBoolean("ok"))
        // Replace mode leaves only what the last copy holds, so u1 is gone.
        assertTrue(aplicar(JSONObject().put("solsaria", JSONArray().put(JSONObject().put("id", "u2").put("nombre", "Maitén")))).getBoolean("ok"))
        assertEquals(listOf("u2"), activos("solsaria").map { it.getString("id") })
        // A non-object entry "roto" spoils the whole copy: apply gives COPIA, preview fails and
        // the data stays as it was.
        val danada = copia2(reg("solsaria", "u3", JSONObject().put("nombre", "Otra"), 1, "2027-01-01T00:00:00.000Z"))
            .also { it.getJSONArray("docs").put("roto") }
        val r = aplicar(danada)
        assertFalse(r.getBoolean("ok"))
        assertEquals("COPIA", r.getString("error"))
        assertFalse(n.vistaPrevia(danada).getBoolean("ok"))
        assertEquals(listOf("u2"), activos("solsaria").map { it.getString("id") })
    }

    @Test
    fun reemplazarNoBajaVersionesYCombinarSeQuedaConLoMasNuevo() {
        unidad("u1", "Coihue")
        // These edits leave u1 at version 3.
        guardar("solsaria", "u1", JSONObject().put("nombre", "Coihue 2"), 1)
        guardar("solsaria", "u1", JSONObject().put("nombre", "Coihue 3"), 2)
        val vieja = copia2(reg("solsaria", "u1", JSONObject().put("nombre", "Coihue viejo"), 1, "2026-01-01T00:00:00.000Z"))
        // Replacing with a version-1 copy yields version 4, never lower than the current one.
        n.aplicarCopia(vieja, "reemplazar", yo)
        assertEquals(4, activos("solsaria")[0].getInt("_v"))
        guardar("solsaria", "u1", JSONObject().put("nombre", "Coihue nuevo"), 4)
        // In combine mode the copy is older than the current record, so the current one wins and
        // is listed under revisar.
        val r = n.aplicarCopia(vieja, "combinar", yo)
        assertEquals("actual", r.getJSONArray("revisar").getJSONObject(0).getString("gano"))
        assertEquals("Coihue nuevo", activos("solsaria")[0].getString("nombre"))
        // A copy stamped in 2030 is newer, so combine takes it and counts one update.
        val nueva = copia2(reg("solsaria", "u1", JSONObject().put("nombre", "Coihue de la copia"), 1, "2030-01-01T00:00:00.000Z"))
        assertEquals(1, n.aplicarCopia(nueva, "combinar", yo).getInt("actualizados"))
        assertEquals("Coihue de la copia", activos("solsaria")[0].getString("nombre"))
        // An unknown mode is refused with MODO.
        assertEquals("MODO", n.aplicarCopia(nueva, "otro", yo).getString("error"))
    }

    @Test
    fun vaciarGuardaAntesSuCopiaDeSeguridad() {
        unidad("u1", "Coihue")
        // vaciar first writes a file ending in -antes-de-vaciar.json that holds the records in
        // format 2.
        n.vaciar(yo)
        val seguridad = copias.listFiles()!!.single { it.name.endsWith("-antes-de-vaciar.json") }
        assertEquals("u1", JSONObject(seguridad.readText()).getJSONArray("docs").getJSONObject(0).getString("id"))
        assertTrue(activos("solsaria").isEmpty())
    }

    @Test
    fun iniciarHaceUnaCopiaPorDiaGuardaVeinteYPurgaLaPapelera() {
        unidad("u1", "Coihue")
        n.borrar("solsaria", "u1", 1, yo)
        // Two starts on the same day make only one daily copy.
        n.iniciar()
        n.iniciar()
        assertEquals(1, copias.listFiles()!!.count { it.name.endsWith("-diaria.json") })
        // 31 more days, one start each: the copies folder keeps 20 files, and the deletion older
        // than 30 days is purged from the trash.
        repeat(31) { ahora = ahora.plus(Duration.ofDays(1)); n.iniciar() }
        assertEquals(20, copias.listFiles()!!.size)
        assertEquals(0, n.papelera().length())
    }

    @Test
    fun laBitacoraGuardaLasUltimas500() {
        // 510 events leave the latest 500, newest first.
        repeat(510) { n.registrarEvento(yo, "evento $it") }
        assertEquals(500, n.bitacora(1000).length())
        assertEquals("evento 509", n.bitacora(1).getJSONObject(0).getString("accion"))
    }
}
