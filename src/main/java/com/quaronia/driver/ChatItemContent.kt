/*
 * Renders one chat message row for a lazy list. It picks the message at index i from the held list
 * and draws it as a rounded bubble. Messages marked mine sit at the right in BRAND colour; others
 * sit at the left in white.
 */
package com.quaronia.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// komposisi isi tiap baris bubble chat.
class ChatItemContent(private val items: List<Msg>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this lookup throws.
        val m = items[i]
        Row(
            Modifier.fillMaxWidth().padding(vertical = 3.dp),
            horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = if (m.mine) BRAND else Color.White,
                shadowElevation = 1.dp,
            ) {
                // The message content comes from ChatBubble, drawn inside this coloured, shadowed
                // surface.
                ChatBubble(m)
            }
        }
    }
}
