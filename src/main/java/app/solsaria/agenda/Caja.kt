package app.solsaria.agenda

/** Caja rellena de un dibujo: origen (x, y), ancho `an`, alto `al`, color y radio de las esquinas. */
data class Caja(val x: Float, val y: Float, val an: Float, val al: Float, val color: Int, val radio: Float = 0f)
