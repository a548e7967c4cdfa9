/*
 * Builds a Dibujo, a list of filled boxes and text boxes, for a booking calendar with a names
 * column on the left, one column per day and one row per bed, or per unit when it has no beds.
 * filasDe turns units into rows, and disenar lays out a window of those rows as boxes and texts.
 * plano picks sizes from the scale, pages the rows with porPagina and paginasDe, and wraps the
 * drawing and its hit rectangles in a Plano. mensaje takes the place of the grid when there are no
 * rows. Nothing is stored between calls.
 */
package app.solsaria.agenda

import java.time.LocalDate
import kotlin.math.floor

/**
 * Dibuja el calendario: columna de nombres, columnas de días, una línea por cada cama
 * (o por cabaña si no tiene camas) y las barras de las reservas.
 */
object CalendarioGrafico {

    /** Medidas base; se multiplican por la escala. */
    private const val NOMBRES = 92f  // ancho de la columna de nombres
    /**
     * DIA*esc is also the lower clamp for the day width in rotated plano, so a day column there is
     * never narrower than it, floored.
     */
    private const val DIA = 36f   // ancho de cada columna de día
    /**
     * RENGLON*esc, floored, is the row step that porPagina divides by and the fixed row height of
     * the unrotated plano.
     */
    private const val RENGLON = 36f  // alto de cada fila (línea)
    /**
     * CAB*esc, floored, is the header height passed to disenar as cabFijo in both plano layouts.
     */
    private const val CAB = 36f   // alto del encabezado con los días

    /**
     * Indexed by dayOfWeek.value - 1; ISO Monday is 1, so index 0 is Monday and 6 is Sunday.
     */
    private val INICIAL = listOf("L", "M", "M", "J", "V", "S", "D")

    /** Un texto centrado que ocupa todo el dibujo. */
    fun mensaje(ancho: Int, alto: Int, texto: String, p: Paleta): Dibujo {
        val aw = ancho.toFloat()
        val ah = alto.toFloat()
        // One Texto and no boxes; the font is the smaller of 12% of the height and 7% of the
        // width, e.g. 400×300 gives min(36, 28) = 28, and the text spans the middle 90% of the
        // width.
        return Dibujo(ancho, alto, emptyList(), listOf(
            Texto(aw * 0.05f, 0f, aw * 0.90f, ah, texto, minOf(ah * 0.12f, aw * 0.07f), p.texto, true, true)
        ))
    }

    /** Filas del plano: cada cabaña con camas va en UNA LÍNEA POR CADA cama; sin camas, una.
     *  Cada fila se guarda su UNIDAD y el NÚMERO de cama (0 = línea única sin cama). */
    fun filasDe(unidades: List<UnidadCal>): List<Pair<UnidadCal, Int>> = buildList {
        for (c in unidades) {
            // A unit with camas = 3 yields (u,1), (u,2), (u,3); camas 0 or negative yields a
            // single (u,0), so every unit gets at least one row.
            if (c.camas > 0) for (k in 1..c.camas) add(c to k) else add(c to 0)
        }
    }

    /**
     * Arma el calendario de [n] días desde [desde] en un lienzo de [ancho]×[alto].
     * @param colNomFijo/cabFijo ancho de la columna de nombres y alto de la cabecera en píxeles;
     *               si faltan, se calculan del tamaño del lienzo.
     * @param desdeFila/cuantasFilas ventana de filas que se dibuja.
     * @param filaFija alto de fila en píxeles; si falta, las filas reparten el alto disponible.
     */
    fun disenar(ancho: Int, alto: Int, unidades: List<UnidadCal>, reservas: List<ReservaCal>,
        desde: LocalDate, n: Int, hoy: LocalDate, p: Paleta, colNomFijo: Float? = null,
        cabFijo: Float? = null, desdeFila: Int = 0, cuantasFilas: Int = Int.MAX_VALUE,
        filaFija: Float? = null): Dibujo {
        val cajas = mutableListOf<Caja>()
        val textos = mutableListOf<Texto>()
        val aw = ancho.toFloat()
        val ah = alto.toFloat()
        val todas = filasDe(unidades)
        // drop/take select the page window; a window starting past the end comes out empty and
        // falls into the message below.
        val filas = todas.drop(desdeFila).take(cuantasFilas)
        if (filas.isEmpty()) return mensaje(ancho, alto, "Primero cargá tus unidades.", p)

        // Columna de nombres; el nombre más largo de la página fija el tamaño de la letra.
        val colNom = colNomFijo ?: (aw * 0.22f).coerceAtLeast(60f)
        // Left padding is 6.8% of the column width, e.g. 92 px gives about 6.3 px.
        val pad = colNom * 0.068f
        // Measured only over the rows of this page, with a floor of 6 characters so very short
        // names don't get oversized letters.
        val maxLen = (filas.maxOf { it.first.nombre.length }).coerceAtLeast(6)

        // Rejilla. Si vienen medidas fijas, se respetan.
        val colDia = (aw - colNom) / n
        // The header is at most 16% of the height and 1.9 day widths, but never under 24 px;
        // colDia assumes n > 0.
        val cabAlto = cabFijo ?: minOf(ah * 0.16f, colDia * 1.9f).coerceAtLeast(24f)
        // E.g. a height of 600 with a 60 px header and 9 rows gives 60 px per row.
        val filaAlto = filaFija ?: (ah - cabAlto) / filas.size // filas elásticas (cabe el alto)
        // Caps both the header day numbers and the guest text inside the bars at 40% of the header
        // height.
        val tTope = cabAlto * 0.40f // tope de letra de la cabecera y de las barras
        val tCab = minOf(colDia * 0.42f, tTope) // números de la cabecera de fechas

        // Fondo.
        cajas.add(Caja(0f, 0f, aw, ah, p.fondo))
        // Columnas de día: fin de semana tintado, hoy resaltado.
        for (i in 0 until n) {
            val d = desde.plusDays(i.toLong())
            val x = colNom + i * colDia
            // dayOfWeek.value 6 and 7 are Saturday and Sunday; the tint spans the full height,
            // header included.
            if (d.dayOfWeek.value >= 6) cajas.add(Caja(x, 0f, colDia, ah, p.finde))
            // Covers only the header cell; the texts added next are drawn over it and switch to
            // p.fondo on that day.
            if (d == hoy) cajas.add(Caja(x, 0f, colDia, cabAlto, p.hoy))
            // Encabezado: L/M/M/J/V/S/D + número del día (el hoy sobre la caja resaltada).
            val sobre = if (d == hoy) p.fondo else p.texto
            textos.add(Texto(x, 0f, colDia, cabAlto * 0.45f, INICIAL[d.dayOfWeek.value - 1],
                tCab * 0.75f, if (d == hoy) p.fondo else p.suave, false, true))
            // The day number starts at 42% of the header height, overlapping the initial's box
            // slightly.
            textos.add(Texto(x, cabAlto * 0.42f, colDia, cabAlto * 0.58f, d.dayOfMonth.toString(),
                tCab, sobre, true, true))
            // A 1 px vertical line at each day's left edge, from under the header to the bottom.
            cajas.add(Caja(x, cabAlto, 1f, ah - cabAlto, p.linea))
        }

        // Una línea por cama (o por cabaña sin camas): nombre a la izquierda + cama; barras.
        filas.forEachIndexed { i, (u, cama) ->
            val y = cabAlto + i * filaAlto
            cajas.add(Caja(0f, y, aw, 1f, p.linea))
            // Nombre = CABAÑA (no la cama): en la cama 2+ NO se repite (queda el renglón vacío).
            val nombre = if (cama > 1 && i > 0) "" else u.nombre
            // Letra del nombre: que el nombre más largo entre en el ancho de la columna.
            val anchoCol = colNom - pad * 1.3f
            // The smaller of 40% of the row and the width per character, taking 0.58 of the font
            // size per character, never under 9; e.g. anchoCol 80 and maxLen 10 give 80/5.8 ≈
            // 13.8.
            val fNom = minOf(filaAlto * 0.40f, anchoCol / (maxLen * 0.58f)).coerceAtLeast(9f)
            if (nombre.isNotEmpty())
                textos.add(Texto(pad, y, anchoCol, if (cama > 0) filaAlto * 0.60f else filaAlto,
                    nombre, fNom, p.texto, true))
            // With a bed, the name uses the top 60% of the row and "cama N" the bottom half at 80%
            // of the name size.
            if (cama > 0) // "cama N" bajo el nombre
                textos.add(Texto(pad, y + filaAlto * 0.5f, colNom, filaAlto * 0.5f,
                    "cama $cama", fNom * 0.8f, p.suave))

            // mod stays in range even for a negative color, e.g. -1 with 6 colors picks index 5.
            val base = p.barras[u.color.mod(p.barras.size)] // cada cabaña, su color fijo
            for (r in reservas) {
                if (u.id != r.cabana) continue
                // A reservation with cama 0 is drawn on every bed row of its unit, and a row with
                // cama 0 takes every reservation of the unit.
                if (cama > 0 && r.cama > 0 && r.cama != cama) continue // la barra de su cama
                val ini = (r.entrada.toEpochDay() - desde.toEpochDay()).toInt()
                val fin = (r.salida.toEpochDay() - desde.toEpochDay()).toInt()
                // Offsets from desde with salida exclusive: entrada 3, salida 5 fills columns 3
                // and 4; a stay ending on desde or starting at column n is skipped.
                if (fin <= 0 || ini >= n) continue // fuera del rango visible
                val x0 = colNom + maxOf(ini, 0) * colDia
                // Clipped to the visible days, e.g. ini -2, fin 4, n 7 spans from colNom to colNom
                // + 4*colDia.
                val x1 = colNom + minOf(fin, n) * colDia
                // Barra con margen arriba y abajo; adentro, quién reservó.
                val margen = filaAlto * 0.16f
                val bx = x0 + 2f
                val by = y + margen
                // The 2 px inset on each side keeps a bar ending on a day apart from one starting
                // that day.
                val bw = (x1 - x0) - 4f
                val bh = filaAlto - margen * 2f
                // Corner radius is 22% of the row height, at most 8.
                cajas.add(Caja(bx, by, bw, bh, base, minOf(filaAlto * 0.22f, 8f)))
                textos.add(Texto(bx + colDia * 0.15f, by, bw - colDia * 0.20f, bh,
                    r.quien, minOf(filaAlto * 0.38f, colDia * 0.9f, tTope).coerceAtLeast(9f), p.textoBarra, true))
            }
        }
        // Líneas debajo de la última fila.
        var yl = cabAlto + filas.size * filaAlto
        // Fills any height left under the last row with lines every filaAlto; the 0.5 px slack
        // skips a line that would land on the bottom edge.
        while (yl < ah - 0.5f) {
            cajas.add(Caja(0f, yl, aw, 1f, p.linea))
            yl += filaAlto
        }

        // Separador vertical entre la columna de nombres y los días.
        cajas.add(Caja(colNom - 2f, 0f, 2f, ah, (p.hoy and 0xFFFFFF) or (0x8C shl 24)))
        return Dibujo(ancho, alto, cajas, textos)
    }

    /** Cuántas filas entran por página a esta escala (entre 2 y 8). */
    fun porPagina(anPx: Int, esc: Float): Int {
        val paso = entero(esc * RENGLON)
        val cab = entero(esc * CAB)
        // E.g. anPx 800 and esc 2 give paso 72 and cab 72, then 728/72 = 10.1, truncated to 10 and
        // clamped to 8.
        return ((anPx - cab) / paso).toInt().coerceIn(2, 8)
    }

    /** Partición de las filas en páginas: (cantidad de páginas, filas por página).
     *  Una sola hoja si no hay nada/ya cabe.
     *  Repartidas EN PAREJO: 9 filas a 8 por página se parten como 5+4 (no 8+1). */
    fun paginasDe(filas: Int, porPagina: Int): Pair<Int, Int> {
        // No rows still yields one page, so page index 0 stays valid.
        if (filas <= 0) return 1 to 1
        val paginas = (filas + porPagina - 1) / porPagina // partición mínima que cabe
        // E.g. 17 rows at 8 per page give 3 pages of ceil(17/3) = 6, filled as 6+6+5.
        return paginas to (filas + paginas - 1) / paginas // repartidas en parejo
    }

    /** Redondea hacia abajo al píxel entero. */
    private fun entero(v: Float): Float = floor(v)

    /**
     * Arma el dibujo para una pantalla de [anPx]×[alPx] a la escala [esc]. Sin [girar], el plano
     * entero va en una sola página; girado ([horario] decide el sentido), las filas se reparten
     * en páginas y se dibuja la [pagina] pedida (desde 0). Devuelve además las cajas de la
     * cabecera y de cada fila o día, en píxeles del dibujo.
     */
    fun plano(anPx: Int, alPx: Int, esc: Float, unidades: List<UnidadCal>, reservas: List<ReservaCal>,
        desde: LocalDate, n: Int, hoy: LocalDate, p: Paleta,
        girar: Boolean, horario: Boolean, pagina: Int): Plano {
        val nFilas = filasDe(unidades).size
        if (nFilas == 0) return Plano(mensaje(anPx, alPx, "Primero cargá tus unidades.", p))
        val (paginas, porPagina) = paginasDe(nFilas, porPagina(anPx, esc))
        // An out-of-range page request is clamped to the first or last page.
        val pag = pagina.coerceIn(0, paginas - 1)
        // Negative or at least n when today lies outside the range; it is passed to Plano
        // unchanged.
        val indiceHoy = (hoy.toEpochDay() - desde.toEpochDay()).toInt() // columna de "hoy"
        if (!girar) {
            // Sin girar: todas las filas en una página, cada una de un renglón.
            val aw = anPx.toFloat()
            // The names column is esc*NOMBRES but at most 30% of the screen width.
            val col1 = entero(minOf(esc * NOMBRES, aw * 0.3f))
            val cab = entero(esc * CAB)
            val col = entero((aw - col1) / n)
            val fila = entero(esc * RENGLON)
            val anchoTotal = (col * n + col1).toInt()
            // The height is nFilas*fila + cab, so disenar's elastic row height comes out exactly
            // fila; all rows go on one drawing taller than the screen if needed.
            val d = disenar(anchoTotal, (nFilas * fila + cab).toInt(), unidades, reservas, desde, n,
                hoy, p, col1, cab)
            val cabRect = Rect(0f, 0f, anchoTotal.toFloat(), cab)
            val filasRect = List(nFilas) { Rect(0f, cab + it * fila, anchoTotal.toFloat(), fila) }
            return Plano(d, 0, cabRect, filasRect, 1, 0, nFilas, indiceHoy, fila, 1, nFilas)
        }
        // Girado: los días ocupan el alto de la pantalla y las filas se paginan a lo ancho.
        val col1 = entero(NOMBRES * esc)
        val cab = entero(CAB * esc)
        // For a week or less the day width shares alPx, clamped between DIA*esc and 1.4 times
        // that; longer ranges use DIA*esc.
        val col = if (n <= 7) entero(((alPx - col1) / n).coerceIn(DIA * esc, DIA * 1.4f * esc)) else entero(DIA * esc)
        val aw = anPx.toFloat()
        // Row height is the width left after the header divided by porPagina, capped by a bound
        // scaled by esc, and passed as filaFija.
        val fila = minOf(entero((aw - cab) / porPagina), entero(esc * 46.8f))
        val desdeFila = pag * porPagina
        // Laid out unrotated: days run along the drawing's width and its height is the screen
        // width anPx, then shown turned by giro.
        val d = disenar((n * col + col1).toInt(), anPx, unidades, reservas, desde, n, hoy, p, col1, cab,
            desdeFila, porPagina, fila)
        val giro = if (horario) 90 else -90
        val nombresRect = Rect(0f, 0f, col1, aw)
        val dias = List(n) { Rect(it * col + col1, 0f, col, aw) }
        // The visible rows are reported 1-based: page 1 of 17 rows at 6 per page gives 7 to
        // min(17, 12) = 12.
        return Plano(d, giro, nombresRect, dias, paginas, pag, nFilas, indiceHoy, col,
            desdeFila + 1, minOf(nFilas, (pag + 1) * porPagina))
    }
}
