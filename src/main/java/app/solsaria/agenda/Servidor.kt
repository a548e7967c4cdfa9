/*
 * Serves the agenda's web UI and JSON API over plain sockets. An accept thread hands each
 * connection to a pool thread, which reads one request, passes it through host, origin and session
 * checks to a route handler, writes one response and closes the socket. In local mode with a
 * stored link, authenticated views and most API calls are forwarded to the other machine. When
 * that machine can't be reached, cached GET replies are served and task saves go into a queue,
 * which sincronizar replays before the next forward and conCola overlays onto the cached data. In
 * LAN mode, login uses a PIN, a per-IP wait limiter and sessions.
 */
package app.solsaria.agenda

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.LocalDate
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONArray
import org.json.JSONObject

/** Servidor HTTP de la agenda sobre sockets crudos, con un pool de
 *  hilos acotado. Dos modos:
 *
 *   · lan=false: atiende al propio celular (localhost, token local).
 *     Si hay vínculo con otro equipo, reenvía la API a ese equipo y,
 *     sin conexión, sirve la copia guardada y pone en cola los cambios
 *     de tareas.
 *   · lan=true: atiende a una computadora por la red, con sesión por
 *     PIN y límite de intentos. */
class Servidor(
    private val nucleo: Nucleo,
    private val recursos: Recursos,
    private val control: ControlRed,
    private val lan: Boolean,
    private val host: String,
    private val puertoPedido: Int,
) {

    /**
     * Assigned only by iniciar, so reading puerto or calling detener before iniciar throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ss: ServerSocket

    /** Pool acotado de hilos para atender las conexiones. */
    private val pool = Executors.newFixedThreadPool(8) { r ->
        Thread(r, "agenda-http").apply { isDaemon = true }
    }

    /**
     * Binding happens on the caller's thread, so a bind failure throws to the caller. Only
     * accepting runs on a separate daemon thread, so iniciar returns right away. The backlog
     * allows 50 pending connections.
     */
    fun iniciar() {
        // reuseAddress only takes effect when set before bind, which is why the socket is created
        // unbound.
        ss = ServerSocket().apply { reuseAddress = true }
        // With puertoPedido 0 the system picks a free port, and puerto then reports the real one.
        ss.bind(InetSocketAddress(host, puertoPedido), 50)
        Thread({
            while (!ss.isClosed) {
                // Once detener closes ss, accept throws and the loop ends. Any other accept
                // failure also ends the loop for good.
                val s = try { ss.accept() } catch (e: Exception) { break }
                // Eight connections are handled at a time. Further sockets wait in the fixed
                // pool's unbounded queue until a thread frees up.
                pool.execute { atenderSocket(s) }
            }
        }, "agenda-accept").apply { isDaemon = true; start() }
    }

    /**
     * ss is closed first so the accept loop stops handing out work. shutdownNow then discards
     * queued tasks and interrupts running ones.
     */
    fun detener() {
        runCatching { ss.close() }
        pool.shutdownNow()
    }

    /**
     * Reads the bound port rather than puertoPedido. ctx and red both use it.
     */
    val puerto: Int
        get() = ss.localPort

    /**
     * Handles one request per connection. s.use closes the socket on every path, which matches the
     * Connection: close header that escribir sends.
     */
    private fun atenderSocket(s: Socket) {
        s.use {
            try {
                // Si un cliente abre y no manda nada, no retener el hilo
                // para siempre.
                s.soTimeout = 15_000
                // Only CuerpoGrande and RuntimeException are turned into error replies here. A
                // checked IOException, such as SocketTimeoutException after 15 s of silence, goes
                // to the outer catch, and the socket is closed with no reply.
                val resp = try {
                    // A null request means a malformed or oversized head. return@use leaves
                    // without writing anything.
                    val peticion = leerPeticion(s) ?: return@use
                    atender(peticion)
                } catch (grande: CuerpoGrande) {
                    // CuerpoGrande is thrown before the body is read, so the 413 is written while
                    // the body is still unread.
                    error(413, "CUERPO_GRANDE", "El archivo es demasiado grande.")
                } catch (falla: RuntimeException) {
                    // Un pedido que no se pudo atender se contesta igual, con un 500.
                    error(500, "INTERNO", "No se pudo completar el pedido.")
                }
                // If writing fails because the client has gone, the outer catch swallows it.
                escribir(s, resp)
            } catch (_: Exception) {
                // Conexión caída a medias: se descarta.
            }
        }
    }

    // --- HTTP crudo -----------------------------------------------------

    /** `null` acá ⇒ cerrar la conexión sin contestar (línea o cabeceras
     *  demasiado grandes, pedido mal formado). Un cuerpo por encima del
     *  tope lanza [CuerpoGrande], que se contesta con un 413. */
    private fun leerPeticion(s: Socket): Peticion? {
        // Buffered so that linea's byte-at-a-time reads don't go to the socket one by one. The
        // body is read from this same buffer, because bytes already buffered past the head belong
        // to it.
        val ins = s.getInputStream().buffered()

        // Reads up to '\n' and drops every '\r', not just a trailing one. It decodes as ISO-8859-1
        // so each byte becomes one char. It returns null at end of stream with nothing read, or
        // once the line passes 8192 bytes.
        fun linea(): String? {
            val bos = ByteArrayOutputStream()
            while (true) {
                val b = ins.read()
                // If the stream ends after some bytes but before '\n', that partial line is still
                // returned.
                if (b < 0) return if (bos.size() == 0) null
                else bos.toByteArray().toString(Charsets.ISO_8859_1)
                if (b == '\n'.code) return bos.toByteArray().toString(Charsets.ISO_8859_1)
                if (b != '\r'.code) bos.write(b)
                // The check runs after the byte is stored, so the limit trips at 8193 bytes.
                if (bos.size() > 8192) return null
            }
        }

        // A request line such as "GET /api/datos?x=1 HTTP/1.1" splits into method, target and
        // version. Fewer than three space-separated parts drops the request, and parts past the
        // third are ignored.
        val primera = linea() ?: return null
        val partes = primera.split(" ")
        if (partes.size < 3) return null

        // Names are lowercased so lookups like cabeceras["host"] ignore case. A repeated header
        // keeps its last value. Lines with no ':', or starting with ':', are skipped.
        val cabeceras = HashMap<String, String>()
        var vistas = 0
        while (true) {
            val l = linea() ?: return null
            if (l.isEmpty()) break
            // This 32768-character cap covers all header lines together and sits on top of the
            // 8192-byte limit per line.
            vistas += l.length
            if (vistas > 32_768) return null
            val colon = l.indexOf(':')
            if (colon > 0) cabeceras[l.substring(0, colon).trim().lowercase()] =
                l.substring(colon + 1).trim()
        }

        // The body is read only as far as Content-Length says. A missing or non-numeric value
        // means an empty body.
        val len = cabeceras["content-length"]?.toIntOrNull() ?: 0
        if (len < 0) return null
        // With MAX_CUERPO at 8 MiB, a length of 8388608 is read and 8388609 throws CuerpoGrande.
        if (len > MAX_CUERPO) throw CuerpoGrande()
        val cuerpo = ByteArray(len)
        var leidos = 0
        // read can return fewer bytes than asked for, so the loop continues until len bytes
        // arrive. End of stream before that drops the request.
        while (leidos < len) {
            val n = ins.read(cuerpo, leidos, len - leidos)
            if (n < 0) return null
            leidos += n
        }

        val destino = partes[1]
        val q = destino.indexOf('?')
        val ruta = if (q >= 0) destino.substring(0, q) else destino
        val consulta = HashMap<String, String>()
        if (q >= 0) {
            // Pairs are split on '&' and URL-decoded. A key with no '=' maps to "", and a repeated
            // key keeps its last value. For example, "t=ab%2Bc&descargar" gives t="ab+c" and
            // descargar="".
            for (par in destino.substring(q + 1).split("&")) {
                if (par.isEmpty()) continue
                val igual = par.indexOf('=')
                // URLDecoder throws IllegalArgumentException on a bad escape such as "%zz". That
                // is a RuntimeException, so atenderSocket answers it with a 500.
                val k = URLDecoder.decode(if (igual >= 0) par.substring(0, igual) else par, "UTF-8")
                val v = if (igual >= 0) URLDecoder.decode(par.substring(igual + 1), "UTF-8") else ""
                consulta[k] = v
            }
        }
        // This address becomes p.ip, which the PIN limiter, sessions, ctx and red all key on.
        val remoto = (s.remoteSocketAddress as? InetSocketAddress)?.address?.hostAddress ?: "desconocida"
        // The method is uppercased so a lowercase "post" still matches the "POST ..." routes.
        return Peticion(partes[0].uppercase(), ruta, consulta, cabeceras, cuerpo, remoto)
    }

    /**
     * The head is encoded as ISO-8859-1 and the body bytes are written unchanged. Content-Length
     * always equals the body size. The reason phrase is cosmetic, and codes not listed get
     * "Error".
     */
    private fun escribir(s: Socket, r: Resp) {
        val estado = when (r.estado) {
            200 -> "OK"; 302 -> "Found"
            400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"; 404 -> "Not Found"
            405 -> "Method Not Allowed"; 409 -> "Conflict"; 413 -> "Payload Too Large"
            422 -> "Unprocessable Entity"; 429 -> "Too Many Requests"
            501 -> "Not Implemented"; 503 -> "Service Unavailable"; else -> "Error"
        }
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ${r.estado} $estado\r\n")
        sb.append("Content-Type: ${r.tipo}\r\n")
        sb.append("Content-Length: ${r.cuerpo.size}\r\n")
        sb.append("Connection: close\r\n")
        sb.append("X-Content-Type-Options: nosniff\r\n")
        sb.append("Referrer-Policy: no-referrer\r\n")
        // The fixed security headers go on every reply, JSON and redirects included. The CSP
        // restricts scripts to this origin and forbids framing.
        sb.append("Content-Security-Policy: default-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; frame-ancestors 'none'\r\n")
        // Extra headers come after the fixed ones and are not deduplicated. Cache-Control and
        // Set-Cookie reach the client only through r.extra.
        for ((k, v) in r.extra) sb.append("$k: $v\r\n")
        sb.append("\r\n")
        s.getOutputStream().apply {
            write(sb.toString().toByteArray(Charsets.ISO_8859_1))
            write(r.cuerpo)
            flush()
        }
    }

    /**
     * Serializes any object through toString as UTF-8. Every JSON reply starts with Cache-Control:
     * no-store, then the caller's extra headers.
     */
    private fun json(estado: Int, o: Any, extra: List<Pair<String, String>> = emptyList()): Resp =
        Resp(estado, o.toString().toByteArray(Charsets.UTF_8),
            "application/json; charset=utf-8", listOf("Cache-Control" to "no-store") + extra)

    /**
     * Every error body has the shape {"error": code, "mensaje": text}.
     */
    private fun error(estado: Int, codigo: String, mensaje: String): Resp =
        json(estado, JSONObject().put("error", codigo).put("mensaje", mensaje))

    /**
     * Maps core results to HTTP statuses. Ok becomes 200 with doc, Conflicto 409 with the current
     * record under "actual" (which sincronizar reads), Invalido 422, and NoExiste 404.
     */
    private fun res(r: Res): Resp = when (r) {
        is Res.Ok -> json(200, JSONObject().put("doc", r.doc))
        is Res.Conflicto -> json(409, JSONObject().put("error", "CONFLICTO")
            .put("motivo", r.motivo).put("actual", r.actual))
        is Res.Invalido -> json(422, JSONObject().put("error", r.codigo)
            .put("mensaje", r.mensaje).put("extra", r.extra ?: JSONObject.NULL))
        Res.NoExiste -> error(404, "NO_EXISTE", "Ese registro no existe.")
    }

    // --- Autenticación y enrutado ----------------------------------------

    private val TS_NET = Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)*\\.ts\\.net$")
    private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    private fun hostValido(p: Peticion): Boolean {
        val h = p.cabeceras["host"] ?: return false
        val sinPuerto = h.substringBeforeLast(':', h)
        return if (lan) sinPuerto.matches(IPV4) || sinPuerto == "localhost"
        else sinPuerto == "127.0.0.1" || sinPuerto == "localhost"
    }

    /**
     * In local mode, a sid equal to tokenLocal counts as a session; that is the cookie entrar
     * sets. Otherwise the sid must be valid in nucleo.sesiones.
     */
    private fun autenticado(p: Peticion): Boolean {
        val sid = p.cookies["sid"]
        // Fuera de la red (uso local) el token local también vale como sesión.
        if (!lan && Seguridad.iguales(sid, nucleo.tokenLocal)) return true
        return nucleo.sesiones.valida(sid)
    }

    /** Quién hace el cambio y desde dónde. */
    private fun ctx(p: Peticion): Contexto = if (!lan)
        /**
         * Local changes are attributed to "celular". LAN changes carry the client IP plus this
         * device's address:port, with "celular" standing in when no local IP is found.
         */
        Contexto("celular", "celular", "celular")
    else Contexto("computadora ${p.ip}", p.ip,
        "${Red.ipLocal() ?: "celular"}:$puerto")

    /**
     * The order matters: Host check, /entrar, the linked-view proxy, static files, origin checks,
     * API forwarding, the public endpoints, and only then the session check in front of the route
     * table.
     */
    private fun atender(p: Peticion): Resp {
        if (!hostValido(p)) return error(400, "HOST", "Dirección no permitida.")

        // /entrar comes before any session check so the token link works without a cookie.
        if (p.ruta == "/entrar") return entrar(p)

        // Con vínculo, las vistas se piden al otro equipo; si no
        // contesta bien, se sirven las locales.
        val vinculo = if (lan) null else nucleo.vinculo()
        if (vinculo != null && !p.ruta.startsWith("/api/") && p.metodo == "GET"
            && autenticado(p)
        ) {
            // If the other machine fails or answers anything but 200, the local file for the same
            // path is served instead.
            return llamar(vinculo.first, p.ruta, "GET", null, vinculo.second)
                ?.takeIf { it.estado == 200 } ?: estatico(p)
        }

        // Non-API paths are static files and are served without a session check.
        if (!p.ruta.startsWith("/api/"))
            return if (p.metodo == "GET") estatico(p) else error(405, "METODO", "Método no permitido.")

        // CSRF: solo se llama a la API desde la propia UI.
        val sec = p.cabeceras["sec-fetch-site"]
        // A Sec-Fetch-Site of same-site or cross-site is refused. A missing header passes, which
        // covers non-browser clients and llamar.
        if (sec != null && sec != "same-origin" && sec != "none")
            return error(403, "ORIGEN", "Pedido de otro origen.")
        // Every POST must carry X-Agenda: 1, and llamar sets it on forwarded calls. A plain HTML
        // form can't add such a header.
        if (p.metodo == "POST" && p.cabeceras["x-agenda"] != "1")
            return error(403, "ENCABEZADO", "Falta el encabezado de la app.")
        // This runs after the origin checks, so a cross-site PUT gets 403 rather than 405.
        if (p.metodo != "GET" && p.metodo != "POST")
            return error(405, "METODO", "Método no permitido.")

        // Con vínculo y sesión: todo (lectura y escritura) se reenvía al
        // otro equipo, salvo las rutas del propio vínculo.
        if (vinculo != null && !p.ruta.startsWith("/api/vinculo") && autenticado(p)) {
            return reenviar(p, vinculo.first, vinculo.second)
        }

        // Answers without a session and reports whether the caller has one.
        if (p.ruta == "/api/sesion") return json(200, JSONObject()
            .put("autenticado", autenticado(p)).put("lan", lan).put("ip", p.ip))

        if (p.ruta == "/api/login") return login(p)

        // Every route below requires a session.
        if (!autenticado(p)) return error(401, "SESION", "Ingresá el PIN para continuar.")

        // Routes match the exact "METHOD path" string, such as "POST /api/guardar". A GET to a
        // POST-only path falls through to 404.
        return when ("${p.metodo} ${p.ruta}") {
            "POST /api/logout" -> { nucleo.sesiones.cerrar(p.cookies["sid"]); json(200, JSONObject().put("ok", true)) }

            "GET /api/datos" -> {
                // Adds a "yo" entry telling the caller whether it is local and what its IP is.
                val cuerpo = nucleo.datos().put("yo", JSONObject().put("local", !lan).put("ip", p.ip))
                json(200, cuerpo)
            }
            "GET /api/rev" -> json(200, JSONObject()
                .put("rev", nucleo.rev()).put("lan", control.estado().activo))

            "POST /api/guardar" -> {
                // A body that p.json can't read gets a 400. Missing fields default to "" for col
                // and id, 0 for base and an empty object for datos. base goes to the core, which
                // can answer Conflicto.
                val j = p.json() ?: return error(400, "JSON", "Pedido inválido.")
                res(nucleo.guardar(j.optString("col"), j.optString("id"),
                    j.optJSONObject("datos") ?: JSONObject(), j.optLong("base", 0), ctx(p)))
            }
            "POST /api/borrar" -> {
                val j = p.json() ?: return error(400, "JSON", "Pedido inválido.")
                res(nucleo.borrar(j.optString("col"), j.optString("id"), j.optLong("base", 0), ctx(p)))
            }
            "POST /api/restaurar" -> {
                val j = p.json() ?: return error(400, "JSON", "Pedido inválido.")
                res(nucleo.restaurar(j.optString("col"), j.optString("id"), ctx(p)))
            }
            "GET /api/papelera" -> json(200, JSONObject().put("items", nucleo.papelera()))

            "GET /api/bitacora" -> json(200, JSONObject().put("items", nucleo.bitacora(100)))

            "GET /api/red" -> red(p)
            "POST /api/red/activar" -> activarRed(p)
            "POST /api/red/desactivar" -> {
                // Refused from LAN, so a computer can't switch off network access.
                if (lan) return soloCelular()
                control.desactivar()
                nucleo.registrarEvento(ctx(p), "Apagó el acceso desde la computadora")
                red(p)
            }

            "GET /api/copia" -> copia(p)
            "POST /api/copia/vista" -> {
                // Previewing and applying a backup are allowed only from the phone, and the same
                // holds for vaciar.
                if (lan) return soloCelular()
                val j = p.json() ?: return error(400, "JSON", "Pedido inválido.")
                json(200, nucleo.vistaPrevia(j.optJSONObject("copia") ?: JSONObject()))
            }
            "POST /api/copia/aplicar" -> {
                if (lan) return soloCelular()
                val j = p.json() ?: return error(400, "JSON", "Pedido inválido.")
                // modo is passed through as text, and a missing one becomes "".
                json(200, nucleo.aplicarCopia(j.optJSONObject("copia") ?: JSONObject(),
                    j.optString("modo"), ctx(p)))
            }
            "POST /api/copia/marcar" -> { nucleo.marcarCopia(); json(200, JSONObject().put("ok", true)) }
            "POST /api/vaciar" -> {
                if (lan) return soloCelular()
                json(200, nucleo.vaciar(ctx(p)))
            }

            // Lado celular: vincularse a la PC, ver y quitar el vínculo.
            "POST /api/vinculo" -> vincularme(p)
            "GET /api/vinculo" -> json(200, JSONObject().put("url", vinculo?.first ?: JSONObject.NULL))
            "POST /api/vinculo/quitar" -> {
                if (lan) return soloCelular()
                // The result of the notice is ignored. The link is removed locally even when the
                // other machine can't be reached.
                if (vinculo != null) // aviso best-effort al otro equipo
                    llamar(vinculo.first, "/api/equipos/salir", "POST", "{}".toByteArray(), vinculo.second)
                nucleo.quitarVinculo()
                nucleo.registrarEvento(ctx(p), "Volvió a usar la agenda propia de este celular")
                json(200, JSONObject().put("ok", true))
            }
            "POST /api/vinculo/rechazados/borrar" -> {
                nucleo.borrarRechazados()
                json(200, JSONObject().put("ok", true))
            }

            else -> error(404, "NO_EXISTE", "Ruta desconocida.")
        }
    }

    // --- Sesión (LAN) ------------------------------------------------------

    private fun entrar(p: Peticion): Resp {
        // Solo fuera de la red: el token local se canjea por la cookie
        // de sesión.
        if (!lan && Seguridad.iguales(p.consulta["t"], nucleo.tokenLocal)) {
            // The redirect sets sid to the token itself, so this cookie is the local session.
            // HttpOnly hides it from page scripts, and SameSite=Strict keeps it off cross-site
            // requests.
            return Resp(302, ByteArray(0), "text/plain", listOf(
                "Location" to "/",
                "Set-Cookie" to "sid=${nucleo.tokenLocal}; Path=/; HttpOnly; SameSite=Strict"))
        }
        return error(403, "TOKEN", "Acceso no permitido.")
    }

    /**
     * Outside LAN mode, or for anything but POST, it answers as if the path didn't exist.
     */
    private fun login(p: Peticion): Resp {
        if (!lan || p.metodo != "POST") return error(404, "NO_EXISTE", "Ruta desconocida.")
        val c = ctx(p)
        // espera is in milliseconds, and the message shows whole minutes plus one. For example,
        // 90000 ms gives 1+1, so "2 min".
        val espera = nucleo.limitePin.espera(p.ip)
        if (espera > 0) return json(429, JSONObject().put("error", "BLOQUEADO")
            .put("mensaje", "Demasiados intentos. Probá de nuevo en ${espera / 60_000 + 1} min.")
            .put("esperaMs", espera))
        // A missing or non-JSON body yields an empty PIN, which verificarPin checks like any
        // other.
        val pin = p.json()?.optString("pin").orEmpty()
        if (!nucleo.verificarPin(pin)) {
            nucleo.limitePin.fallo(p.ip)
            nucleo.registrarEvento(c, "Intento de ingreso con PIN incorrecto")
            return error(401, "PIN", "El PIN no es correcto.")
        }
        // The limiter records the success before the single-computer check, so a refusal there
        // isn't counted as a wrong PIN.
        nucleo.limitePin.acierto(p.ip)
        // La versión gratis admite una sola computadora activa a la vez.
        val vencidas = nucleo.sesiones.ipsActivas(INACTIVIDAD_PC)
        if (vencidas.any { it != p.ip }) {
            nucleo.registrarEvento(c, "Otra computadora quiso entrar: la versión gratis admite una sola a la vez")
            return error(403, "UNA_COMPUTADORA", "La versión gratis admite el celular y una computadora a la vez. Cerrá la sesión en la otra o esperá unos minutos. La versión completa para PC no tiene este límite.")
        }
        nucleo.registrarEvento(c, "Ingresó desde la computadora")
        // The session lasts OCHO_HORAS. The cookie's Max-Age is in seconds: 28800000/1000 = 28800.
        val sid = nucleo.sesiones.crear(OCHO_HORAS, p.ip)
        return json(200, JSONObject().put("ok", true), listOf(
            "Set-Cookie" to "sid=$sid; Path=/; HttpOnly; SameSite=Strict; Max-Age=${OCHO_HORAS / 1000}"))
    }

    // --- Copia de seguridad --------------------------------------------------

    private fun copia(p: Peticion): Resp {
        // The whole export is built in memory. With descargar=1 it is sent as an attachment named
        // with today's date, and the backup is marked and logged. Otherwise the same JSON is sent
        // inline with no marking.
        val texto = nucleo.exportar().toString()
        val bytes = texto.toByteArray(Charsets.UTF_8)
        return if (p.consulta["descargar"] == "1") {
            nucleo.marcarCopia()
            nucleo.registrarEvento(ctx(p), "Descargó una copia de seguridad")
            Resp(200, bytes, "application/json; charset=utf-8", listOf(
                "Content-Disposition" to "attachment; filename=\"agenda-solsaria-${LocalDate.now()}.json\"",
                "Cache-Control" to "no-store"))
        } else {
            Resp(200, bytes, "application/json; charset=utf-8", listOf("Cache-Control" to "no-store"))
        }
    }

    // --- Red (LAN) ------------------------------------------------------------

    private fun red(p: Peticion): Resp {
        val e = control.estado()
        val cuerpo = JSONObject()
            .put("local", !lan)
            .put("activo", e.activo)
            .put("pinConfigurado", nucleo.pinConfigurado())
            .put("ipCelular", e.ip ?: Red.ipLocal() ?: JSONObject.NULL)
            .put("puerto", e.puerto ?: if (lan) puerto else JSONObject.NULL)
            .put("url", if (e.activo && e.ip != null) "http://${e.ip}:${e.puerto}" else JSONObject.NULL)
            .put("direcciones", JSONArray().apply {
                // The address list is filled for LAN callers or when access is active. Otherwise
                // it is an empty array.
                if (lan || e.activo) Red.direcciones().forEach {
                    put(JSONObject().put("tipo", it.tipo).put("ip", it.ip))
                }
            })
            // IP de quien consulta, solo cuando llega por la red.
            .put("tuIp", if (lan) p.ip else JSONObject.NULL)
        return json(200, cuerpo)
    }

    private fun soloCelular() = error(403, "SOLO_CELULAR", "Esto solo se puede hacer desde el celular.")

    /** Vincula este celular a otro equipo a partir del código QR. */
    private fun vincularme(p: Peticion): Resp {
        if (lan) return soloCelular()
        val j = p.json() ?: return error(400, "JSON", "Pedido inválido.")
        // El QR trae `http://HOST:PUERTO/i#CODIGO`.
        val qr = j.optString("qr").trim()
        val uq = runCatching { URI(qr) }.getOrNull()
        val codigoQr = if (uq?.rawPath == "/i") uq?.rawFragment else null
        // Only http with a dotted IPv4 or a lowercase ts.net host passes, since the host isn't
        // lowercased before matching.
        if (uq?.scheme == "http" && uq.host != null
            && (uq.host.matches(IPV4) || uq.host.matches(TS_NET))
            && (uq.port in 1..65535) && !codigoQr.isNullOrEmpty()
        ) {
            val direccion = "http://${uq.host}:${uq.port}"
            val body = JSONObject().put("codigo", codigoQr).put("nombre", j.optString("nombre"))
                .toString().toByteArray(Charsets.UTF_8)
            // This call carries no token, only the code and name. A null result means no
            // connection, which gives a 503.
            val r = llamar(direccion, "/api/vincular", "POST", body, null)
                ?: return error(503, "RED", "No se pudo conectar con ese equipo. Revisá que los dos estén en la misma red.")
            // A non-JSON reply is treated as an empty object, so only a 200 with a non-empty
            // "token" stores the link.
            val resp = runCatching { JSONObject(r.cuerpo.toString(Charsets.UTF_8)) }.getOrNull()
                ?: JSONObject()
            val token = resp.optString("token").takeIf { it.isNotEmpty() }
            if (r.estado == 200 && token != null) {
                nucleo.guardarVinculo(direccion, token)
                nucleo.registrarEvento(ctx(p), "Se vinculó al equipo $direccion")
                return json(200, JSONObject().put("ok", true))
            }
            // Relays the other machine's mensaje when it sent one.
            return error(422, "CODIGO",
                resp.optString("mensaje").ifEmpty { "No se pudo vincular." })
        }
        return error(422, "QR", "Ese código no es de Nidus.")
    }

    /** Rutas GET cuya última respuesta se guarda para servirla sin
     *  conexión. */
    private val guardables = setOf("/api/sesion", "/api/datos", "/api/red")

    /** Reenvía el pedido (método, ruta, consulta y cuerpo) al equipo
     *  vinculado; sin conexión, degrada a [sinConexion]. */
    private fun reenviar(p: Peticion, base: String, token: String): Resp {
        // The queue is replayed first. A network failure there skips the forward and goes straight
        // to sinConexion. The query is rebuilt by re-encoding the decoded pairs, so pair order can
        // change and spaces become '+'.
        if (!sincronizar(base, token)) return sinConexion(p)
        val q = if (p.consulta.isEmpty()) "" else "?" + p.consulta.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        // Only a POST forwards its body. atender has already limited the method to GET or POST.
        val r = llamar(base, p.ruta + q, p.metodo,
            if (p.metodo == "POST") p.cuerpo else null, token)
            ?: return sinConexion(p)
        // Each successful GET of a path in guardables refreshes its cached copy.
        if (p.metodo == "GET" && r.estado == 200 && p.ruta in guardables)
            nucleo.pcGuardar(p.ruta, r.cuerpo.toString(Charsets.UTF_8))
        // /api/datos goes through conCola because entries can still be queued after sincronizar,
        // for example after a 401 or when another thread held the lock. Other replies pass through
        // unchanged, keeping the remote status and content type.
        return if (p.ruta == "/api/datos" && r.estado == 200)
            conCola(r.cuerpo.toString(Charsets.UTF_8), enLinea = true)
        else r
    }

    private fun sinConexion(p: Peticion): Resp {
        if (p.metodo == "GET" && p.ruta in guardables) {
            // A cacheable GET with no cached copy gets a 503. Cached text that isn't valid JSON
            // throws JSONException, which is answered with a 500.
            val copia = nucleo.pcLeer(p.ruta)
                ?: return error(503, "RED", "No se pudo conectar con la PC.")
            return if (p.ruta == "/api/datos") conCola(copia, enLinea = false)
            else json(200, JSONObject(copia))
        }
        // Sin la PC solo se aceptan cambios de tareas, que quedan en cola.
        if (p.metodo == "POST" && p.ruta == "/api/guardar") {
            val cuerpo = p.json() ?: return error(400, "JSON", "Pedido inválido.")
            // Only col "tareas" is queued. The reply has the shape of guardar's Ok, {"doc": task},
            // with the task taken from the overlaid data, or an empty object if its id isn't
            // found.
            if (cuerpo.optString("col") == "tareas") {
                nucleo.colaAgregar(cuerpo.toString())
                val copia = nucleo.pcLeer("/api/datos") ?: "{}"
                val conCola = conCola(copia, enLinea = false)
                val tareas = JSONObject(conCola.cuerpo.toString(Charsets.UTF_8)).optJSONArray("tareas")
                val id = cuerpo.optString("id")
                // tareas!! is reached only when the length is above 0, which means tareas isn't
                // null.
                val doc = (0 until (tareas?.length() ?: 0)).map { tareas!!.getJSONObject(it) }
                    .firstOrNull { it.optString("id") == id } ?: JSONObject()
                return json(200, JSONObject().put("doc", doc))
            }
            return error(503, "RED", "Sin conexión con la PC: las reservas y los cobros se guardan solo con conexión. Las tareas sí se pueden marcar.")
        }
        return error(503, "RED", "Sin conexión con la PC.")
    }

    /** Copia de la PC + cola encimada (optimista) + bloque de cola. */
    private fun conCola(textoCopia: String, enLinea: Boolean): Resp {
        // Unparsable copy text becomes an empty object. Queued ops are applied in order: each
        // copies its datos fields onto the task with the same id, or appends a new task holding
        // just that id. Later ops for an id win field by field.
        val raiz = runCatching { JSONObject(textoCopia) }.getOrElse { JSONObject() }
        val tareas = raiz.optJSONArray("tareas") ?: JSONArray().also { raiz.put("tareas", it) }
        val cola = nucleo.cola()
        for ((_, texto) in cola) {
            val op = JSONObject(texto)
            val id = op.optString("id")
            // Se encima sobre la tarea existente para conservar los
            // campos que el cambio en cola no trae.
            val ya = (0 until tareas.length()).firstOrNull {
                tareas.getJSONObject(it).optString("id") == id
            }
            val objetivo = if (ya != null) tareas.getJSONObject(ya)
                else JSONObject().put("id", id).also { tareas.put(it) }
            val datos = op.optJSONObject("datos") ?: JSONObject()
            for (k in datos.keys()) objetivo.put(k, datos.get(k))
            // Se sirve pendiente, con la versión siguiente a su base.
            objetivo.put("_v", op.optLong("base", 0L) + 1).put("_pendiente", true)
        }
        // pendientes counts queued ops, sinConexion is true when served from cache, and desde is
        // the cache's time from pcCuando.
        val bloque = JSONObject().put("pendientes", cola.size)
            .put("rechazados", nucleo.rechazados()).put("sinConexion", !enLinea)
            .put("desde", nucleo.pcCuando() ?: JSONObject.NULL)
        return json(200, raiz.put("cola", bloque))
    }

    /** Vacía la cola contra la PC; `false` al primer corte de red. Un 409
     *  cuyo valor actual ya coincide con el cambio se descarta; si no
     *  coincide, el cambio se rechaza. */
    private val sincronizando = ReentrantLock()

    private fun sincronizar(base: String, token: String): Boolean {
        // Returns true immediately when the queue is empty or another thread is already replaying
        // it, so the caller forwards without waiting. finally releases the lock on every exit
        // path.
        if (nucleo.cola().isEmpty() || !sincronizando.tryLock()) return true
        try {
            // Entries are (id, text) pairs replayed in order. Each text is the original guardar
            // body that sinConexion queued.
            for ((id, texto) in nucleo.cola()) {
                val bytes = texto.toByteArray(Charsets.UTF_8)
                // A network failure stops the replay, leaving this entry and all later ones
                // queued.
                val r = llamar(base, "/api/guardar", "POST", bytes, token) ?: return false
                val op = JSONObject(texto)
                val resp = runCatching { JSONObject(r.cuerpo.toString(Charsets.UTF_8)) }
                    .getOrElse { JSONObject() }
                when {
                    r.estado == 200 -> nucleo.colaQuitar(id)
                    // A 401 stops the replay with this entry and later ones still queued, yet
                    // returns true so reenviar still forwards the request.
                    r.estado == 401 -> return true // sin sesión: la cola queda como está
                    // A 409 whose "actual" already holds every field of the queued datos counts as
                    // applied.
                    r.estado == 409 && yaEstaAsi(op.optJSONObject("datos"), resp.optJSONObject("actual")) ->
                        nucleo.colaQuitar(id) // la PC ya tiene estos datos
                    else -> {
                        // Any other outcome records the change as rejected under its titulo
                        // ("Tarea" if empty) with a reason, then drops it from the queue.
                        // nucleo.rechazados later shows it in conCola's block.
                        val motivo = if (r.estado == 409) "Otro equipo la cambió antes. Revisala."
                            else resp.optString("mensaje").ifEmpty { "La PC no la aceptó." }
                        nucleo.rechazar(op.optJSONObject("datos")?.optString("titulo").orEmpty().ifEmpty { "Tarea" }, motivo)
                        nucleo.colaQuitar(id)
                    }
                }
            }
        } finally {
            sincronizando.unlock()
        }
        return true
    }

    /** ¿La PC contiene ya esta edición? Se compara por contenido, sin
     *  contar "generada"; los números se comparan por valor. */
    private fun yaEstaAsi(quiero: JSONObject?, actual: JSONObject?): Boolean {
        // Only keys present in quiero are checked, and "generada" is skipped. Numbers compare as
        // doubles, so 5 and 5.0 match. Everything else compares by string form, so nested objects
        // must serialize identically, key order included. A key missing from actual fails, and an
        // empty quiero returns true.
        if (quiero == null || actual == null) return false
        return quiero.keys().asSequence().filter { it != "generada" }.all { k ->
            val a = quiero.opt(k); val b = actual.opt(k)
            when {
                b == null -> false
                a is Number && b is Number -> a.toDouble() == b.toDouble()
                else -> a.toString() == b.toString()
            }
        }
    }

    /** Pedido HTTP al otro equipo; `null` si no hubo conexión. El token
     *  va como cookie de sesión. */
    private fun llamar(base: String, ruta: String, metodo: String, cuerpo: ByteArray?, token: String?)
        : Resp? = runCatching {
        // Any exception (bad URL, refused connection, timeout) becomes null through runCatching,
        // while HTTP error statuses still return a Resp. Redirects aren't followed, so a 302 comes
        // back as it is. Connecting may take 4 s and reading 20 s.
        val con = (URL("$base$ruta").openConnection() as HttpURLConnection).apply {
            connectTimeout = 4_000; readTimeout = 20_000; instanceFollowRedirects = false
            requestMethod = metodo
            // This is the same header that atender requires on POSTs.
            setRequestProperty("X-Agenda", "1")
            if (token != null) setRequestProperty("Cookie", "sid=$token")
            if (cuerpo != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Writing the body sends the request, which is why the method and headers are set
                // before this.
                outputStream.use { it.write(cuerpo) }
            }
        }
        val estado = con.responseCode
        // For a status of 400 or more the body comes from errorStream, which can be null. In that
        // case the body is empty.
        val bytes = (if (estado >= 400) con.errorStream else con.inputStream)
            ?.use { it.readBytes() } ?: ByteArray(0)
        // Of the remote headers, only the content type is kept, with JSON as the default. A remote
        // Set-Cookie never reaches the client.
        Resp(estado, bytes, con.contentType ?: "application/json; charset=utf-8",
            listOf("Cache-Control" to "no-store"))
    }.getOrNull()

    /**
     * A non-empty pin under 6 characters gets a 422. A longer one is stored before activation, so
     * it stays changed even when activation then fails. An empty pin is accepted only if a PIN
     * already exists.
     */
    private fun activarRed(p: Peticion): Resp {
        if (lan) return soloCelular()
        val j = p.json() ?: return error(400, "JSON", "Pedido inválido.")
        val pin = j.optString("pin")
        when {
            pin.isNotEmpty() -> {
                if (pin.length < 6) return error(422, "PIN_CORTO", "El PIN tiene que tener al menos 6 caracteres.")
                nucleo.definirPin(pin)
            }
            !nucleo.pinConfigurado() ->
                return error(422, "PIN_FALTA", "Definí un PIN para activar el acceso.")
        }
        val estado = control.activar()
        if (!estado.activo)
            return error(422, "SIN_RED", "No se pudo abrir el acceso. Revisá que el celular esté conectado al Wi-Fi.")
        nucleo.registrarEvento(ctx(p), "Activó el acceso desde la computadora (${estado.ip}:${estado.puerto})")
        // Replies with the same body as GET /api/red.
        return red(p)
    }

    // --- Archivos estáticos ------------------------------------------------

    private fun estatico(p: Peticion): Resp {
        // Leading slashes are stripped, and "/" maps to "index.html". Paths containing ".." or a
        // backslash get a 404, and the rest go to recursos.leer. The type comes from the
        // lowercased extension, so "app.JS" is served as JavaScript and a file with no extension
        // as octet-stream.
        val ruta = p.ruta.trimStart('/').ifEmpty { "index.html" }
        if (ruta.contains("..") || ruta.contains('\\'))
            return error(404, "NO_EXISTE", "No encontrado.")
        val bytes = recursos.leer(ruta) ?: return error(404, "NO_EXISTE", "No encontrado.")
        val tipo = when (ruta.substringAfterLast('.', "").lowercase()) {
            "html" -> "text/html; charset=utf-8"
            "css" -> "text/css; charset=utf-8"
            "js" -> "application/javascript; charset=utf-8"
            "json", "webmanifest" -> "application/json; charset=utf-8"
            "svg" -> "image/svg+xml"
            "ico" -> "image/x-icon"
            "png" -> "image/png"
            else -> "application/octet-stream"
        }
        // no-cache lets the client store the file but requires revalidation before reuse.
        return Resp(200, bytes, tipo, listOf("Cache-Control" to "no-cache"))
    }

    /**
     * All durations here are in milliseconds.
     */
    companion object {
        /**
         * 8 × 3600000 = 28800000 ms.
         */
        private const val OCHO_HORAS = 8 * 3_600_000L
        /**
         * 15 × 60000 = 900000 ms.
         */
        private const val INACTIVIDAD_PC = 15 * 60_000L // la computadora se "va" sola
        /** Techo del cuerpo de una petición. Por encima → 413. */
        private const val MAX_CUERPO = 8 * 1024 * 1024
    }
}
