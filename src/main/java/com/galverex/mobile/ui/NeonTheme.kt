/*
 * Builds the app's Material color scheme and applies it, together with the system bar colors, for
 * light or dark mode. PilotNeonTheme first switches the shared Neon.isLight flag. It then paints
 * the status and navigation bars from Neon.background and wraps content in MaterialTheme with
 * neonColorScheme. Both the bar colors and the scheme read Neon values when called, so they must
 * come after the flag is set.
 */
package com.galverex.mobile.ui

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import kotlin.math.roundToInt

// Differenti ColorScheme delle superfici Material (dialog, card, chip) in base al tema.
// I colori chrome alias (Neon.background ecc.) sono già tematici: per loro basta
// ricomporre con nuovi valori in PilotNeonTheme.
fun neonColorScheme(light: Boolean): ColorScheme =
    if (light) {
        // Primary and secondary share Neon.cyan and tertiary uses Neon.amber; the surface
        // containers step from white to a pale blue-grey.
        lightColorScheme(
            primary = Neon.cyan,
            onPrimary = Color.White,
            primaryContainer = Color(0xFFDDF1FC),
            onPrimaryContainer = Color(0xFF07344F),
            secondary = Neon.cyan,
            onSecondary = Color.White,
            secondaryContainer = Color(0xFFDDF1FC),
            onSecondaryContainer = Color(0xFF07344F),
            tertiary = Neon.amber,
            tertiaryContainer = Color(0xFFFFEFD6),
            onTertiaryContainer = Color(0xFF4A2C00),
            background = Neon.background,
            onBackground = Neon.text,
            surface = Neon.surface,
            onSurface = Neon.text,
            surfaceVariant = Color(0xFFEAF0F8),
            onSurfaceVariant = Neon.textDim,
            error = Neon.red,
            outline = Neon.outline,
            outlineVariant = Neon.outline,
            surfaceContainer = Neon.surface,
            surfaceContainerHigh = Color(0xFFF5F8FC),
            surfaceContainerHighest = Color(0xFFEAF0F8),
            surfaceContainerLow = Neon.surface,
            surfaceContainerLowest = Color.White,
        )
    } else {
        // The dark scheme keeps the same cyan and amber roles, maps the higher containers to
        // Neon.card and reuses Neon.background for the lowest container.
        darkColorScheme(
            primary = Neon.cyan,
            onPrimary = Color(0xFF04111F),
            primaryContainer = Color(0xFF0C2A44),
            onPrimaryContainer = Color(0xFFCDEBFF),
            secondary = Neon.cyan,
            onSecondary = Color(0xFF04111F),
            secondaryContainer = Color(0xFF0C2A44),
            onSecondaryContainer = Color(0xFFCDEBFF),
            tertiary = Neon.amber,
            tertiaryContainer = Color(0xFF3A2A0C),
            onTertiaryContainer = Color(0xFFFFDDA8),
            background = Neon.background,
            onBackground = Neon.text,
            surface = Neon.surface,
            onSurface = Neon.text,
            surfaceVariant = Neon.card,
            onSurfaceVariant = Neon.textDim,
            error = Neon.red,
            outline = Neon.outline,
            outlineVariant = Neon.outline,
            surfaceContainer = Neon.surface,
            surfaceContainerHigh = Neon.card,
            surfaceContainerHighest = Color(0xFF142036),
            surfaceContainerLow = Neon.surface,
            surfaceContainerLowest = Neon.background,
        )
    }

/**
 * Keyed on light, the remember block assigns the flag on first composition and again only when
 * light changes, not on every recomposition.
 */
@Composable
fun PilotNeonTheme(light: Boolean = false, content: @Composable () -> Unit) {
    // I colori chrome (Neon.background/surface/...) sono globali: si aggiornano qui,
    // prima che qualsiasi composizione li legga, così il resto della UI ne eredita
    // il tema.
    remember(light) { Neon.isLight = light }

    val view = LocalView.current
    // Keyed on view and light: when light flips, the previous effect is disposed first, which
    // restores its saved bar colors, and then this block repaints the bars for the new theme.
    DisposableEffect(view, light) {
        // If the view's context is not an Activity, window stays null and the bars are left
        // untouched.
        val activity = view.context as? Activity
        val window = activity?.window
        // Saves the current colors before overwriting them, so onDispose can put back whatever the
        // window had when this theme took over.
        val previousBars = if (window != null) window.statusBarColor to window.navigationBarColor else null
        if (window != null) {
            // Neon.isLight was already set above, so this reads the background of the requested
            // theme.
            window.statusBarColor = Neon.background.toArgbInt()
            window.navigationBarColor = Neon.background.toArgbInt()
            // Light appearance makes the system draw dark bar icons, which keeps them readable on
            // the light background.
            WindowCompat.getInsetsController(window, view).apply {
                isAppearanceLightStatusBars = light
                isAppearanceLightNavigationBars = light
            }
        }
        onDispose {
            if (window != null && previousBars != null) {
                window.statusBarColor = previousBars.first
                window.navigationBarColor = previousBars.second
            }
        }
    }

    // Built after Neon.isLight is updated so the Neon-derived entries match the chosen theme.
    MaterialTheme(
        colorScheme = neonColorScheme(light),
        content = content,
    )
}

/**
 * Scales each float channel from 0..1 to 0..255 and packs them as ARGB; for example, alpha 0.5
 * gives 127.5, which roundToInt turns into 128.
 */
fun Color.toArgbInt(): Int {
    val a = (alpha * 255).roundToInt()
    val r = (red * 255).roundToInt()
    val g = (green * 255).roundToInt()
    val b = (blue * 255).roundToInt()
    return android.graphics.Color.argb(a, r, g, b)
}
