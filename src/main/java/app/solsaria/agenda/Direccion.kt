package app.solsaria.agenda

/** Una dirección IP con su tipo. */
data class Direccion(val tipo: String, val ip: String)
