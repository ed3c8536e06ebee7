package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Premium Real Estate Palette: Radiant Gold, Rich Emerald, Dark Navy
val EstateNavyDark = Color(0xFF0A192F)
/**
 * The dark card and border shades step lighter from surface to card to border, which keeps edges
 * visible on navy.
 */
val EstateNavySurface = Color(0xFF0F172A) // slate-900 for dark surfaces
val EstateCardDark = Color(0xFF1E293B) // slate-800 for dark card frames
val EstateCardBorderDark = Color(0xFF334155) // slate-700 card border

val EstateGold = Color(0xFFD4AF37) // Lux Metallic Gold
val EstateGoldLight = Color(0xFFF6E05E) // golden yellow
val EstateGoldContainer = Color(0xFF3F3510) // deep bronze accent

/**
 * These accents are shared by both themes; only EstateTeal is wired into the dark scheme as
 * tertiary.
 */
val EstateTeal = Color(0xFF0EA5E9) // Teal accent
val EstateEmerald = Color(0xFF10B981) // Emerald 500
val EstateEmeraldLight = Color(0xFF34D399) // mint
val EstateEmeraldContainer = Color(0xFF064E3B) // deep emerald bg

/**
 * Coral and amber sit outside the Material schemes, so screens must reference them directly for
 * alerts.
 */
val EstateCoral = Color(0xFFF43F5E) // property urgent flag / warm red alert
val EstateAmber = Color(0xFFF59E0B) // property action pending warning

// Light theme variants
val EstateLightBackground = Color(0xFFF8FAFC) // slate-50
val EstateLightSurface = Color(0xFFFFFFFF) // pure surface
val EstateLightSurfaceVariant = Color(0xFFF1F5F9) // slate-100
val EstateLightBorder = Color(0xFFE2E8F0) // slate-200
/**
 * Light text reuses the navy surface shade, pairing the two themes' extremes.
 */
val EstateLightText = Color(0xFF0F172A)
val EstateLightTextSubtle = Color(0xFF64748B)

// Dark theme variants
val EstateDarkBackground = Color(0xFF0B132B)
val EstateDarkSurface = Color(0xFF111D3D)
val EstateDarkSurfaceVariant = Color(0xFF1C2C54)
val EstateDarkText = Color(0xFFF8FAFC)
val EstateDarkTextSubtle = Color(0xFF94A3B8)
