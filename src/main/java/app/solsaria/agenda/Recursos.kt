/*
 * Reads a static site file by relative path, returning bytes or null.
 */
package app.solsaria.agenda

// Lectura de los recursos estáticos del sitio.
fun interface Recursos {
    fun leer(ruta: String): ByteArray?
}
