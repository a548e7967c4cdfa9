package app.solsaria.agenda

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase

/**
 * Base de la agenda sobre el SQLite de Android. Los valores se pasan como
 * parámetros con su tipo; cada fila de una consulta vuelve como columna → valor
 * (Long, Double, String o null).
 */
class Bd(ctx: Context, nombre: String = "agenda.db") {
    private val db: SQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(nombre).apply { parentFile?.mkdirs() }, null)

    fun ejecutar(sql: String, vararg args: Any?) {
        db.execSQL(sql, arrayOf(*args))
    }

    fun consultar(sql: String, vararg args: Any?): List<Map<String, Any?>> {
        val fabrica = SQLiteDatabase.CursorFactory { _, driver, tabla, q ->
            args.forEachIndexed { i, v -> DatabaseUtils.bindObjectToProgram(q, i + 1, v) }
            SQLiteCursor(driver, tabla, q)
        }
        return db.rawQueryWithFactory(fabrica, sql, null, null).use { c ->
            val filas = mutableListOf<Map<String, Any?>>()
            while (c.moveToNext()) filas += (0 until c.columnCount).associate { i ->
                c.getColumnName(i) to when (c.getType(i)) {
                    Cursor.FIELD_TYPE_NULL -> null
                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                    else -> c.getString(i)
                }
            }
            filas
        }
    }

    /** Corre el bloque en una sola transacción: si tira, no queda nada escrito. */
    fun <T> transaccion(bloque: () -> T): T {
        db.beginTransaction()
        try {
            val r = bloque()
            db.setTransactionSuccessful()
            return r
        } finally {
            db.endTransaction()
        }
    }
}
