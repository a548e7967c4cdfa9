/*
 * Stand-in (stubs/): the QR scanner's options. Only the members MainActivity calls.
 */
package com.google.mlkit.vision.codescanner

class GmsBarcodeScannerOptions private constructor(val formatos: List<Int>) {
    class Builder {
        private var formatos = listOf<Int>()
        fun setBarcodeFormats(formato: Int, vararg otros: Int): Builder {
            formatos = listOf(formato) + otros.toList()
            return this
        }
        fun build() = GmsBarcodeScannerOptions(formatos)
    }
}
