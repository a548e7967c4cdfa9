/*
 * Stand-in (stubs/): the result of a Google Play services call, as the QR scanner's stand-in gives
 * it. Only the members that MainActivity calls. A listener added after the result is known runs
 * at once.
 */
package com.google.android.gms.tasks

class Task<T> private constructor(private val valor: T?, private val falla: Exception?) {
    fun addOnSuccessListener(oyente: (T) -> Unit): Task<T> {
        if (falla == null) @Suppress("UNCHECKED_CAST") oyente(valor as T)
        return this
    }

    fun addOnFailureListener(oyente: (Exception) -> Unit): Task<T> {
        falla?.let(oyente)
        return this
    }

    companion object {
        fun <T> exito(valor: T) = Task(valor, null)
        fun <T> fallo(e: Exception) = Task<T>(null, e)
    }
}
