/*
 * Serves static site files on Android from the assets bundled with the app.
 */
package app.solsaria.agenda

import android.content.res.AssetManager

// Lee los recursos desde `assets/web/` empaquetados en el APK; si falta o falla, devuelve null.
class RecursosAndroid(private val assets: AssetManager) : Recursos {
    override fun leer(ruta: String): ByteArray? = try {
        // The stream is closed by `use` even when reading throws.
        assets.open("web/$ruta").use { it.readBytes() }
    } catch (_: Exception) {
        null
    }
}
