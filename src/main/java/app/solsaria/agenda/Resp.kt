/*
 * A response: status code, body bytes, content type and extra headers.
 */
package app.solsaria.agenda

internal class Resp(val estado: Int, val cuerpo: ByteArray, val tipo: String, val extra: List<Pair<String, String>> = emptyList())
