/*
 * Stand-in (stubs/): a code read by the QR scanner's stand-in. Only the members MainActivity calls.
 */
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
