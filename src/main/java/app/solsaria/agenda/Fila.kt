/*
 * One widget row; Fabrica chooses its layout by encabezado first, then tarea.
 */
package app.solsaria.agenda

data class Fila(
    val texto: String,
    val detalle: String = "",
    val encabezado: Boolean = false,
    val tarea: String? = null,
)
