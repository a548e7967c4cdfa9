package app.solsaria.agenda

import org.json.JSONObject

/** Error de invariante funcional. */
internal class Inv(val codigo: String, val msg: String, val extra: JSONObject? = null) : Exception(msg)
