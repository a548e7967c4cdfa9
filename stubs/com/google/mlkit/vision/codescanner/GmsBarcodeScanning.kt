/*
 * Stand-in (stubs/) for the Google Code Scanner: here there is no camera nor Google Play services.
 * The "scan" answers with the text that the system property agenda.qr gives, as if that QR had
 * been read; with none set it fails, as a phone without the scanner does.
 */
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScanner internal constructor(private val opciones: GmsBarcodeScannerOptions) {
    fun startScan(): Task<Barcode> {
        val leido = System.getProperty("agenda.qr")
        return if (leido.isNullOrEmpty() || Barcode.FORMAT_QR_CODE !in opciones.formatos)
            Task.fallo(IllegalStateException("No hay lector de QR"))
        else Task.exito(Barcode(leido))
    }
}

object GmsBarcodeScanning {
    fun getClient(ctx: Context, opciones: GmsBarcodeScannerOptions) = GmsBarcodeScanner(opciones)
}
