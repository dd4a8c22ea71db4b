/*
 * Holds a mutable colour palette seeded from colorList and looks colours up by ItemColor.
 * initColorResource passes style setup on to ThemeManager.
 */
package no.ixvora.chatsdk.chat.presentation.theme

import androidx.compose.ui.graphics.Color
import no.ixvora.chatsdk.chat.common.colorList
import no.ixvora.chatsdk.chat.domain.entites.StyleConfigs

internal object ColorKindly {
    internal var palletKindly: MutableMap<ItemColor, Color> = colorList.toMutableMap()

    fun getKindlyColor(item: ItemColor): Color {
        // Falls back to colorList, then to red, so this never returns null.
        return palletKindly[item] ?: colorList[item] ?:  Color.Red //cor de erro
    }

    /**
     * No fallback here: null whenever the palette lacks the item.
     */
    fun getKindlyColorOrNull(item: ItemColor): Color? {
        return palletKindly[item]
    }

    fun initColorResource(style: StyleConfigs) {
        ThemeManager.setApiTheme(style)
    }
}
