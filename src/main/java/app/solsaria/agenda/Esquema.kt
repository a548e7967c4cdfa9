/*
 * Lists the SQL statements that create four tables: docs keyed by collection and id, a numbered
 * log, key-value config and a queue of pending bodies.
 */
package app.solsaria.agenda

/**
 * Sentencias que crean las tablas de la base.
 */
object Esquema {
    /**
     * IF NOT EXISTS skips tables already present, so the list can be rerun; AUTOINCREMENT keeps n
     * rising, which orders cola by arrival.
     */
    val SENTENCIAS = listOf(
        """CREATE TABLE IF NOT EXISTS docs(
            col TEXT NOT NULL,
            id TEXT NOT NULL,
            datos TEXT NOT NULL,
            version INTEGER NOT NULL,
            actualizado TEXT NOT NULL,
            por TEXT NOT NULL,
            borrado TEXT,
            PRIMARY KEY(col, id))""",
        """CREATE TABLE IF NOT EXISTS bitacora(
            n INTEGER PRIMARY KEY AUTOINCREMENT,
            cuando TEXT NOT NULL,
            origen TEXT NOT NULL,
            destino TEXT NOT NULL,
            accion TEXT NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS config(k TEXT PRIMARY KEY, v TEXT NOT NULL)""",
        // Cuerpos pendientes, en orden de llegada.
        """CREATE TABLE IF NOT EXISTS cola(n INTEGER PRIMARY KEY AUTOINCREMENT, cuerpo TEXT NOT NULL, cuando TEXT NOT NULL)""")
}
