/*
 * Builds a dark-only Material 3 theme from the palette colors, a rounded shape scale and a
 * sans-serif type scale, and HorizonTheme hands all three to MaterialTheme. Composables nested in
 * HorizonTheme read these through MaterialTheme.colorScheme, shapes and typography. CodeStyle is
 * not part of that theme, so it must be applied directly where monospace text is wanted.
 */
package space.telritor.horizon.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each "on" color is for content drawn over its paired color. Content on the saturated primary,
 * secondary, tertiary and error fills uses the darkest surface Bg for contrast, while content on
 * surfaces uses Text or Muted. Roles not named here keep the darkColorScheme defaults.
 */
private val HorizonColors = darkColorScheme(
    primary = Brand,
    onPrimary = Bg,
    primaryContainer = BrandStrong,
    onPrimaryContainer = Text,
    secondary = Amber,
    onSecondary = Bg,
    tertiary = Mint,
    onTertiary = Bg,
    background = Bg,
    onBackground = Text,
    surface = Panel,
    onSurface = Text,
    surfaceVariant = Panel2,
    onSurfaceVariant = Muted,
    error = Red,
    onError = Bg,
    errorContainer = Panel2,
    onErrorContainer = Red,
    outline = Line,
    outlineVariant = LineSoft,
)

// 다크 전용 (초기엔 다크만 제공). 라이트는 필요 시 보강.
private val HorizonShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

// 고정폭(코드) 텍스트 스타일.
val CodeStyle = TextStyle(
    color = Text,
    fontSize = 13.sp,
    fontFamily = FontFamily.Monospace,
    lineHeight = 19.sp,
)

/**
 * Only eight text roles are set, so roles such as titleSmall, bodySmall or labelMedium fall back
 * to Material 3 defaults and may not match this scale. Headlines use negative letter spacing to
 * tighten large text, while labelSmall widens it.
 */
private val HorizonTypography = Typography(
    headlineLarge = TextStyle(
        fontSize = 32.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-0.6).sp,
        lineHeight = 38.sp,
    ),
    headlineMedium = TextStyle(
        fontSize = 25.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-0.4).sp,
        lineHeight = 31.sp,
    ),
    titleLarge = TextStyle(
        fontSize = 19.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 25.sp,
    ),
    titleMedium = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 20.sp,
    ),
    bodyLarge = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 22.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 20.sp,
    ),
    labelLarge = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 18.sp,
    ),
    labelSmall = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.8.sp,
        lineHeight = 15.sp,
    ),
)

@Composable
fun HorizonTheme(content: @Composable () -> Unit) {
    // There is no dark or light parameter, so the dark scheme is applied to all content regardless
    // of the system setting.
    MaterialTheme(colorScheme = HorizonColors, shapes = HorizonShapes, typography = HorizonTypography, content = content)
}
