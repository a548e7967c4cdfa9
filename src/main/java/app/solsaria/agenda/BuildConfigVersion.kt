package app.solsaria.agenda

import android.content.Context

/** Versión de la app, la del manifiesto (versionName). */
object BuildConfigVersion {
    fun nombre(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
}
