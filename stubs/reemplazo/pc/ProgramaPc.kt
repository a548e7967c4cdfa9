/*
 * Reemplazo (stubs/) del programa de la computadora al que se vincula el celular: ese programa no
 * se puede tener acá. Es chico pero trabaja de verdad: guarda una agenda en memoria y contesta solo
 * lo que el celular le manda (vincular con el código del QR, sesión, rev, datos, red, guardar y
 * borrar con control de versión, y salir). Cada línea que se escribe en su entrada lo saca de la
 * red o lo vuelve a poner, sin perder lo que tiene.
 *
 *   mvn -q compile exec:java -Dexec.mainClass=reemplazo.pc.ProgramaPcKt -Dpc.puerto=8470
 */
package reemplazo.pc

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class ProgramaPc(puertoPedido: Int) {
    private val azar = SecureRandom()
    private fun aleatorio(n: Int) = ByteArray(n).also { azar.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** Código del QR, nuevo en cada arranque. */
    private val codigo = aleatorio(8)
    private val tokens = mutableMapOf<String, String>()   // token → nombre del celular
    private val cols = listOf("solsaria", "reservas", "tareas")
    private val docs = cols.associateWith { linkedMapOf<String, JSONObject>() }
    private var rev = 0L
    private var servidor: HttpServer? = null
    var puerto = puertoPedido
        private set

    val qr: String get() = "http://127.0.0.1:$puerto/i#$codigo"
    val enlace: String get() = "nidus://vincular?u=http://127.0.0.1:$puerto&c=$codigo"
    val enLinea: Boolean get() = servidor != null
    val vinculados: Int @Synchronized get() = tokens.size

    @Synchronized
    fun conectar() {
        if (servidor != null) return
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 20)
        s.createContext("/") { ex -> ex.use { responder(it, atender(it)) } }
        s.start()
        puerto = s.address.port
        servidor = s
    }

    @Synchronized
    fun desconectar() {
        servidor?.stop(0)
        servidor = null
    }

    private class Respuesta(val estado: Int, val cuerpo: JSONObject)

    private fun error(estado: Int, codigo: String, mensaje: String) =
        Respuesta(estado, JSONObject().put("error", codigo).put("mensaje", mensaje))

    private fun responder(ex: HttpExchange, r: Respuesta) {
        val bytes = r.cuerpo.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(r.estado, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    @Synchronized
    private fun atender(ex: HttpExchange): Respuesta {
        val ruta = "${ex.requestMethod} ${ex.requestURI.path}"
        val cuerpo = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrElse { JSONObject() }
        if (ruta == "POST /api/vincular") {
            if (cuerpo.optString("codigo") != codigo) return error(422, "CODIGO", "El código no es el de este equipo. Escaneá el QR de nuevo.")
            val token = aleatorio(32)
            tokens[token] = cuerpo.optString("nombre")
            return Respuesta(200, JSONObject().put("token", token))
        }
        val sid = ex.requestHeaders.getFirst("Cookie")?.split(";")?.map { it.trim() }
            ?.firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")
        if (sid == null || sid !in tokens) return error(401, "SESION", "Este celular no está vinculado a la computadora.")
        return when (ruta) {
            "GET /api/sesion" -> Respuesta(200, JSONObject().put("autenticado", true).put("lan", false)
                .put("ip", ex.remoteAddress.address.hostAddress))
            "GET /api/rev" -> Respuesta(200, JSONObject().put("rev", rev).put("lan", false))
            "GET /api/datos" -> Respuesta(200, JSONObject().put("rev", rev).also { o ->
                for (c in cols) o.put(c, JSONArray(docs.getValue(c).values.filter { !it.has("_borrado") }))
            }.put("ultimaCopia", JSONObject.NULL))
            "GET /api/red" -> Respuesta(200, JSONObject().put("local", false).put("activo", true)
                .put("pinConfigurado", false).put("ipCelular", JSONObject.NULL).put("puerto", puerto)
                .put("url", "http://127.0.0.1:$puerto").put("direcciones", JSONArray()).put("tuIp", JSONObject.NULL))
            "POST /api/guardar" -> guardar(cuerpo.optString("col"), cuerpo.optString("id"),
                cuerpo.optJSONObject("datos") ?: JSONObject(), cuerpo.optLong("base", 0), tokens.getValue(sid))
            "POST /api/borrar" -> borrar(cuerpo.optString("col"), cuerpo.optString("id"), cuerpo.optLong("base", 0), tokens.getValue(sid))
            "POST /api/equipos/salir" -> { tokens.remove(sid); Respuesta(200, JSONObject().put("ok", true)) }
            else -> error(404, "NO_EXISTE", "Ruta desconocida.")
        }
    }

    /** 409 con la copia actual: borrada o de otra versión. */
    private fun conflicto(actual: JSONObject) = Respuesta(409, JSONObject().put("error", "CONFLICTO")
        .put("motivo", if (actual.has("_borrado")) "BORRADA" else "VERSION").put("actual", actual))

    private fun guardar(col: String, id: String, datos: JSONObject, base: Long, por: String): Respuesta {
        val tabla = docs[col] ?: return error(422, "PETICION", "Los datos enviados no son válidos.")
        if (id.isEmpty()) return error(422, "PETICION", "Los datos enviados no son válidos.")
        val actual = tabla[id]
        if (actual != null && (actual.has("_borrado") || actual.getLong("_v") != base)) return conflicto(actual)
        val doc = JSONObject(datos.toString()).put("id", id).put("_v", (actual?.getLong("_v") ?: 0L) + 1)
            .put("_act", Instant.now().toString()).put("_por", por)
        tabla[id] = doc
        rev++
        return Respuesta(200, JSONObject().put("doc", doc))
    }

    private fun borrar(col: String, id: String, base: Long, por: String): Respuesta {
        val actual = docs[col]?.get(id) ?: return error(404, "NO_EXISTE", "Ese registro no existe.")
        if (actual.has("_borrado") || actual.getLong("_v") != base) return conflicto(actual)
        val ahora = Instant.now().toString()
        actual.put("_v", actual.getLong("_v") + 1).put("_act", ahora).put("_por", por).put("_borrado", ahora)
        rev++
        return Respuesta(200, JSONObject().put("doc", actual))
    }

    /** Un cambio hecho en la computadora misma. */
    @Synchronized
    fun cambiarAca(col: String, id: String, datos: JSONObject): JSONObject =
        guardar(col, id, datos, docs[col]?.get(id)?.optLong("_v") ?: 0L, "computadora").cuerpo
}

fun main() {
    val pc = ProgramaPc(System.getProperty("pc.puerto", "8470").toInt())
    pc.conectar()
    println("Programa de la computadora (reemplazo) en http://127.0.0.1:${pc.puerto}")
    println("QR: ${pc.qr}")
    println("Enlace: ${pc.enlace}")
    println("Enter: sacarlo de la red o volver a ponerlo.")
    while (readLine() != null) {
        if (pc.enLinea) pc.desconectar() else pc.conectar()
        println(if (pc.enLinea) "En la red." else "Fuera de la red.")
    }
}
