/*
 * Keeps the agenda's units ("solsaria"), bookings ("reservas") and tasks ("tareas") as rows of the
 * docs table, each with a version, timestamp, author and deletion mark, and runs every public
 * method under @Synchronized with timestamps taken from reloj. Edits go through guardar, borrar,
 * restaurar, vaciar and aplicarCopia. Each one validates with limpiar, compares the caller's base
 * version with the stored one, bumps the "rev" counter in config and appends to the bitacora table
 * inside bd.transaccion. Deleting stamps borrado instead of removing the row, so rows sharing a
 * stamp form one trash batch until purgarVencidos drops them after DIAS_PAPELERA days. The config
 * table also stores the PIN, the PC link, mirrored PC texts and rejected changes, and the cola
 * table queues bodies in order.
 */
package app.solsaria.agenda

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

// ─── Núcleo: sync, bitácora, papelera, copias y conflictos ───────────────────

class Nucleo(
    private val bd: Bd,
    private val dirCopias: File,
    private val reloj: () -> Instant = { Instant.now() },
) {
    companion object {
        /**
         * Trash retention in days; purgarVencidos turns it into 2,592,000 seconds, and papelera
         * counts down from it.
         */
        const val DIAS_PAPELERA = 30L

        /** Las colecciones que componen la agenda. */
        val COLS = listOf("solsaria", "reservas", "tareas")
        /**
         * Allowed task types; limpiar stores any other value as "otro".
         */
        val TIPOS = setOf("gas", "agua", "luz", "desayuno", "toallas", "limpieza", "otro")
        /**
         * Allowed unit types; limpiar stores any other value as "cabana".
         */
        val TIPOS_UNIDAD = setOf("cabana", "habitacion", "compartida")
        /**
         * Allowed cleaning states; limpiar stores any other value as "lista".
         */
        val LIMPIEZA = setOf("lista", "sucia", "bloqueada")
        /**
         * Ids of 1 to 40 letters, digits, underscores or hyphens; idValido also requires the
         * collection to be one of COLS.
         */
        private val ID_OK = Regex("^[A-Za-z0-9_-]{1,40}$")
        /**
         * 24-hour time with a two-digit hour: "09:30" and "23:59" pass, while "9:30" and "24:00"
         * fail.
         */
        private val HORA_OK = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
        /**
         * Format of the actualizado and borrado stamps. Its fixed width in UTC makes string order
         * match time order, which the SQL comparisons and the `>` checks on actualizado depend on.
         */
        private val FMT_TS = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        /**
         * Stamp for backup file names; sorting the names then sorts agenda files by time, which
         * autocopia relies on when pruning.
         */
        private val FMT_ARCHIVO = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)

        /** Dos reservas chocan solo si van a la misma cama.
         *  Cama 0 significa «cualquiera» y choca con todas. */
        private fun mismaCama(a: Int, b: Int): Boolean = a == 0 || b == 0 || a == b

        /**
         * Day prefix that iniciar looks for in existing file names to detect today's daily backup.
         */
        private val FMT_DIA = DateTimeFormatter
            .ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC)
    }

    val sesiones = Sesiones()
    val limitePin = LimitePin()

    /** Token del panel local. Se genera al crear el núcleo y vive solo en memoria. */
    val tokenLocal: String = Seguridad.aleatorio()

    // Runs every schema statement at construction, before any method queries docs, config,
    // bitacora or cola.
    init {
        for (s in Esquema.SENTENCIAS) bd.ejecutar(s)
    }

    // ── copia automática al abrir ──
    @Synchronized
    fun iniciar() {
        // Purges expired trash before exporting, so the daily copy doesn't carry rows past their
        // retention.
        purgarVencidos()
        // Today is the UTC day, so the check for an existing daily copy switches at UTC midnight.
        val hoy = FMT_DIA.format(reloj())
        // listFiles gives null when the directory doesn't exist yet; that counts as "no copy", and
        // autocopia creates the directory.
        val yaHay = dirCopias.listFiles()
            ?.any { it.name.startsWith("agenda-$hoy") && it.name.endsWith("-diaria.json") }
            ?: false
        // Any failure inside autocopia becomes null, so a failed backup doesn't stop startup.
        if (!yaHay) autocopia("diaria")
    }

    // Every stored timestamp comes from here, so a fixed reloj makes them predictable.
    private fun ahora(): String = FMT_TS.format(reloj())

    // ── config clave/valor ──
    private fun cfg(k: String): String? =
        bd.consultar("SELECT v FROM config WHERE k=?", k).firstOrNull()?.get("v") as String?

    private fun setCfg(k: String, v: String) {
        // On a unique-key conflict, INSERT OR REPLACE replaces the existing row instead of
        // failing.
        bd.ejecutar("INSERT OR REPLACE INTO config(k,v) VALUES(?,?)", k, v)
    }

    // A missing or non-numeric rev counts as 0, so the first bump stores "1". Each operation that
    // changes docs calls this once per transaction, and vaciar calls it only when it moved
    // something.
    private fun bump() = setCfg("rev", ((cfg("rev")?.toLongOrNull() ?: 0L) + 1L).toString())

    // ── lectura de registros ──
    private fun aRegistro(m: Map<String, Any?>) = Registro(
        col = m["col"] as String,
        id = m["id"] as String,
        datos = JSONObject(m["datos"] as String),
        version = (m["version"] as Number).toLong(),
        actualizado = m["actualizado"] as String,
        por = m["por"] as String,
        borrado = m["borrado"] as String?,
    )

    /** Lee un registro por colección e id, esté borrado o no. */
    private fun leer(col: String, id: String): Registro? =
        bd.consultar("SELECT * FROM docs WHERE col=? AND id=?", col, id).firstOrNull()?.let(::aRegistro)

    // Only rows without a deletion mark, oldest change first. Name, bed and date checks look only
    // at these, so trashed rows never block an edit.
    private fun activos(col: String): List<Registro> =
        bd.consultar("SELECT * FROM docs WHERE col=? AND borrado IS NULL ORDER BY actualizado", col)
            .map(::aRegistro)

    // The label field depends on the collection, and any collection other than the first two is
    // treated as a task. optString gives "" when the field is missing.
    private fun nombreDe(col: String, d: JSONObject): String = d.optString(
        when (col) {
            "solsaria" -> "nombre"
            "reservas" -> "huesped"
            else -> "titulo"
        },
    )

    private fun articulo(col: String): String = when (col) {
        "solsaria" -> "la cabaña"
        "reservas" -> "la reserva"
        else -> "la tarea"
    }

    // ── bitácora ──
    private fun registrar(c: Contexto, accion: String) {
        // Plain insert with no transaction of its own; guardar, borrar and the others call it
        // inside theirs.
        bd.ejecutar(
            "INSERT INTO bitacora(cuando,origen,destino,accion) VALUES(?,?,?,?)",
            ahora(), c.origen, c.destino, accion,
        )
        // Keeps the last 500 by number: if the largest n is 1200, rows with n ≤ 700 are deleted.
        bd.ejecutar("DELETE FROM bitacora WHERE n <= (SELECT MAX(n) FROM bitacora) - 500")
    }

    /** Asienta en la bitácora un hecho suelto, dentro de su propia transacción. */
    @Synchronized
    fun registrarEvento(c: Contexto, accion: String) {
        // Wraps the single log insert and trim in a transaction, because this path has no
        // surrounding one.
        bd.transaccion { registrar(c, accion) }
    }

    // ── ayudas de validación de campos ──
    private fun texto(o: JSONObject, k: String, max: Int): String =
        if (o.isNull(k)) "" else o.optString(k, "").trim().take(max)

    // Null or missing gives def unchanged. A value out of range is clamped, not rejected:
    // capacidad 150 becomes 99. A value optInt can't read also falls back to def.
    private fun entero(o: JSONObject, k: String, min: Int, max: Int, def: Int): Int =
        if (o.isNull(k)) def else o.optInt(k, def).coerceIn(min, max)

    // Accepts only ISO year-month-day text that names a real day, so month 02 day 30 fails.
    private fun fechaOk(s: String): Boolean =
        runCatching { LocalDate.parse(s) }.isSuccess

    /** Plata: siempre en positivo, redondeada a centavos, y con tope. */
    private fun monto(o: JSONObject, k: String): Double {
        // Null or missing is 0.
        if (o.isNull(k)) return 0.0
        // A value optDouble can't read becomes 0 as well.
        val n = o.optDouble(k, 0.0)
        if (n.isNaN() || n.isInfinite()) return 0.0
        // Negatives become 0 and values above 10^9 are capped before rounding to cents: 19.999
        // becomes 20.0 and -5 becomes 0.0.
        return Math.round(n.coerceIn(0.0, 1_000_000_000.0) * 100) / 100.0
    }

    // Same counter that bump increments; 0 until the first write.
    @Synchronized
    fun rev(): Long = cfg("rev")?.toLongOrNull() ?: 0L

    /** Estado de la agenda: los registros activos de cada colección. */
    @Synchronized
    fun datos(): JSONObject {
        // Snapshot that clients receive: the current rev plus the active rows of each collection.
        val nube = JSONObject()
        nube.put("rev", rev())
        // One array per collection, holding active rows only, in order of last change.
        for (c in COLS) nube.put(c, JSONArray().also { a -> activos(c).forEach { a.put(it.json()) } })
        // Último momento en que se guardó una copia.
        nube.put("ultimaCopia", cfg("ultima_copia") ?: JSONObject.NULL)
        return nube
    }

    @Synchronized
    fun bitacora(limite: Int = 100): JSONArray {
        val a = JSONArray()
        bd.consultar("SELECT * FROM bitacora ORDER BY n DESC LIMIT ?", limite).forEach { b ->
            a.put(
                JSONObject()
                    .put("cuando", b["cuando"]).put("origen", b["origen"])
                    .put("destino", b["destino"]).put("accion", b["accion"]),
            )
        }
        return a
    }

    // ─── normalización de campos ────────────────────────────────────────────

    /** Normaliza los campos de un registro. Tira [Inv] si no pasa. */
    private fun limpiar(col: String, id: String, c: JSONObject, verificar: Boolean): JSONObject {
        // Builds a new object from the known fields only, so unknown keys in c never reach
        // storage. With verificar=true it also checks against other active rows (names, beds,
        // overlaps, existing units); with false only the per-field rules apply. The result's
        // fields depend only on the input, so comparing two limpiar outputs ignores defaults and
        // clamping.
        val o = JSONObject()
        when (col) {
            "solsaria" -> {
                val nombre = texto(c, "nombre", 40)
                if (nombre.isEmpty()) throw Inv("NOMBRE", "Escribí el nombre.")
                if (verificar) {
                    // Case-insensitive match that leaves out the row being edited, so saving a
                    // unit under its own name passes.
                    if (activos("solsaria").any { it.id != id && it.datos.optString("nombre").equals(nombre, true) })
                        throw Inv("NOMBRE_REPETIDO", "Ya hay una unidad con ese nombre.")
                }
                val tipo = texto(c, "tipo", 20).let { if (it in TIPOS_UNIDAD) it else "cabana" }
                // Only shared rooms count beds: clamped to 1–30, default 4. Every other type
                // stores 0.
                val camas = if (tipo == "compartida") entero(c, "camas", 1, 30, 4) else 0
                if (verificar) {
                    // Achicar la habitación no puede dejar reservas en camas que ya no existen.
                    val hueca = activos("reservas").any {
                        // For non-shared units camas is 0, so any booking here with a bed above 0
                        // blocks. A shared room going from 6 to 4 beds fails while a booking sits
                        // in bed 5.
                        it.datos.optString("cabana") == id && it.datos.optInt("cama") > camas
                    }
                    if (hueca) throw Inv("CAMAS", "Hay reservas en camas que dejarían de existir. Cambialas antes de sacar camas.")
                }
                // Color is clamped to 0–5, and "solo" keeps "mujeres" only for shared rooms,
                // otherwise "".
                o.put("nombre", nombre).put("color", entero(c, "color", 0, 5, 0))
                    .put("tipo", tipo)
                    .put("categoria", texto(c, "categoria", 30))
                    .put("capacidad", entero(c, "capacidad", 0, 99, 0))
                    .put("camas", camas)
                    .put("solo", if (tipo == "compartida" && texto(c, "solo", 10) == "mujeres") "mujeres" else "")
                    .put("limpieza", texto(c, "limpieza", 20).let { if (it in LIMPIEZA) it else "lista" })
            }
            "reservas" -> {
                val cabana = texto(c, "cabana", 40)
                val huesped = texto(c, "huesped", 80)
                // After fechaOk passes, both dates are ISO strings of equal length, so comparing
                // the strings orders the days.
                val entrada = texto(c, "entrada", 10)
                val salida = texto(c, "salida", 10)
                if (huesped.isEmpty()) throw Inv("HUESPED", "Escribí el nombre del huésped.")
                if (!fechaOk(entrada) || !fechaOk(salida)) throw Inv("FECHAS", "Elegí las dos fechas.")
                // Rejects zero-night stays: equal dates fail here.
                if (salida <= entrada) throw Inv("FECHAS", "La salida tiene que ser después de la entrada.")
                val llega = texto(c, "llega", 5)
                val sale = texto(c, "sale", 5)
                if (llega.isNotEmpty() && !HORA_OK.matches(llega)) throw Inv("HORA", "La hora de llegada no es válida.")
                if (sale.isNotEmpty() && !HORA_OK.matches(sale)) throw Inv("HORA", "La hora de salida no es válida.")
                // Bed 0 means "any bed", and mismaCama makes it clash with every bed of the unit.
                var cama = entero(c, "cama", 0, 30, 0)
                if (verificar) {
                    // The booking must point to an active unit; a trashed unit counts as missing.
                    val u = activos("solsaria").firstOrNull { it.id == cabana }
                        ?: throw Inv("CABANA", "Elegí dónde se aloja.")
                    // Non-shared units always store bed 0. Shared rooms reject a bed number above
                    // their count.
                    if (u.datos.optString("tipo") != "compartida") cama = 0
                    else if (cama > u.datos.optInt("camas")) throw Inv("CAMA", "Esa cama no existe en la habitación.")
                    // Stays are half-open, so one that ends on the day another begins doesn't
                    // clash: salida > entrada is false when both are the same day.
                    val choca = activos("reservas").firstOrNull {
                        it.id != id && it.datos.optString("cabana") == cabana &&
                            mismaCama(cama, it.datos.optInt("cama")) &&
                            entrada < it.datos.optString("salida") && salida > it.datos.optString("entrada")
                    }
                    // The extra object lets the client show which booking is in the way.
                    if (choca != null) throw Inv(
                        "SOLAPADA", "Ya está ocupada en esas fechas.",
                        JSONObject().put(
                            "con", JSONObject()
                                .put("id", choca.id)
                                .put("huesped", choca.datos.optString("huesped"))
                                .put("entrada", choca.datos.optString("entrada"))
                                .put("salida", choca.datos.optString("salida"))
                                .put("cama", choca.datos.optInt("cama")),
                        ),
                    )
                }
                val precio = monto(c, "precio")
                var total = monto(c, "total")
                // The total is filled in only when none was given: 3 nights at a precio of 1500
                // gives 4500.0. A total that was given is kept, even if it differs from nights ×
                // price.
                if (total == 0.0 && precio > 0.0) {
                    val noches = java.time.temporal.ChronoUnit.DAYS.between(
                        LocalDate.parse(entrada), LocalDate.parse(salida),
                    )
                    total = Math.round(noches * precio * 100) / 100.0
                }
                // Keeps at most the first 20 entries, skips entries that aren't objects, and drops
                // those with name, surname and id number all empty.
                val huespedes = JSONArray()
                c.optJSONArray("huespedes")?.let { src ->
                    for (i in 0 until minOf(src.length(), 20)) {
                        val h = src.optJSONObject(i) ?: continue
                        val nombre = texto(h, "nombre", 80)
                        val apellido = texto(h, "apellido", 80)
                        val dni = texto(h, "dni", 20)
                        if (nombre.isEmpty() && apellido.isEmpty() && dni.isEmpty()) continue
                        huespedes.put(
                            JSONObject().put("nombre", nombre).put("apellido", apellido).put("dni", dni),
                        )
                    }
                }
                // The main guest's apellido and dni are stored next to the huespedes list, not
                // inside it.
                o.put("cabana", cabana).put("huesped", huesped).put("apellido", texto(c, "apellido", 80)).put("dni", texto(c, "dni", 20))
                    .put("telefono", texto(c, "telefono", 30))
                    .put("entrada", entrada).put("salida", salida)
                    .put("llega", llega).put("sale", sale)
                    .put("personas", entero(c, "personas", 0, 99, 0))
                    .put("nota", texto(c, "nota", 500))
                    .put("precio", precio).put("total", total).put("pagado", monto(c, "pagado"))
                    .put("huespedes", huespedes)
                    .put("cama", cama)
                    .put("grupo", texto(c, "grupo", 40))
            }
            else -> {
                // The unit is optional for tasks. When it is given and verificar is on, it must be
                // an active unit.
                val cabana = texto(c, "cabana", 40)
                val titulo = texto(c, "titulo", 120)
                val fecha = texto(c, "fecha", 10)
                val hora = texto(c, "hora", 5)
                // Unknown task types become "otro" instead of failing.
                val tipo = texto(c, "tipo", 20).let { if (it in TIPOS) it else "otro" }
                if (titulo.isEmpty()) throw Inv("TITULO", "Escribí qué hay que hacer.")
                if (!fechaOk(fecha)) throw Inv("FECHAS", "Elegí la fecha.")
                if (hora.isNotEmpty() && !HORA_OK.matches(hora)) throw Inv("HORA", "La hora no es válida.")
                if (verificar && cabana.isNotEmpty() && activos("solsaria").none { it.id == cabana })
                    throw Inv("CABANA", "Esa unidad ya no existe.")
                // repetir is the number of days until the next occurrence (0–365, with 0 meaning
                // no repeat), and guardar reads it when hecho changes to true.
                o.put("cabana", cabana).put("tipo", tipo).put("titulo", titulo)
                    .put("fecha", fecha).put("hora", hora)
                    .put("repetir", entero(c, "repetir", 0, 365, 0))
                    .put("hecho", c.optBoolean("hecho", false))
                    .put("generada", c.optBoolean("generada", false))
            }
        }
        return o
    }

    // ─── guardar / borrar con control de versión ────────────────────────────

    private fun idValido(col: String, id: String) = col in COLS && ID_OK.matches(id)

    // Always clears borrado, so writing a trashed row's key brings it back. The caller picks the
    // version.
    private fun escribir(col: String, id: String, datos: JSONObject, version: Long, ts: String, por: String) {
        bd.ejecutar(
            "INSERT OR REPLACE INTO docs(col,id,datos,version,actualizado,por,borrado) " +
                "VALUES(?,?,?,?,?,?,NULL)",
            col, id, datos.toString(), version, ts, por,
        )
    }

    /**
     * Crea o actualiza un registro verificando que no choque con otro cambio hecho
     * en paralelo. Devuelve [Res] indicando cómo quedó.
     */
    @Synchronized
    fun guardar(col: String, id: String, campos: JSONObject, base: Long, c: Contexto): Res {
        // A bad collection or id is rejected before any transaction starts.
        if (!idValido(col, id)) return Res.Invalido("PETICION", "Los datos enviados no son válidos.")
        return try {
            bd.transaccion {
                // With no stored row, base is ignored and the record is created with version 1.
                val existente = leer(col, id)
                if (existente != null) {
                    // A trashed row or a stale base returns Conflicto carrying the stored row, so
                    // the client can compare it with its own edit.
                    if (existente.borrado != null) return@transaccion Res.Conflicto("BORRADA", existente.json())
                    if (existente.version != base) return@transaccion Res.Conflicto("VERSION", existente.json())
                }
                // An Inv thrown here leaves bd.transaccion and is turned into Invalido by the
                // catch at the end.
                val d = limpiar(col, id, campos, true)
                // Marcar como hecha una tarea repetitiva crea la próxima ocurrencia.
                // Una tarea generada así no encadena otra encima.
                val generada = existente?.datos?.optBoolean("generada", false) == true
                // Chains only when the task changes from not done to done, repeats, and neither
                // the incoming nor the stored copy is marked generada.
                val encadena = col == "tareas" && d.optBoolean("hecho") &&
                    existente?.datos?.optBoolean("hecho", false) != true &&
                    d.optInt("repetir") > 0 && !d.optBoolean("generada") && !generada
                // The finished task is marked generada, so unchecking and rechecking it doesn't
                // create a second follow-up.
                if (col == "tareas" && (generada || encadena)) d.put("generada", true)
                val ts = ahora()
                // Versions only grow: the stored version plus 1, or 1 for a new record.
                val v = (existente?.version ?: 0L) + 1
                escribir(col, id, d, v, ts, c.por)
                registrar(c, "Guardó ${articulo(col)} «${nombreDe(col, d)}»")
                if (encadena) {
                    // The next date is the task's date plus repetir days: a task on the 10th with
                    // repetir 7 gets the 17th.
                    val proxima = LocalDate.parse(d.optString("fecha"))
                        .plusDays(d.optInt("repetir").toLong()).toString()
                    // The follow-up copies the already-cleaned fields, starts undone and with
                    // generada false, so it can chain in turn when it is finished.
                    val siguiente = JSONObject(d.toString())
                        .put("fecha", proxima).put("hecho", false).put("generada", false)
                    val prefijo = id.take(30)
                    val seg = reloj().toEpochMilli().toString(36)
                    // The id is up to 30 characters of the original, a hyphen, and the millisecond
                    // clock in base 36 (8 characters below about 2.8 × 10^12), cut to 40 so it
                    // still matches ID_OK.
                    val siguienteId = "$prefijo-$seg".take(40)
                    escribir("tareas", siguienteId, siguiente, 1, ts, c.por)
                    registrar(c, "Anotó la próxima «${d.optString("titulo")}» para el $proxima")
                }

                // Una limpieza recién marcada como hecha deja la cabaña en "lista".
                val cabanaId = d.optString("cabana")
                // Acts only when the task changes to done: re-saving a task that was already done
                // doesn't touch the unit again.
                if (col == "tareas" && d.optString("tipo") == "limpieza" && cabanaId.isNotEmpty() &&
                    d.optBoolean("hecho") && existente?.datos?.optBoolean("hecho", false) != true
                ) {
                    // Skips a unit that is trashed or already "lista". Otherwise it writes the
                    // unit with its version plus 1, so a pending edit of that unit against the old
                    // version gets a VERSION conflict.
                    leer("solsaria", cabanaId)?.let { u ->
                        if (u.borrado == null && u.datos.optString("limpieza") != "lista") {
                            escribir("solsaria", u.id, JSONObject(u.datos.toString()).put("limpieza", "lista"), u.version + 1, ts, c.por)
                            registrar(c, "«${u.datos.optString("nombre")}» quedó lista")
                        }
                    }
                }
                // One rev bump covers the task, its follow-up and the unit change together.
                bump()
                // Reads the row back so the reply carries the stored version and timestamp.
                Res.Ok(leer(col, id)!!.json())
            }
        } catch (e: Inv) {
            // Passes along the code, the message and any extra detail, such as the clashing
            // booking.
            Res.Invalido(e.codigo, e.msg, e.extra)
        }
    }

    // Only marks the row: the data stays, the version goes up and borrado gets ts. Rows that share
    // ts form one batch for restaurar.
    private fun marcarBorrado(f: Registro, ts: String, por: String) {
        bd.ejecutar(
            "UPDATE docs SET borrado=?, version=version+1, actualizado=?, por=? WHERE col=? AND id=?",
            ts, ts, por, f.col, f.id,
        )
    }

    @Synchronized
    fun borrar(col: String, id: String, base: Long, c: Contexto): Res {
        // Unlike guardar, a missing row is NoExiste, and base must match the stored version.
        if (!idValido(col, id)) return Res.Invalido("PETICION", "Los datos enviados no son válidos.")
        return bd.transaccion {
            val f = leer(col, id) ?: return@transaccion Res.NoExiste
            if (f.borrado != null) return@transaccion Res.Conflicto("BORRADA", f.json())
            if (f.version != base) return@transaccion Res.Conflicto("VERSION", f.json())
            // One stamp for the unit and its dependants, so they can later be found together by
            // borrado.
            val ts = ahora()
            marcarBorrado(f, ts, c.por)
            // Al mover una cabaña a la papelera, todo lo que la tenía reservada
            // o programada se mueve con ella —y vuelve junto si la restaurás—.
            var incluidos = 0
            // Only active bookings and tasks pointing at this unit move with it. Ones already
            // trashed keep their own earlier stamp.
            if (col == "solsaria") for (hijo in listOf("reservas", "tareas")) {
                activos(hijo).filter { it.datos.optString("cabana") == id }.forEach {
                    marcarBorrado(it, ts, c.por); incluidos++
                }
            }
            bump()
            // The log line is written after the bump and counts the dependants moved: deleting a
            // unit with 2 bookings and 1 task logs 3.
            registrar(
                c, "Eliminó ${articulo(col)} «${nombreDe(col, f.datos)}»" +
                    (if (incluidos > 0) " y $incluidos registros de esa cabaña" else ""),
            )
            // The reply is the row with its deletion mark and new version.
            Res.Ok(leer(col, id)!!.json())
        }
    }

    @Synchronized
    fun restaurar(col: String, id: String, c: Contexto): Res {
        // Restoring needs no base version. A trashed row can only change through here.
        if (!idValido(col, id)) return Res.Invalido("PETICION", "Los datos enviados no son válidos.")
        return try {
            bd.transaccion {
                val f = leer(col, id) ?: return@transaccion Res.NoExiste
                // A row that isn't trashed is returned as it is, with no version change, bump or
                // log. Otherwise idLote is its deletion stamp.
                val idLote = f.borrado ?: return@transaccion Res.Ok(f.json())
                val activas = activos("solsaria")
                // A booking gets full validation again, so a booking that now overlaps or has a
                // missing bed is refused instead of restored.
                if (col == "reservas") {
                    if (activas.none { it.id == f.datos.optString("cabana") })
                        throw Inv("CABANA_BORRADA", "Esa reserva es de una cabaña eliminada. Restaurá primero la cabaña.")
                    limpiar("reservas", id, f.datos, true)
                } else if (col == "tareas") {
                    // Tasks only need their unit, if they have one, to be active; their other
                    // fields aren't checked again.
                    val cabana = f.datos.optString("cabana")
                    if (cabana.isNotEmpty() && activas.none { it.id == cabana })
                        throw Inv("CABANA_BORRADA", "Esa tarea es de una cabaña eliminada. Restaurá primero la cabaña.")
                } else {
                    // Re-checks the names of every cabin that comes back with this mark (a whole
                    // emptied batch shares it), since another cabin may have taken one meanwhile.
                    bd.consultar("SELECT * FROM docs WHERE col=? AND borrado=?", "solsaria", idLote).map(::aRegistro)
                        .forEach { limpiar("solsaria", it.id, it.datos, true) }
                }
                val ts = ahora()
                // Restores every row of any collection with the same stamp, the unit's dependants
                // included. After vaciar, that is the whole emptied agenda.
                if (col == "solsaria") {
                    // Mismo momento que el borrado: vuelve la unidad y todo lo que se
                    // fue con ella (los registros comparten la marca de borrado).
                    bd.ejecutar(
                        "UPDATE docs SET borrado=NULL, version=version+1, actualizado=?, por=? WHERE borrado=?",
                        ts, c.por, idLote,
                    )
                } else {
                    // Other collections restore only the single row.
                    bd.ejecutar(
                        "UPDATE docs SET borrado=NULL, version=version+1, actualizado=?, por=? WHERE col=? AND id=?",
                        ts, c.por, col, id,
                    )
                }
                bump()
                // The log uses the label from before restoring, which is the same text, because
                // restoring only changes the mark.
                registrar(c, "Restauró ${articulo(col)} «${nombreDe(col, f.datos)}»")
                Res.Ok(leer(col, id)!!.json())
            }
        } catch (e: Inv) {
            // Errors from the checks above come back as Invalido, the same way as in guardar.
            Res.Invalido(e.codigo, e.msg, e.extra)
        }
    }

    @Synchronized
    fun vaciar(c: Contexto): JSONObject {
        // Red de seguridad fuera de la transacción: la copia se escribe antes de tocar nada.
        autocopia("antes-de-vaciar")
        return bd.transaccion {
            val ts = ahora()
            // The active units read before marking; the first one is returned as the handle for
            // undoing.
            val solsaria = activos("solsaria")
            var total = 0
            // Every active row gets the same ts, so restoring any unit of this batch brings back
            // everything (see restaurar).
            for (col in COLS) activos(col).forEach { marcarBorrado(it, ts, c.por); total++ }
            // An agenda that was already empty leaves rev and the log unchanged but still returns
            // total 0.
            if (total > 0) {
                bump()
                registrar(c, "Vació la agenda ($total registros a la papelera)")
            }
            // restaurarCon is null when there were no units, since tasks and bookings alone give
            // no single row that restores the batch.
            JSONObject().put("total", total).put(
                "restaurarCon",
                solsaria.firstOrNull()?.let { JSONObject().put("col", "solsaria").put("id", it.id) }
                    ?: JSONObject.NULL,
            )
        }
    }

    /** Saca para siempre los borrados de más de [DIAS_PAPELERA] días. */
    @Synchronized
    fun purgarVencidos() {
        // The cutoff is now minus 30 days, formatted like borrado, so the string comparison in SQL
        // is a time comparison.
        val limite = FMT_TS.format(reloj().minusSeconds(DIAS_PAPELERA * 86400L))
        // Removes the rows for good; this is the only place trashed rows leave docs, apart from
        // aplicarCopia in reemplazar mode.
        bd.ejecutar("DELETE FROM docs WHERE borrado IS NOT NULL AND borrado < ?", limite)
    }

    /** Borrados todavía recuperables, agrupados: borrar una cabaña se lleva a sus
     *  reservas y tareas, así que se ofrecen como un solo paquete. */
    @Synchronized
    fun papelera(): JSONArray {
        // Newest deletions first.
        val todos = bd.consultar("SELECT * FROM docs WHERE borrado IS NOT NULL ORDER BY borrado DESC")
            .map(::aRegistro)
        // Units by id, used to tell whether a child left in the same batch as its unit.
        val solsaria = todos.filter { it.col == "solsaria" }.associateBy { it.id }
        val salida = JSONArray()
        for (f in todos) {
            val cabaId = f.datos.optString("cabana")
            // Un hijo cuya cabaña se borró junto a él no se lista: se restaura con la cabaña.
            if (f.col != "solsaria" && cabaId.isNotEmpty() && solsaria[cabaId]?.borrado == f.borrado) continue
            val incluye = if (f.col == "solsaria")
                // Counts the children hidden above, so the unit's entry can say how much comes
                // back with it.
                todos.count { it.col != "solsaria" && it.datos.optString("cabana") == f.id && it.borrado == f.borrado }
            else 0
            // diasRestantes truncates whole days: an item deleted 29.5 days ago shows 30 − 29 = 1,
            // and it never goes below 0.
            salida.put(
                JSONObject()
                    .put("col", f.col).put("id", f.id)
                    .put("etiqueta", nombreDe(f.col, f.datos))
                    .put("borrado", f.borrado).put("por", f.por)
                    .put("incluye", incluye)
                    .put(
                        "diasRestantes",
                        (DIAS_PAPELERA - java.time.Duration.between(Instant.parse(f.borrado), reloj()).toDays())
                            .coerceAtLeast(0),
                    ),
            )
        }
        return salida
    }

    // ─── exportar / copias ──────────────────────────────────────────────────

    /** Toda la agenda, con borrados, para guardar en un archivo. Formato 2. */
    @Synchronized
    fun exportar(): JSONObject {
        // Includes trashed rows with their stamps, so a reemplazar restore also brings back the
        // trash.
        val docs = JSONArray()
        bd.consultar("SELECT * FROM docs ORDER BY col, id").map(::aRegistro).forEach {
            docs.put(
                JSONObject()
                    .put("col", it.col).put("id", it.id).put("datos", it.datos)
                    .put("version", it.version).put("actualizado", it.actualizado)
                    .put("por", it.por).put("borrado", it.borrado ?: JSONObject.NULL),
            )
        }
        // The "docs" array is what leerCopia takes as format 2.
        return JSONObject()
            .put("app", "agenda-solsaria").put("formato", 2)
            .put("exportado", ahora()).put("docs", docs)
    }

    /** Registra que se guardó una copia de la agenda ahora. */
    @Synchronized
    fun marcarCopia() = setCfg("ultima_copia", ahora())

    /** Guarda una copia automática en [dirCopias], conservando las últimas 20. */
    @Synchronized
    fun autocopia(etiqueta: String): File? = runCatching {
        // Creates the directory if needed; any failure in this block makes the method return null.
        dirCopias.mkdirs()
        // Name is agenda-<UTC stamp>-<etiqueta>.json. Two copies made in the same second with the
        // same label share a name, and the second overwrites the first.
        val archivo = File(dirCopias, "agenda-${FMT_ARCHIVO.format(reloj())}-$etiqueta.json")
        archivo.writeText(exportar().toString(), Charsets.UTF_8)
        // Keeps the 20 files with the largest names across the whole directory: with 23 files the
        // 3 whose names sort first are deleted.
        dirCopias.listFiles()
            ?.sortedBy { it.name }
            ?.dropLast(20)
            ?.forEach { it.delete() }
        archivo
    }.getOrNull()

    // ─── restaurar copias ───────────────────────────────────────────────────

    /** Normaliza una copia (formato 2, formato 1 o formato viejo) a una lista
     *  uniforme de registros, validados igual que las ediciones hechas en la app. */
    private fun leerCopia(copia: JSONObject): List<DocCopia> {
        val docs = mutableListOf<DocCopia>()
        // A "docs" array marks format 2. Without it, the block below reads the older layouts.
        copia.optJSONArray("docs")?.let { arr ->
            for (i in 0 until arr.length()) {
                // In format 2, a malformed entry rejects the whole copy. The older formats below
                // just skip it.
                val e = arr.optJSONObject(i) ?: throw Inv("COPIA", "La copia está dañada.")
                // Missing fields get defaults: version 1, actualizado now, por "copia", and
                // borrado null when absent or null. A missing col or id becomes "" and fails
                // idValido further down.
                docs += DocCopia(
                    col = e.optString("col"),
                    id = e.optString("id"),
                    datos = e.optJSONObject("datos") ?: throw Inv("COPIA", "La copia está dañada."),
                    version = e.optLong("version", 1),
                    actualizado = e.optString("actualizado", ahora()),
                    por = e.optString("por", "copia"),
                    borrado = if (e.isNull("borrado")) null else e.optString("borrado"),
                )
            }
        } ?: run {
            // Formato de los JSON con {exportado, datos:{...}} o el formato viejo sin sobre.
            val base = copia.optJSONObject("datos") ?: copia
            // Every record gets the copy's export time, or the current time when there is none, as
            // its change time.
            val exportado = copia.optString("exportado", ahora())
            for (col in COLS) {
                val arr = base.optJSONArray(col) ?: continue
                for (i in 0 until arr.length()) {
                    // Entries that aren't objects are skipped, unlike in format 2.
                    val e = arr.optJSONObject(i) ?: continue
                    // Works on a copy so the caller's JSON isn't changed when keys are removed.
                    val datos = JSONObject(e.toString())
                    val id = datos.optString("id")
                    // The id and the stored metadata keys are removed; the rest goes through
                    // limpiar like any other data.
                    for (k in listOf("id", "_v", "_act", "_por", "_borrado")) datos.remove(k)
                    // Old formats carry no versions or trash: every record is version 1 and
                    // active.
                    docs += DocCopia(col, id, datos, 1, exportado, "copia", null)
                }
            }
        }
        // A copy with no records is refused, so reemplazar can't be used to wipe the agenda.
        if (docs.isEmpty()) throw Inv("COPIA", "La copia no tiene cabañas, reservas ni tareas.")
        // Every record must pass idValido and the per-field rules. The first failure rejects the
        // whole copy, and the caller sees only the Inv code and message.
        for (d in docs) {
            if (!idValido(d.col, d.id)) throw Inv("COPIA", "La copia tiene registros con datos no válidos.")
            limpiar(d.col, d.id, d.datos, false)
        }
        return docs
    }

    // Same keys and values; numbers are compared as doubles, so 5 and 5.0 match, and everything
    // else is compared by its text.
    private fun mismoContenido(a: JSONObject, b: JSONObject): Boolean {
        val ka = a.keys().asSequence().toSet()
        val kb = b.keys().asSequence().toSet()
        if (ka != kb) return false
        return ka.all {
            val (x, y) = a.get(it) to b.get(it)
            if (x is Number && y is Number) x.toDouble() == y.toDouble()
            else x.toString() == y.toString()
        }
    }

    // Record count per collection plus the latest actualizado, or null when there are no records.
    private fun resumen(docs: List<Pair<String, JSONObject>>, ultimo: String?) = JSONObject().apply {
        for (col in COLS) put(col, docs.count { it.first == col })
        put("ultimoCambio", ultimo ?: JSONObject.NULL)
    }

    /** Vista previa de una restauración: qué entra de la copia y qué hay en la agenda. */
    @Synchronized
    fun vistaPrevia(copia: JSONObject): JSONObject {
        return try {
            // Trashed rows in the copy are left out of the preview.
            val docs = leerCopia(copia).filter { it.borrado == null }
            val actuales = COLS.flatMap(::activos)
            var nuevos = 0; var iguales = 0
            val distintos = JSONArray()
            for (d in docs) {
                val mia = leer(d.col, d.id)
                // A record absent here or only in the trash counts as new.
                if (mia == null || mia.borrado != null) { nuevos++; continue }
                // Both sides go through limpiar first, so differences that normalization removes
                // (spaces, clamped numbers) count as equal.
                if (mismoContenido(limpiar(d.col, d.id, mia.datos, false), limpiar(d.col, d.id, d.datos, false))) {
                    iguales++; continue
                }
                // Lists at most 50 differing records, with both versions and which side changed
                // last; ties favour "actual".
                if (distintos.length() < 50) distintos.put(
                    JSONObject()
                        .put("col", d.col).put("id", d.id)
                        .put("etiqueta", nombreDe(d.col, d.datos))
                        .put("actual", mia.datos).put("copia", d.datos)
                        .put("masNuevo", if (d.actualizado > mia.actualizado) "copia" else "actual"),
                )
            }
            // Nothing is written: the preview only reads the agenda.
            JSONObject()
                .put("ok", true)
                .put("copia", resumen(docs.map { it.col to it.datos }, docs.maxOfOrNull { it.actualizado }))
                .put("actual", resumen(actuales.map { it.col to it.datos }, actuales.maxOfOrNull { it.actualizado }))
                .put("nuevos", nuevos).put("iguales", iguales)
                .put("distintos", distintos)
        } catch (e: Inv) {
            // A copy that can't be read gives ok=false with the code and message of the first
            // failure.
            JSONObject().put("ok", false).put("error", e.codigo).put("mensaje", e.msg)
        }
    }

    // Groups active bookings by unit and tests each pair, with the same bed rule and half-open
    // date test as limpiar. It finds clashes that a copy brought in, since aplicarCopia doesn't
    // check overlaps.
    private fun solapes(): JSONArray {
        val salida = JSONArray()
        val porCabana = mutableMapOf<String, MutableList<Registro>>()
        for (r in activos("reservas")) porCabana.getOrPut(r.datos.optString("cabana")) { mutableListOf() }.add(r)
        for (lista in porCabana.values) for (i in lista.indices) for (j in i + 1 until lista.size) {
            val a = lista[i].datos; val b = lista[j].datos
            // Solo chocan las reservas de la misma cama o sin cama elegida.
            if (!mismaCama(a.optInt("cama"), b.optInt("cama"))) continue
            if (a.optString("entrada") < b.optString("salida") && a.optString("salida") > b.optString("entrada")) {
                salida.put(
                    JSONObject()
                        .put("a", JSONObject().put("huesped", a.optString("huesped")).put("entrada", a.optString("entrada")).put("salida", a.optString("salida")))
                        .put("b", JSONObject().put("huesped", b.optString("huesped")).put("entrada", b.optString("entrada")).put("salida", b.optString("salida")))
                        .put("cabana", a.optString("cabana")),
                )
            }
        }
        return salida
    }

    /**
     * Aplica una copia a la agenda. `reemplazar` hace la agenda IDÉNTICA a la copia
     * sin que las versiones vuelvan atrás (los intentos de cambio viejos deben
     * seguir viéndose como viejos). `combinar` agrega los que faltan y, en lo que
     * choca, gana el más nuevo y queda listado para revisar.
     */
    @Synchronized
    fun aplicarCopia(copia: JSONObject, modo: String, c: Contexto): JSONObject {
        // Any other mode is refused before the copy is read or a backup is written.
        if (modo != "reemplazar" && modo != "combinar")
            return JSONObject().put("ok", false).put("error", "MODO").put("mensaje", "Elegí cómo restaurar.")
        // The copy is checked before the backup, so a bad copy leaves no extra file in dirCopias.
        val docs = try {
            leerCopia(copia)
        } catch (e: Inv) {
            return JSONObject().put("ok", false).put("error", e.codigo).put("mensaje", e.msg)
        }
        autocopia("antes-de-restaurar")
        return bd.transaccion {
            val revisar = JSONArray()
            var agregados = 0; var actualizados = 0; var conservados = 0
            if (modo == "reemplazar") {
                // Version of every current row, trashed ones too, keyed as "col/id", read before
                // the table is cleared.
                val versiones = bd.consultar("SELECT col,id,version FROM docs")
                    .associate { (it["col"] as String) + "/" + (it["id"] as String) to (it["version"] as Number).toLong() }
                // Clears all rows, trash included; the copy's trashed rows come back with their
                // own stamps.
                bd.ejecutar("DELETE FROM docs")
                for (d in docs) {
                    // La versión nunca vuelve atrás ni se queda igual, aunque el contenido
                    // no cambie: un intento de edición de antes del cambio no vuelve a valer.
                    val versionMinima = maxOf(d.version, (versiones[d.col + "/" + d.id] ?: 0L) + 1)
                    // Normalized without cross checks, so overlapping bookings are allowed in and
                    // then reported by solapes.
                    val datos = limpiar(d.col, d.id, d.datos, false)
                    // The borrado placeholder is added only when the row is trashed, so the
                    // argument list matches the SQL: six values or seven.
                    bd.ejecutar(
                        "INSERT INTO docs(col,id,datos,version,actualizado,por,borrado) VALUES(?,?,?,?,?,?," +
                            (if (d.borrado == null) "NULL" else "?") + ")",
                        *(listOf(d.col, d.id, datos.toString(), versionMinima, d.actualizado, d.por) +
                            listOfNotNull(d.borrado)).toTypedArray(),
                    )
                    agregados++
                }
            } else {
                // Merging ignores the copy's trash.
                for (d in docs) {
                    if (d.borrado != null) continue
                    val datos = limpiar(d.col, d.id, d.datos, false)
                    val mia = leer(d.col, d.id)
                    if (mia == null) {
                        // A missing record is added with the copy's version, and at least 1.
                        escribir(d.col, d.id, datos, maxOf(d.version, 1L), d.actualizado, d.por); agregados++; continue
                    }
                    // An identical active record is kept untouched. A trashed one is never
                    // "equal", so it goes to the review list.
                    if (mia.borrado == null && mismoContenido(limpiar(d.col, d.id, mia.datos, false), datos)) { conservados++; continue }
                    // The later actualizado wins and ties keep the current row. A winning copy
                    // also brings a trashed row back through escribir.
                    val gana = if (d.actualizado > mia.actualizado) "copia" else "actual"
                    revisar.put(JSONObject().put("col", d.col).put("etiqueta", nombreDe(d.col, d.datos)).put("gano", gana))
                    // The winner gets the stored version plus 1, so older edit attempts still
                    // conflict. A losing copy counts as kept.
                    if (gana == "copia") { escribir(d.col, d.id, datos, mia.version + 1, d.actualizado, d.por); actualizados++ }
                    else conservados++
                }
            }
            // Bumps and logs even when nothing changed, for example a merge where every record was
            // identical.
            bump()
            registrar(c, "Restauró una copia ($modo): $agregados agregados, $actualizados actualizados")
            JSONObject()
                .put("ok", true).put("modo", modo)
                .put("agregados", agregados).put("actualizados", actualizados)
                .put("conservados", conservados).put("revisar", revisar)
                .put("solapes", solapes())
        }
    }

    // ─── PIN ────────────────────────────────────────────────────────────────

    @Synchronized fun pinConfigurado(): Boolean = cfg("pin_hash") != null

    // Each new PIN gets a new salt, stored as hex next to the hash.
    @Synchronized
    fun definirPin(pin: String) {
        val sal = Seguridad.nuevoSalt()
        setCfg("pin_salt", Seguridad.hex(sal))
        setCfg("pin_hash", Seguridad.hashPin(pin, sal))
    }

    // Without both a stored hash and a salt, every PIN is refused.
    @Synchronized
    fun verificarPin(pin: String): Boolean {
        val hash = cfg("pin_hash") ?: return false
        val sal = cfg("pin_salt") ?: return false
        // Recomputes the hash with the stored salt and compares it with the stored one.
        return Seguridad.iguales(hash, Seguridad.hashPin(pin, Seguridad.deHex(sal)))
    }

    // ─── vínculo con la app de la PC ────────────────────────────────────────
    //
    // La URL y el token del vínculo, guardados en la configuración.

    @Synchronized
    fun vinculo(): Pair<String, String>? {
        // The link exists only when both URL and token are stored.
        val url = cfg("vinculo_url") ?: return null
        val token = cfg("vinculo_token") ?: return null
        return url to token
    }

    // Two separate config writes, not wrapped in a transaction.
    @Synchronized fun guardarVinculo(url: String, token: String) {
        setCfg("vinculo_url", url)
        setCfg("vinculo_token", token)
    }

    // Removing the link also drops every "pc:" key (mirrored texts, their time, the rejected list)
    // and the whole queue, together in one transaction.
    @Synchronized fun quitarVinculo() {
        bd.transaccion {
            bd.ejecutar("DELETE FROM config WHERE k IN ('vinculo_url','vinculo_token') OR k LIKE 'pc:%'")
            bd.ejecutar("DELETE FROM cola")
        }
    }

    // ─── copia espejo de lo que escribe la app de la PC ─────────────────────
    //
    // Se guarda el último texto de cada ruta y el momento en que se guardó.

    @Synchronized
    fun pcGuardar(ruta: String, texto: String) {
        // One key per route, and a single shared time for the latest save of any route.
        setCfg("pc:$ruta", texto)
        setCfg("pc:cuando", ahora())
    }

    // Null when nothing was saved for that route.
    @Synchronized fun pcLeer(ruta: String): String? = cfg("pc:$ruta")

    // Null until pcGuardar has run at least once.
    @Synchronized fun pcCuando(): String? = cfg("pc:cuando")

    @Synchronized
    fun colaAgregar(cuerpo: String) {
        // Each body is stored with its arrival time; cola returns them in order of n.
        bd.ejecutar("INSERT INTO cola(cuerpo,cuando) VALUES(?,?)", cuerpo, ahora())
    }

    /** Cambios en cola, en orden de llegada. */
    @Synchronized
    fun cola(): List<Pair<Long, String>> =
        bd.consultar("SELECT n, cuerpo FROM cola ORDER BY n").map { (it["n"] as Number).toLong() to it["cuerpo"] as String }

    // Removes one entry by its number, as given by cola.
    @Synchronized fun colaQuitar(n: Long) {
        bd.ejecutar("DELETE FROM cola WHERE n=?", n)
    }

    /** Registra un cambio que la PC rechazó. */
    @Synchronized
    fun rechazar(titulo: String, motivo: String) {
        // The list is a JSON array kept as text in config; each rejection is appended with the
        // current time.
        val lista = JSONArray(cfg("pc:rechazados") ?: "[]")
        lista.put(
            JSONObject().put("titulo", titulo).put("motivo", motivo).put("cuando", ahora()),
        )
        setCfg("pc:rechazados", lista.toString())
    }

    // An empty array when nothing was rejected or the list was cleared.
    @Synchronized fun rechazados(): JSONArray = JSONArray(cfg("pc:rechazados") ?: "[]")

    @Synchronized fun borrarRechazados() {
        // Clears the list; quitarVinculo also clears it through the "pc:" prefix.
        bd.ejecutar("DELETE FROM config WHERE k='pc:rechazados'")
    }
}
