/*
 * Sets up the app's Material 3 theme. It picks a colour scheme (the wallpaper-based one on Android
 * 12 and later when dynamic colour is on, else the app's fixed light or dark scheme) and provides
 * success and warning colours through LocalCvBrand. The brand colours follow only the dark
 * setting, never the dynamic one.
 */
package com.cyremex.callvault.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** Brand colours that Material's scheme lacks: a good outcome and a warning. */
@Immutable
data class CvBrand(val success: Color, val warning: Color)

/**
 * One pair for light and one for dark, chosen by darkTheme in CallVaultTheme.
 */
private val LightBrand = CvBrand(success = Color(0xFF1B7F3B), warning = Color(0xFFB26A00))
private val DarkBrand = CvBrand(success = Color(0xFF7CD992), warning = Color(0xFFFFB95C))

/**
 * Outside CallVaultTheme, readers of LocalCvBrand get the light pair.
 */
val LocalCvBrand = staticCompositionLocalOf { LightBrand }

/**
 * Colours not set here keep the library's light defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF00696E),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF9CF0F5),
    onPrimaryContainer = Color(0xFF002022),
    secondary = Color(0xFF4A6365),
    tertiary = Color(0xFF4D5F7C),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF80D4D9),
    onPrimary = Color(0xFF003739),
    primaryContainer = Color(0xFF004F53),
    onPrimaryContainer = Color(0xFF9CF0F5),
    secondary = Color(0xFFB1CBCD),
    tertiary = Color(0xFFB5C7E9),
)

/**
 * The app's Material 3 theme. [dynamicColor] (callers also name it [useDynamicColor]) takes the
 * wallpaper colours on Android 12 and later; elsewhere the app's own scheme is used.
 */
@Composable
fun CallVaultTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    useDynamicColor: Boolean = dynamicColor,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val colors = when {
        // Dynamic colour needs API 31 (S). On older versions a true useDynamicColor falls through
        // to the fixed schemes.
        useDynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        darkTheme -> DarkColors
        else -> LightColors
    }
    // The brand colours are provided around MaterialTheme, so everything in content can read them.
    CompositionLocalProvider(LocalCvBrand provides if (darkTheme) DarkBrand else LightBrand) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
