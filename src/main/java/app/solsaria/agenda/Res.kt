/*
 * Outcome of a document operation: success, conflict with the current copy, not found, or invalid
 * input.
 */
package app.solsaria.agenda

import org.json.JSONObject

// Resultado de una operación sobre un documento.
sealed class Res {
    class Ok(val doc: JSONObject) : Res()
    class Conflicto(val motivo: String, val actual: JSONObject) : Res()
    object NoExiste : Res()
    /**
     * extra carries optional structured detail alongside the error code.
     */
    class Invalido(val codigo: String, val mensaje: String, val extra: JSONObject? = null) : Res()
}
