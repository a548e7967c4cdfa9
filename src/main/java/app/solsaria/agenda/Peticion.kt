/*
 * Holds one received HTTP request and derives its cookies and JSON body from it on demand.
 */
package app.solsaria.agenda

/** Pedido HTTP recibido. El cuerpo llega en bytes */
internal class Peticion(
    val metodo: String,
    val ruta: String,
    val consulta: Map<String, String>,
    val cabeceras: Map<String, String>, // en minúsculas
    val cuerpo: ByteArray,
    val ip: String                      // dirección remota
) {
    /**
     * Parsed once, on first use; with no cookie header the map is empty.
     */
    val cookies: Map<String, String> by lazy {
        (cabeceras["cookie"] ?: "").split(";").mapNotNull { par ->
            val i = par.indexOf('=')
            // Pairs lacking a name or '=' are dropped, and a repeated name keeps its last value:
            // "a=1; b; a=2" gives {a=2}.
            if (i > 0) par.substring(0, i).trim() to par.substring(i + 1).trim() else null
        }.toMap()
    }

    /**
     * Null when the body is not a JSON object.
     */
    fun json(): org.json.JSONObject? =
        runCatching { org.json.JSONObject(String(cuerpo, Charsets.UTF_8)) }.getOrNull()
}
