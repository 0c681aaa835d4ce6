/*
 * Stores the ThemeMode by its enum name in private shared preferences; load falls back to SYSTEM
 * when nothing is saved or the saved name matches no constant.
 */
package online.solnevel.specialist.ui

import android.content.Context

object ThemePrefs {
    private const val PREFS = "ht_theme"
    private const val KEY = "mode"
    fun load(ctx: Context): ThemeMode =
        runCatching { ThemeMode.valueOf(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, ThemeMode.SYSTEM.name)!!) }
            .getOrDefault(ThemeMode.SYSTEM)
    fun save(ctx: Context, mode: ThemeMode) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, mode.name).apply()
    }
}
