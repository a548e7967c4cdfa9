/*
 * Interface for switching a network on and off and reading its state as EstadoRed.
 */
package app.solsaria.agenda

import java.io.IOException

/** Enciende, apaga y consulta el estado de la red. */
interface ControlRed {
    /** Enciende y devuelve el estado resultante. */
    @Throws(IOException::class)
    fun activar(): EstadoRed
    fun desactivar()
    fun estado(): EstadoRed
}
