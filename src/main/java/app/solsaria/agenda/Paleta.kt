package app.solsaria.agenda

/** Colores de un tema (claro u oscuro). */
class Paleta(
    /** Fondo general */
    val fondo: Int,
    /** Texto principal */
    val texto: Int,
    /** Texto secundario */
    val suave: Int,
    /** Líneas de la grilla */
    val linea: Int,
    /** Fondo de fin de semana */
    val finde: Int,
    /** Marca del día de hoy */
    val hoy: Int,
    /** Colores de las barras */
    val barras: List<Int>,
    /** Texto sobre `barras` */
    val textoBarra: Int
) {
    companion object {
        /**
         * The literals exceed Int.MAX_VALUE and are typed Long. toInt() keeps the ARGB bits, so
         * 0xFFFFFFFF becomes -1, opaque white.
         */
        val CLARA = Paleta(
            fondo = 0xFFFCFAF6.toInt(),
            texto = 0xFF2E2824.toInt(),
            suave = 0xFF675F56.toInt(),
            linea = 0xFFD9D2C6.toInt(),
            finde = 0xFFF1ECE2.toInt(),
            hoy = 0xFFA25F35.toInt(),
            barras = listOf(
                0xFF66764A.toInt(), 0xFFA25F35.toInt(), 0xFF5A4333.toInt(), 0xFF7D6E56.toInt(),
                0xFF4F6B5E.toInt(), 0xFF8A6A2F.toInt()
            ),
            textoBarra = 0xFFFFFFFF.toInt()
        )

        /**
         * Bars here are light, so textoBarra is dark, the reverse of CLARA. Both lists hold six
         * colors.
         */
        val OSCURA = Paleta(
            fondo = 0xFF2C2824.toInt(),
            texto = 0xFFF1ECE4.toInt(),
            suave = 0xFFBDB5A9.toInt(),
            linea = 0xFF4A443D.toInt(),
            finde = 0xFF38332E.toInt(),
            hoy = 0xFFE2A786.toInt(),
            barras = listOf(
                0xFFA7B38E.toInt(), 0xFFE2A786.toInt(), 0xFFD5C7B2.toInt(),
                0xFFCDB98F.toInt(), 0xFF8FB5A6.toInt(), 0xFFE0BC6A.toInt()
            ),
            textoBarra = 0xFF221F1C.toInt()
        )
    }
}
