/*
 * Holds one document with the same fields as the docs table columns.
 */
package app.solsaria.agenda

import org.json.JSONObject

internal class DocCopia(val col: String, val id: String, val datos: JSONObject, val version: Long,
    val actualizado: String, val por: String, val borrado: String?)
