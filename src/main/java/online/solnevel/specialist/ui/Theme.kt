/*
 * Defines the specialist cabinet's colour palette, light and dark Material 3 colour schemes and a
 * corner-radius scale, and applies them through HTTheme. The theme picks the scheme from the
 * system dark-mode setting and draws a full-screen surface in that scheme's background, so content
 * placed inside inherits these colours and shapes.
 */
package online.solnevel.specialist.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Палитра ЛК специалиста. */
val Green = Color(0xFF2D6A4F)
val GreenDark = Color(0xFF1B4332)
val GreenLight = Color(0xFFD8F3DC)
val AccentRed = Color(0xFFD94F4F)
val AccentRedLight = Color(0xFFFFEAEA)
/**
 * SecondaryGreen has the same value as GreenDark, so the light secondary matches onPrimaryContainer.
 */
val SecondaryGreen = Color(0xFF1B4332)
val BgSoft = Color(0xFFF6F9FC)

/**
 * Light scheme mapped from the palette constants; roles not named here keep lightColorScheme's
 * defaults.
 */
private val LightScheme = lightColorScheme(
    primary = Green, onPrimary = Color.White,
    primaryContainer = GreenLight, onPrimaryContainer = GreenDark,
    secondary = SecondaryGreen, onSecondary = Color.White,
    background = BgSoft, surface = Color.White, surfaceVariant = Color(0xFFE9EEF4),
    error = AccentRed, onError = Color.White, errorContainer = AccentRedLight,
)

/**
 * Dark scheme uses its own literal colours rather than the palette, with primary and secondary
 * equal; unnamed roles such as onSecondary keep darkColorScheme's defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF7FC79B), onPrimary = Color(0xFF0E2A1A),
    primaryContainer = Color(0xFF2A4A36),
    secondary = Color(0xFF7FC79B),
    background = Color(0xFF10151C), surface = Color(0xFF1A2129),
    error = Color(0xFFEF8A8A),
)

// Шкала скруглений от extraSmall до extraLarge.
private val CabinetShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(36.dp),
)

@Composable
fun HTTheme(content: @Composable () -> Unit) {
    // The choice follows isSystemInDarkTheme when this composes.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkScheme else LightScheme,
        shapes = CabinetShapes,
    ) {
        // Фон схемы на весь экран под содержимым.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, content = content)
    }
}
