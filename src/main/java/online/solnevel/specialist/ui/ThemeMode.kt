/*
 * Theme choice: follow the system setting, or force light or dark.
 */
package online.solnevel.specialist.ui

enum class ThemeMode { SYSTEM, LIGHT, DARK }
