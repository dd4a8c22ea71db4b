/*
 * Draws three dots that bounce in a staggered wave as a typing indicator. Each dot has its own
 * Animatable, which a launched coroutine drives forever through a keyframe cycle. On each
 * recomposition the current values are read and turned into upward pixel shifts of circles in a
 * row.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import no.ixvora.chatsdk.chat.presentation.theme.ColorKindly
import no.ixvora.chatsdk.chat.presentation.theme.ItemColor

@Composable
fun TypingAnimation(
    modifier: Modifier = Modifier,
    dotSize: Dp = 4.dp,
    color: Color = ColorKindly.getKindlyColor(ItemColor.ChatLogElements),
    spacing: Dp = 4.dp,
    bounceHeight: Dp = 5.dp
) {
    // Remembered so the animatables survive recomposition; starting at 1f means each dot sits at
    // full bounce height until its delay ends.
    val dots = remember {
        List(3) { Animatable(initialValue = 1f) }
    }

    dots.forEachIndexed { index, animatable ->
        LaunchedEffect(animatable) {
            // Staggers the starts at 0, 100 and 200 ms, which makes the bounce travel across the
            // dots as a wave.
            delay(index * 100L)
            animatable.animateTo(
                targetValue = 0f,
                animationSpec = infiniteRepeatable(
                    animation = keyframes {
                        // Each cycle rises from 0 to 1 by 300 ms, falls back to 0 by 600 ms, then
                        // rests until 1200 ms and restarts.
                        durationMillis = 1200
                        0f at 0 with LinearOutSlowInEasing
                        1f at 300 with LinearOutSlowInEasing
                        0f at 600 with LinearOutSlowInEasing
                        0f at 1200 with LinearOutSlowInEasing
                    },
                    repeatMode = RepeatMode.Restart
                )
            )
        }
    }

    // Reading value here subscribes the composable, so it recomposes on every animation frame.
    val offsets = dots.map { it.value }
    val bouncePx = with(LocalDensity.current) { bounceHeight.toPx() }

    Row(
        modifier = modifier.semantics {
            testTag = "typing_indicator"
            contentDescription = "Bot is typing"
        },
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top
    ) {
        offsets.forEachIndexed { index, offset ->
            Box(
                modifier = Modifier
                    .size(dotSize)
                    .graphicsLayer {
                        // Negated because screen y grows downward; for example, offset 0.5 with a
                        // 5 dp bounce at density 2 gives -5 px, while layout size stays unchanged.
                        translationY = -offset * bouncePx
                    }
                    .background(
                        color = color,
                        shape = CircleShape
                    )
                    .semantics {
                        testTag = "typing_indicator_dot_$index"
                    }
            )
        }
    }
}
