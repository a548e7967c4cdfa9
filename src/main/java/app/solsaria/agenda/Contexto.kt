package app.solsaria.agenda

/** Contexto de una acción: quién, de dónde vino y a dónde fue. */
class Contexto(val por: String, val origen: String, val destino: String)
