package app.solsaria.agenda

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * El arranque de la app en su anfitrión, Robolectric: abre MainActivity, muestra la dirección que
 * cargó la WebView (la que se abre en un navegador) y deja correr el hilo principal hasta que se lo
 * corta. No es parte de las pruebas: `mvn test -Dtest=Inicio`.
 */
@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test
    fun correr() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = (actividad.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as WebView
        println("Agenda en marcha: ${shadowOf(web).lastLoadedUrl}")
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
