/*
 * Rewrites each quoted "@N" in a text as the quoted LocalDate N days after hoy.
 */
package app.solsaria.agenda

import java.time.LocalDate

/**
 * Demo: reemplaza las fechas relativas a hoy ("@-2" = anteayer) por fechas reales.
 */
object Demo {
    private val RELATIVA = Regex("\"@(-?\\d+)\"")
    fun conFechas(texto: String, hoy: LocalDate): String =
        RELATIVA.replace(texto) { "\"" + hoy.plusDays(it.groupValues[1].toLong()) + "\"" }
}
