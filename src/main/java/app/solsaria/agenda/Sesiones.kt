/*
 * Keeps session tokens in a concurrent in-memory map. Each token is 64 hex characters and maps to
 * its expiry, client IP and last-use time, all taken from the injectable clock. crear issues
 * tokens, valida checks them and refreshes last use, and ipsActivas reports recently used IPs.
 */
package app.solsaria.agenda

import java.util.concurrent.ConcurrentHashMap

/**
 * Token de sesión en memoria.
 *
 * Se reinician al cerrar la app.
 */
class Sesiones(private val reloj: () -> Long = { System.currentTimeMillis() }) {

    private class Abierta(val vence: Long, val ip: String?, @Volatile var visto: Long)

    private val abiertas = ConcurrentHashMap<String, Abierta>()

    fun crear(duracionMs: Long, ip: String? = null): String {
        val t = Seguridad.aleatorio()
        abiertas[t] = Abierta(reloj() + duracionMs, ip, reloj())
        return t
    }

    fun valida(token: String?): Boolean {
        if (token == null) return false
        val s = abiertas[token] ?: return false
        // An expired token is removed only when it is looked up here. ipsActivas skips such tokens
        // but leaves them in the map.
        if (s.vence < reloj()) { abiertas.remove(token); return false }
        s.visto = reloj()
        return true
    }

    /** IPs con sesión viva tocada hace poco. */
    fun ipsActivas(ventanaMs: Long): Set<String> {
        val ahora = reloj()
        return abiertas.values
            .filter { it.vence >= ahora && ahora - it.visto <= ventanaMs }
            .mapNotNull { it.ip }
            .toSet()
    }

    fun cerrar(token: String?) { if (token != null) abiertas.remove(token) }
    fun cerrarTodas() { abiertas.clear() }
}
