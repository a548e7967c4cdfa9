package app.solsaria.agenda

import android.view.ViewGroup
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Ayuda de las pruebas: pedidos HTTP como los hace la página (cookie de sesión y X-Agenda: 1). */
class Cliente(val base: String, var sid: String? = null) {
    class Respuesta(val estado: Int, val texto: String, val cabeceras: Map<String, List<String>>) {
        val json: JSONObject get() = JSONObject(texto)
    }

    fun pedir(metodo: String, ruta: String, cuerpo: JSONObject? = null, extra: Map<String, String> = emptyMap()): Respuesta {
        val c = URL(base + ruta).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        c.requestMethod = metodo
        sid?.let { c.setRequestProperty("Cookie", "sid=$it") }
        if (metodo == "POST") c.setRequestProperty("X-Agenda", "1")
        extra.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (cuerpo != null) {
            c.doOutput = true
            c.outputStream.use { it.write(cuerpo.toString().toByteArray()) }
        }
        val estado = c.responseCode
        val texto = (if (estado >= 400) c.errorStream else c.inputStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
        return Respuesta(estado, texto, c.headerFields.filterKeys { it != null })
    }

    fun get(ruta: String) = pedir("GET", ruta)
    fun post(ruta: String, cuerpo: JSONObject = JSONObject()) = pedir("POST", ruta, cuerpo)

    /** Guarda un registro nuevo o editado y devuelve la respuesta. */
    fun guardar(col: String, id: String, datos: JSONObject, base: Long = 0) =
        post("/api/guardar", JSONObject().put("col", col).put("id", id).put("base", base).put("datos", datos))

    /** Entra como la WebView: canjea el token de /entrar por la cookie sid. */
    fun entrar(url: String): Respuesta {
        val r = pedir("GET", url.removePrefix(base))
        sid = r.cabeceras["Set-Cookie"]?.firstOrNull()?.substringAfter("sid=")?.substringBefore(';')
        return r
    }

    companion object {
        /** Abre la app como el usuario y devuelve la WebView. */
        fun abrir(): WebView {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        }

        /** El celular, con la sesión que le deja /entrar a la WebView. */
        fun celular(): Cliente {
            val url = shadowOf(abrir()).lastLoadedUrl
            return Cliente(url.substringBefore("/entrar")).also { it.entrar(url) }
        }
    }
}
