/*
 * Holds a finished drawing: its size, filled boxes and text boxes.
 */
package app.solsaria.agenda

data class Dibujo(val ancho: Int, val alto: Int, val cajas: List<Caja>, val textos: List<Texto>)
