package app.solsaria.agenda

/** El cuerpo excedió el tope aceptado. */
internal class CuerpoGrande : Exception()
