/*
 * Describes one text box to draw: its position, size, font size, color, and bold and centred
 * flags.
 */
package app.solsaria.agenda

data class Texto(
    val x: Float, val y: Float,
    val an: Float, val al: Float,        // tamaño
    val texto: String,
    val tam: Float,                      // tamaño de la fuente
    val color: Int,
    val negrita: Boolean = false,
    val centrado: Boolean = false,
)
