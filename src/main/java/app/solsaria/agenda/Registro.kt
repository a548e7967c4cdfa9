package app.solsaria.agenda

import org.json.JSONObject

/**
 * Fila con wrapper. El cuerpo del wrapper son los campos de dominio + `_v`, `_act`,
 * `_por` y `_borrado` si es tumba.
 */
internal class Registro(
    val col: String, val id: String, val datos: JSONObject,
    val version: Long, val actualizado: String, val por: String, val borrado: String?) {

    /** Cuerpo del wrapper: campos de dominio + `_v`,`_act`,`_por` (+ `_borrado` en tumba). */
    fun json(): JSONObject {
        // Copying through the string means the puts below never modify datos.
        val o = JSONObject(datos.toString())
        o.put("id", id)
        o.put("_v", version)
        o.put("_act", actualizado)
        o.put("_por", por)
        // The id and metadata keys overwrite any domain field with the same name.
        if (borrado != null) o.put("_borrado", borrado)
        return o
    }
}
