package com.evdevik.routersync.ui

import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * Signika as two static instances (Bold, SemiBold).
 */
val SignikaFamily: FontFamily = FontFamily(
    Font("fonts/signika_bold.ttf", FontWeight.Bold),
    Font("fonts/signika_semibold.ttf", FontWeight.SemiBold),
)
