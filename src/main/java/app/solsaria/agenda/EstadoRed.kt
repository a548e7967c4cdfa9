package app.solsaria.agenda

/**
 * Estado del servidor, para mostrarlo en la app.
 */
data class EstadoRed(
    val activo: Boolean,   // el servidor sirve peticiones
    val ip: String?,       // IP del servidor, o null
    val puerto: Int?       // puerto efectivo, o null
)
