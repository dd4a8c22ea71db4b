/*
 * Declares the IBM Plex Sans font family for the chat's Compose theme, building it from font files
 * bundled as app resources.
 */
package no.ixvora.chatsdk.chat.presentation.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

import no.ixvora.chatsdk.chat.R

/**
 * Holds fourteen faces, seven weights (Thin to Bold) each in normal and italic, so Compose picks
 * the face whose weight and style match the request. For example, FontWeight.Medium with
 * FontStyle.Italic selects the medium italic file. A weight not listed, such as FontWeight.Black,
 * is resolved by Compose to the closest listed face.
 */
val IbmPlexSans = FontFamily(
    Font(R.font.kindly_ibm_plex_sans_bold, FontWeight.Bold),
    Font(R.font.kindly_ibm_plex_sans_bold_italic, FontWeight.Bold, FontStyle.Italic),
    Font(R.font.kindly_ibm_plex_sans_extra_light, FontWeight.ExtraLight),
    Font(
        R.font.kindly_ibm_plex_sans_extra_light_italic,
        FontWeight.ExtraLight,
        FontStyle.Italic
    ),
    Font(R.font.kindly_ibm_plex_sans_italic, FontWeight.Normal, FontStyle.Italic),
    Font(R.font.kindly_ibm_plex_sans_light, FontWeight.Light),
    Font(R.font.kindly_ibm_plex_sans_light_italic, FontWeight.Light, FontStyle.Italic),
    Font(R.font.kindly_ibm_plex_sans_medium, FontWeight.Medium),
    Font(R.font.kindly_ibm_plex_sans_medium_italic, FontWeight.Medium, FontStyle.Italic),
    Font(R.font.kindly_ibm_plex_sans_regular, FontWeight.Normal),
    Font(R.font.kindly_ibm_plex_sans_semi_bold, FontWeight.SemiBold),
    Font(
        R.font.kindly_ibm_plex_sans_semi_bold_italic,
        FontWeight.SemiBold,
        FontStyle.Italic
    ),
    Font(R.font.kindly_ibm_plex_sans_thin, FontWeight.Thin),
    Font(R.font.kindly_ibm_plex_sans_thin_italic, FontWeight.Thin, FontStyle.Italic)
)
