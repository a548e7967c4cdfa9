/*
 * A reservation entry: cabin, bed number, entry and exit dates, and guest.
 */
package app.solsaria.agenda

import java.time.LocalDate

data class ReservaCal(val cabana: String, val cama: Int, val entrada: LocalDate, val salida: LocalDate, val quien: String)
