package app.solsaria.agenda

/** Unidad mostrada en el calendario. */
data class UnidadCal(val id: String, val nombre: String, val color: Int, val camas: Int = 0)
