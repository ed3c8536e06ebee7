/*
 * Wraps composable content in MaterialTheme, choosing the color scheme from the dark-theme and
 * dynamic-color flags. Two fixed schemes map the Estate palette onto Material roles. On Android
 * 12+ with dynamic color enabled, system-derived schemes replace them. Typography is the
 * package-level Typography value.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Gold primary and emerald secondary over navy surfaces; roles not set here keep the Material 3
 * dark defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = EstateGoldLight,
    onPrimary = Color(0xFF3F3000),
    primaryContainer = EstateGoldContainer,
    onPrimaryContainer = Color(0xFFFFE082),
    secondary = EstateEmeraldLight,
    onSecondary = Color(0xFF003822),
    secondaryContainer = EstateEmeraldContainer,
    onSecondaryContainer = Color(0xFFA7F3D0),
    tertiary = EstateTeal,
    onTertiary = Color.White,
    background = EstateDarkBackground,
    onBackground = EstateDarkText,
    surface = EstateDarkSurface,
    onSurface = EstateDarkText,
    surfaceVariant = EstateDarkSurfaceVariant,
    onSurfaceVariant = EstateDarkTextSubtle,
    outline = EstateCardBorderDark
)

/**
 * Deep blue primary and green secondary on slate surfaces; roles not set here keep the Material 3
 * light defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF0F2942), // professional trust blue
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE2E8F0),
    onPrimaryContainer = Color(0xFF0F172A),
    secondary = Color(0xFF059669), // crisp green
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD1FAE5),
    onSecondaryContainer = Color(0xFF065F46),
    tertiary = Color(0xFFB45309),
    onTertiary = Color.White,
    background = EstateLightBackground,
    onBackground = EstateLightText,
    surface = EstateLightSurface,
    onSurface = EstateLightText,
    surfaceVariant = EstateLightSurfaceVariant,
    onSurfaceVariant = EstateLightTextSubtle,
    outline = EstateLightBorder
)

/**
 * Dynamic color is off by default, so the fixed schemes apply unless a caller opts in.
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Both checks are needed because the dynamic scheme functions require API 31; older
        // devices fall through even when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        // For example, dynamicColor = true on API 30 with darkTheme = true selects DarkColorScheme
        // here.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
