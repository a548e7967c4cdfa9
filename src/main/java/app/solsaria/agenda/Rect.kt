package app.solsaria.agenda

// Rectángulo con origen en (x, y), ancho `an` y alto `al`.
data class Rect(val x: Float, val y: Float, val an: Float, val al: Float)
