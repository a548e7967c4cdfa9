package app.solsaria.agenda

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.io.File
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var web: WebView
    /**
     * Set by onPageFinished. Until then, tab jumps and scan or link results are queued instead of
     * run as script.
     */
    private var cargada = false
    /** Selector de archivo pedido por `<input type=file>`. */
    private var selector: ValueCallback<Array<Uri>>? = null

    companion object {
        private const val CODIGO_ARCHIVO = 41

        /** Resultado a entregar a la página, por si llega antes de que termine de cargar */
        private var pendiente: Triple<String, String, Boolean>? = null

        /** Pantalla a la que saltar cuando la página esté lista */
        private var tabPendiente: String? = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        setContentView(web)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportZoom(false)
        }

        web.addJavascriptInterface(Puente(), "AndroidAgenda")

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                request.url.host != "127.0.0.1"      // solo se navega dentro del servidor local

            override fun onPageFinished(view: WebView, url: String) {
                cargada = true
                tabPendiente?.let { destino ->
                    tabPendiente = null
                    web.evaluateJavascript("window.__irA && window.__irA(${JSONObject.quote(destino)})", null)
                }
                pendiente?.let {
                    pendiente = null
                    entregar(it.first, it.second, it.third)
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            /** Selector de archivos: cualquier app que entregue archivos. */
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // An earlier callback still waiting gets null first, so its page call is not left
                // hanging.
                selector?.onReceiveValue(null)
                selector = filePathCallback
                return try {
                    startActivityForResult(
                        Intent(Intent.ACTION_GET_CONTENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*"),
                        CODIGO_ARCHIVO
                    )
                    true
                } catch (e: Exception) {
                    // Returning false tells WebView no chooser opened, so the callback is dropped
                    // without an answer.
                    selector = null
                    false
                }
            }
        }

        val (servidor, token) = Arranque.asegurar(this)
        web.loadUrl("http://127.0.0.1:${servidor.puerto}/entrar?t=$token")
        // cargada is still false here, so anything in the launching intent is queued.
        invitacion(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Si la actividad ya vivía, el intent nuevo llega acá y no a onCreate
        setIntent(intent)
        invitacion(intent)
    }

    /** Aplica lo que llegue en el intent: una pantalla a abrir (extra `tab`) o un
     *  enlace de vinculación `nidus://vincular`. */
    private fun invitacion(intent: Intent?) {
        intent?.getStringExtra(Widgets.ABRIR)?.let { destino ->
            // Se consume al usarlo
            intent.removeExtra(Widgets.ABRIR)
            if (cargada) {
                web.evaluateJavascript("window.__irA && window.__irA(${JSONObject.quote(destino)})", null)
            } else {
                tabPendiente = destino
            }
        }
        // Se lee con getQueryParameter (ya decodificado); data se consume para que no se aplique de nuevo
        intent?.data?.let { uri ->
            if (uri.scheme == "nidus" && uri.host == "vincular") {
                // Both `u` and `c` are needed. If either is missing, data stays on the intent and
                // nothing is delivered. For example, u=h and c=123 gives "h/i#123", with the code
                // after '#'.
                val url = uri.getQueryParameter("u") ?: return
                val codigo = uri.getQueryParameter("c") ?: return
                intent.data = null
                entregar("$url/i#$codigo", "", desdeEnlace = true)
            }
        }
    }

    /**
     * JSONObject.quote turns each string into a quoted JS literal. desdeEnlace is inserted as a
     * bare true or false.
     */
    private fun entregar(texto: String, error: String, desdeEnlace: Boolean) {
        if (!cargada) {
            pendiente = Triple(texto, error, desdeEnlace)
            return
        }
        web.evaluateJavascript(
            "window.__qr && window.__qr(${JSONObject.quote(texto)}, ${JSONObject.quote(error)}, $desdeEnlace)",
            null
        )
    }

    @Deprecated("API clásica de activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CODIGO_ARCHIVO) {
            // A cancel or an empty result sends null to the page. Only the first URI is passed on.
            val uri = if (resultCode == RESULT_OK) data?.data else null
            selector?.onReceiveValue(uri?.let { arrayOf(it) })
            selector = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /** Botón atrás de Android: lo resuelve la página si puede; si no, el comportamiento normal. */
    @Deprecated("API clásica de activity")
    override fun onBackPressed() {
        // The callback gets the result as JSON text, so only the literal "true" keeps the page in
        // control. Otherwise the normal back runs later, when the callback fires.
        web.evaluateJavascript("window.__atras ? window.__atras() : false") { resultado ->
            if (resultado != "true") super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
    }

    override fun onPause() {
        web.onPause()
        // Al salir de la app se refrescan los widgets
        Widgets.actualizarTodos(this)
        super.onPause()
    }

    /** Puente JS que ve la página cargada en el WebView. */
    inner class Puente {
        /**
         * Bridge methods run on a WebView background thread, which is why view and activity work
         * below goes through runOnUiThread.
         */
        @JavascriptInterface
        fun version(): String = BuildConfigVersion.nombre(this@MainActivity)

        @JavascriptInterface
        fun mantenerPantalla(encendida: Boolean) {
            runOnUiThread { web.keepScreenOn = encendida }
        }

        /** Guarda una copia en caché y la comparte con el selector del sistema. */
        @JavascriptInterface
        fun compartirCopia(nombre: String, contenido: String) {
            runOnUiThread {
                // Any failure is swallowed, so the page gets no error.
                runCatching {
                    // Un archivo solo por vez: se limpia lo anterior antes de escribir el nuevo
                    val dir = File(cacheDir, "copias").apply { mkdirs() }
                    dir.listFiles()?.forEach { it.delete() }
                    // Each character outside A–Z, a–z, 0–9, '.', '_' and '-' becomes '_'. For
                    // example, "mi copia/1.json" becomes "mi_copia_1.json".
                    val archivo = File(dir, nombre.replace(Regex("[^A-Za-z0-9._-]"), "_"))
                    archivo.writeText(contenido, Charsets.UTF_8)
                    // The authority must match the FileProvider declared for this package, or
                    // getUriForFile throws.
                    val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.archivos", archivo)
                    startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("application/json")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .putExtra(Intent.EXTRA_SUBJECT, "Copia de la agenda de cabañas")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            "Guardar copia en…"
                        )
                    )
                }
            }
        }

        @JavascriptInterface
        fun notificar(texto: String) = Avisos.mostrar(this@MainActivity, texto)

        /** Pide el permiso de notificaciones (Android 13 en adelante) */
        @JavascriptInterface
        fun pedirNotificaciones() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                runOnUiThread {
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
                }
            }
        }

        /** Preferencias guardadas en un SharedPreferences propio */
        @JavascriptInterface
        fun pref(clave: String): String =
            getSharedPreferences("nidus", MODE_PRIVATE).getString(clave, "") ?: ""

        @JavascriptInterface
        fun guardarPref(clave: String, valor: String) {
            getSharedPreferences("nidus", MODE_PRIVATE).edit().putString(clave, valor).apply()
        }

        /** Imprime la página actual del WebView con el servicio de impresión. */
        @JavascriptInterface
        fun imprimir(titulo: String) {
            runOnUiThread {
                val manager = getSystemService(PRINT_SERVICE) as PrintManager
                manager.print(titulo, web.createPrintDocumentAdapter(titulo), null)
            }
        }

        /** Escáner QR de Google Code Scanner. El resultado vuelve a la página por window.__qr */
        @JavascriptInterface
        fun escanear() {
            runOnUiThread {
                val opciones = GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build()
                GmsBarcodeScanning.getClient(this@MainActivity, opciones)
                    .startScan()
                    .addOnSuccessListener { entregar(it.rawValue ?: "", "", desdeEnlace = false) }
                    .addOnFailureListener {
                        entregar("", "No se pudo abrir el lector de QR. Revisá que los servicios de Google Play estén actualizados.", false)
                    }
            }
        }
    }
}
