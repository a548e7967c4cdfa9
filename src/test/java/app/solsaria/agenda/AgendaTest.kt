/*
 * Exercises the agenda's jobs over HTTP with a phone session, the way the page calls the server.
 * The helpers build units, reservations and tasks through /api/guardar with base 0 for new
 * records, and edits pass the version last seen. Each test then checks status codes, error codes
 * and the stored doc that comes back.
 */
package app.solsaria.agenda

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Los trabajos de la agenda, por la API del servidor propio como los llama la página. */
@RunWith(RobolectricTestRunner::class)
class AgendaTest {
    /**
     * Opens MainActivity and trades the /entrar token for a sid cookie, so every request from c
     * carries the phone session.
     */
    private val c = Cliente.celular()

    /**
     * Active records of one collection, taken from the array /api/datos returns under the
     * collection's name.
     */
    private fun lista(col: String): List<JSONObject> =
        c.get("/api/datos").json.getJSONArray(col).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Units live in collection "solsaria"; returning the stored doc lets tests see fields the
     * server adds, such as _v and limpieza.
     */
    private fun unidad(id: String, nombre: String, tipo: String = "cabana", camas: Int = 0) =
        c.guardar("solsaria", id, JSONObject().put("nombre", nombre).put("tipo", tipo).put("camas", camas)).json.getJSONObject("doc")

    /**
     * extra is copied through its string, so the puts never change the caller's object; cabana,
     * huesped, dates and cama override keys of the same name in extra.
     */
    private fun reserva(id: String, cabana: String, entrada: String, salida: String, cama: Int = 0, extra: JSONObject = JSONObject()) =
        c.guardar("reservas", id, JSONObject(extra.toString()).put("cabana", cabana).put("huesped", "Ana").put("entrada", entrada).put("salida", salida).put("cama", cama))

    @Test
    fun unidadesSeCreanEditanYBorran() {
        // A new unit starts at version 1, and the test expects limpieza to be filled with "lista"
        // when it isn't sent.
        val u = unidad("u1", "Arrayán", "compartida", 6)
        assertEquals(1, u.getInt("_v"))
        assertEquals(6, u.getInt("camas"))
        assertEquals("lista", u.getString("limpieza"))
        // The edit sends base 1, the version just read.
        val editada = c.guardar("solsaria", "u1", JSONObject().put("nombre", "Arrayán").put("tipo", "compartida").put("camas", 4).put("limpieza", "sucia"), 1)
        assertEquals(200, editada.estado)
        assertEquals("sucia", editada.json.getJSONObject("doc").getString("limpieza"))
        // The name check ignores case: "ARRAYÁN" collides with "Arrayán" and gets 422
        // NOMBRE_REPETIDO.
        val repetida = c.guardar("solsaria", "u2", JSONObject().put("nombre", "ARRAYÁN"))
        assertEquals(422, repetida.estado)
        assertEquals("NOMBRE_REPETIDO", repetida.json.getString("error"))
        // After one edit the unit is at version 2, so the delete must send base 2.
        assertEquals(200, c.post("/api/borrar", JSONObject().put("col", "solsaria").put("id", "u1").put("base", 2)).estado)
        assertTrue(lista("solsaria").isEmpty())
    }

    @Test
    fun reservasConTotalYSolapeRechazado() {
        unidad("c1", "Coihue")
        // Jan 10 to 13 is three nights, and 3 × 45.5 gives total 136.5; the empty guest object is
        // dropped, leaving one entry in huespedes.
        val r = reserva("r1", "c1", "2027-01-10", "2027-01-13", extra = JSONObject().put("precio", 45.5).put("llega", "14:00")
            .put("huespedes", JSONArray().put(JSONObject().put("nombre", "Luis")).put(JSONObject())))
        assertEquals(200, r.estado)
        val doc = r.json.getJSONObject("doc")
        assertEquals(136.5, doc.getDouble("total"), 0.0)
        assertEquals(1, doc.getJSONArray("huespedes").length())
        // Jan 12–15 overlaps r1's Jan 10–13 in the same unit with bed 0, so it is rejected and
        // extra.con names r1.
        val choca = reserva("r2", "c1", "2027-01-12", "2027-01-15")
        assertEquals(422, choca.estado)
        assertEquals("SOLAPADA", choca.json.getString("error"))
        assertEquals("r1", choca.json.getJSONObject("extra").getJSONObject("con").getString("id"))
        // Editing from the returned doc at base 1 keeps its total and adds pagado.
        val pagada = c.guardar("reservas", "r1", JSONObject(doc.toString()).put("pagado", 136.5), 1)
        assertEquals(136.5, pagada.json.getJSONObject("doc").getDouble("pagado"), 0.0)
    }

    @Test
    fun tareasSeMarcanYLaRepetidaDejaLaSiguiente() {
        unidad("c1", "Coihue")
        // repetir 7 on Feb 1: marking it done should leave a second, undone task dated Feb 8.
        val datos = JSONObject().put("titulo", "Cambiar gas").put("tipo", "gas").put("fecha", "2027-02-01").put("repetir", 7).put("cabana", "c1")
        assertEquals(200, c.guardar("tareas", "t1", datos).estado)
        val hecha = c.guardar("tareas", "t1", JSONObject(datos.toString()).put("hecho", true), 1)
        assertTrue(hecha.json.getJSONObject("doc").getBoolean("hecho"))
        val tareas = lista("tareas")
        assertEquals(2, tareas.size)
        val siguiente = tareas.single { it.getString("id") != "t1" }
        assertEquals("2027-02-08", siguiente.getString("fecha"))
        assertFalse(siguiente.getBoolean("hecho"))
    }

    @Test
    fun editarUnaVersionViejaOUnBorradoDa409ConLaCopiaActual() {
        unidad("c1", "Coihue")
        // This edit moves c1 to version 2, so base 1 below is stale: 409 VERSION, with the current
        // copy under actual.
        c.guardar("solsaria", "c1", JSONObject().put("nombre", "Coihue grande"), 1)
        val vieja = c.guardar("solsaria", "c1", JSONObject().put("nombre", "Otro"), 1)
        assertEquals(409, vieja.estado)
        assertEquals("VERSION", vieja.json.getString("motivo"))
        assertEquals("Coihue grande", vieja.json.getJSONObject("actual").getString("nombre"))
        c.post("/api/borrar", JSONObject().put("col", "solsaria").put("id", "c1").put("base", 2))
        // Even with a base matching the tombstone, editing a deleted record answers 409 BORRADA.
        val borrada = c.guardar("solsaria", "c1", JSONObject().put("nombre", "Otro"), 3)
        assertEquals(409, borrada.estado)
        assertEquals("BORRADA", borrada.json.getString("motivo"))
    }

    @Test
    fun papeleraRestauraLaUnidadConLoSuyo() {
        unidad("c1", "Coihue")
        reserva("r1", "c1", "2027-03-01", "2027-03-04")
        c.guardar("tareas", "t1", JSONObject().put("titulo", "Toallas").put("fecha", "2027-03-01").put("cabana", "c1"))
        // Deleting the unit takes its reservation and task with it: one trash item, incluye 2,
        // with 30 days left.
        c.post("/api/borrar", JSONObject().put("col", "solsaria").put("id", "c1").put("base", 1))
        assertTrue(lista("reservas").isEmpty() && lista("tareas").isEmpty())
        val items = c.get("/api/papelera").json.getJSONArray("items")
        assertEquals(1, items.length())
        assertEquals(2, items.getJSONObject(0).getInt("incluye"))
        assertEquals(30, items.getJSONObject(0).getInt("diasRestantes"))
        // Restoring the unit brings back both dependents and empties the trash.
        assertEquals(200, c.post("/api/restaurar", JSONObject().put("col", "solsaria").put("id", "c1")).estado)
        assertEquals(1, lista("reservas").size)
        assertEquals(1, lista("tareas").size)
        assertEquals(0, c.get("/api/papelera").json.getJSONArray("items").length())
    }

    @Test
    fun laBitacoraDiceQuienQueYDesdeDonde() {
        unidad("c1", "Coihue")
        // The newest entry comes first, and it records the phone as its origin.
        val b = c.get("/api/bitacora").json.getJSONArray("items").getJSONObject(0)
        assertEquals("celular", b.getString("origen"))
        assertEquals("Guardó la cabaña «Coihue»", b.getString("accion"))
    }

    @Test
    fun copiaSeBajaSeRestauraYVaciarSeDeshace() {
        unidad("c1", "Coihue")
        // descargar=1 makes the copy an attachment, and taking a copy sets ultimaCopia in
        // /api/datos.
        val bajada = c.get("/api/copia?descargar=1")
        assertTrue(bajada.cabeceras["Content-Disposition"]!!.first().startsWith("attachment"))
        val copia = bajada.json
        assertEquals(2, copia.getInt("formato"))
        assertFalse(c.get("/api/datos").json.isNull("ultimaCopia"))
        unidad("c2", "Maitén")
        // The preview compares the copy with current data: c1 matches, and the copy brings nothing
        // new.
        val vista = c.post("/api/copia/vista", JSONObject().put("copia", copia)).json
        assertEquals(1, vista.getInt("iguales"))
        assertEquals(0, vista.getInt("nuevos"))
        // Replace mode leaves only the copy's records, so c2 is gone.
        val aplicada = c.post("/api/copia/aplicar", JSONObject().put("copia", copia).put("modo", "reemplazar")).json
        assertEquals(1, aplicada.getInt("agregados"))
        assertEquals(listOf("c1"), lista("solsaria").map { it.getString("id") })
        // vaciar returns how many records it removed and a restaurarCon body that /api/restaurar
        // accepts to undo it.
        val vaciada = c.post("/api/vaciar").json
        assertEquals(1, vaciada.getInt("total"))
        assertTrue(lista("solsaria").isEmpty())
        assertEquals(200, c.post("/api/restaurar", vaciada.getJSONObject("restaurarCon")).estado)
        assertEquals(1, lista("solsaria").size)
    }

    @Test
    fun demoPoneFechasRelativasAHoy() {
        // "@n" becomes hoy plus n days (@-2 → Feb 27, @10 → Mar 11); "@x" is not a number and
        // stays as it is.
        val hoy = LocalDate.of(2027, 3, 1)
        assertEquals("{\"a\":\"2027-02-27\",\"b\":\"2027-03-11\",\"c\":\"@x\"}",
            Demo.conFechas("{\"a\":\"@-2\",\"b\":\"@10\",\"c\":\"@x\"}", hoy))
    }
}
