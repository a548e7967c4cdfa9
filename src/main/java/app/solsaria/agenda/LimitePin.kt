package app.solsaria.agenda

/**
 * Anti-fuerza-bruta del PIN por IP.
 * Ventana 10 min · 5 intentos fallidos por IP o 20 global → espera hasta que el más
 * antiguo salga de la ventana.
 * Éxito resetea el contador de esa IP.
 */
class LimitePin(private val reloj: () -> Long = System::currentTimeMillis) {
    private val ventanaMs = 10 * 60_000L
    private val porIp = HashMap<String, ArrayDeque<Long>>()
    private val global = ArrayDeque<Long>()

    private fun podar(q: ArrayDeque<Long>) {
        val lim = reloj() - ventanaMs
        // An entry exactly ventanaMs old still counts; only older ones are dropped.
        while (q.isNotEmpty() && q.first() < lim) q.removeFirst()
    }

    /** Milisegundos de espera restantes ANTES de permitir acceder (0 = puede intentar). */
    @Synchronized
    fun espera(ip: String): Long {
        val intentos = porIp.getOrPut(ip) { ArrayDeque() }
        podar(intentos); podar(global)
        // At least 1, because 0 means allowed. Example: oldest failure 9 minutes ago gives 60000
        // ms.
        if (intentos.size >= 5) return (intentos.first() + ventanaMs - reloj()).coerceAtLeast(1)
        if (global.size >= 20) return (global.first() + ventanaMs - reloj()).coerceAtLeast(1)
        return 0
    }

    /** Registra un intento fallido. */
    @Synchronized
    fun fallo(ip: String) { porIp.getOrPut(ip) { ArrayDeque() }.addLast(reloj()); global.addLast(reloj()) }

    /** Éxito: limpia el contador de esa IP. */
    @Synchronized
    fun acierto(ip: String) { porIp.remove(ip) }
}
