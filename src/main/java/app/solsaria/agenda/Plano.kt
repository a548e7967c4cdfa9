package app.solsaria.agenda

/** Disposición de la planilla: encabezado, tiras y paginación. */
class Plano(
    val dibujo: Dibujo,
    val giro: Int = 0,
    val encabezado: Rect? = null,
    val tiras: List<Rect> = emptyList(),
    val paginas: Int = 1,
    val pagina: Int = 0,
    val filas: Int = 0,
    val indiceHoy: Int = 0,
    val paso: Float = 0f,
    val primera: Int = 1,
    val ultima: Int = 0
)
