/*
 * Exercises the JavaScript bridge that MainActivity registers on its WebView as AndroidAgenda, and
 * the calls the activity makes into the page. JUnit builds a new instance for each test, so each
 * test gets a freshly resumed activity, its WebView and the bridge object taken from the shadow's
 * registered interfaces. Bridge calls are checked by their effects on the view, preferences,
 * permissions, notifications, cache files and started activities. Calls into the page are checked
 * through the last script the shadow WebView evaluated. The deep link and widget tab only reach
 * the page after cargada reports the load as finished, so those tests call it before reading js.
 */
package app.solsaria.agenda

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** El puente de la página (AndroidAgenda) y los ganchos que MainActivity le llama. */
@RunWith(RobolectricTestRunner::class)
class PuenteTest {
    /**
     * setup drives the activity through create, start and resume until it is visible, so the
     * WebView and its clients exist when the fields below read them.
     */
    private val control = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val actividad = control.get()
    /**
     * The cast expects the WebView to be the first child of the content frame; any wrapper layout
     * would break every test here.
     */
    private val web = actividad.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    /**
     * If nothing is registered under this name the cast throws, and every test fails while the
     * class is being built.
     */
    private val puente = shadowOf(web).getJavascriptInterface("AndroidAgenda") as MainActivity.Puente

    /**
     * The shadow WebView never finishes a load by itself, so this calls the activity's client as
     * if the last loaded URL had finished.
     */
    private fun cargada() = shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
    /**
     * Only the most recent evaluateJavascript script is kept, and it is null before the first one.
     * Each check on js must therefore come right after the step that should produce it.
     */
    private fun js() = shadowOf(web).lastEvaluatedJavascript

    @Test
    fun elPuenteDaVersionPantallaPreferenciasYAvisos() {
        assertEquals("1.0", puente.version())
        puente.mantenerPantalla(true)
        assertTrue(web.keepScreenOn)
        puente.guardarPref("tab", "reservas")
        assertEquals("reservas", puente.pref("tab"))
        // A key that was never saved is expected to read as an empty string, not null.
        assertEquals("", puente.pref("otra"))
        puente.pedirNotificaciones()
        assertTrue(shadowOf(actividad).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        puente.notificar("Cambiaron la agenda desde la computadora")
        val nm = actividad.getSystemService(NotificationManager::class.java)
        // "android.text" is the notification's text extra; single also checks that exactly one
        // notification was posted.
        assertEquals("Cambiaron la agenda desde la computadora",
            shadowOf(nm).allNotifications.single().extras.getString("android.text"))
        // No assertion follows, so this only checks that printing does not throw.
        puente.imprimir("Calendario")
    }

    @Test
    fun compartirCopiaLaDejaEnCacheYAbreElSelector() {
        puente.compartirCopia("mi copia/1.json", "{\"formato\":2}")
        // Both the space and the slash in the requested name become underscores, so the name
        // cannot reach outside the copias folder of the cache.
        assertEquals("{\"formato\":2}", File(actividad.cacheDir, "copias/mi_copia_1.json").readText())
        val selector = shadowOf(actividad).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        val envio = selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared URI is a content URI whose path mirrors the cache subfolder, not a file path.
        assertEquals("content://app.solsaria.agenda.archivos/copias/mi_copia_1.json", uri.toString())
    }

    @Test
    fun elEnlaceDeVinculoYElQrLleganALaPaginaCuandoCarga() {
        control.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nidus://vincular?u=http://127.0.0.1:8470&c=ab12")))
        // The link arrives before the page has loaded, so nothing has been evaluated yet.
        assertEquals(null, js())
        cargada()
        // The script joins the link's u and c as u + "/i#" + c, the same form as the computer's
        // QR. The last argument is true for a link and false for a scan, as the check after the
        // second escanear shows.
        assertEquals("window.__qr && window.__qr(${JSONObject.quote("http://127.0.0.1:8470/i#ab12")}, \"\", true)", js())
        // With agenda.qr unset, the scanner used in tests fails, so the page gets an empty URL
        // plus an error text.
        System.clearProperty("agenda.qr")
        puente.escanear()
        assertTrue(js(), js().startsWith("window.__qr && window.__qr(\"\", \"No se pudo abrir el lector"))
        System.setProperty("agenda.qr", "http://127.0.0.1:8470/i#cd34")
        // System properties are global to the JVM, so finally clears the property even if the scan
        // throws, keeping it out of later tests.
        try {
            puente.escanear()
        } finally {
            System.clearProperty("agenda.qr")
        }
        assertEquals("window.__qr && window.__qr(${JSONObject.quote("http://127.0.0.1:8470/i#cd34")}, \"\", false)", js())
    }

    @Test
    fun laPestanaDelWidgetElAtrasYElSelectorDeArchivos() {
        control.newIntent(Intent().putExtra("tab", "tareas"))
        cargada()
        // This is the same extra that tapping a widget's title sends.
        assertEquals("window.__irA && window.__irA(\"tareas\")", js())
        actividad.onBackPressed()
        // Back is passed to the page, and the page's own handler decides whether it consumed it.
        assertEquals("window.__atras ? window.__atras() : false", js())

        var elegido: Array<Uri>? = null
        // These are the smallest params the chooser needs; createIntent gives the GET_CONTENT
        // intent that the activity is expected to start for a result.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { elegido = it }, params)
        val pedido = shadowOf(actividad).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.intent.action)
        val archivo = Uri.parse("content://otra.app/copia.json")
        // receiveResult matches the pending request by its intent and answers it with one picked
        // document.
        shadowOf(actividad).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(archivo))
        // The single data URI must reach the page's callback wrapped in an array.
        assertEquals(listOf(archivo), elegido?.toList())
    }
}
