/*
 * Draws a 12 dp status dot in the caller's color and can pulse its opacity when isAnimated is
 * true. An infinite transition produces the pulsing alpha, and isAnimated picks between that value
 * and full opacity. A tap handler is attached only when onTap is given. Semantics supply a fixed
 * test tag and a description that says whether the dot pulses.
 */
package no.ixvora.chatsdk.chat.presentation.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp

@Composable
fun StatusIndicator(
    color: Color,
    isAnimated: Boolean = false,
    onTap: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Pulsing animation
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // The transition is created and runs on every composition even when isAnimated is false; its
    // value is simply ignored then. With Reverse mode, alpha falls linearly from 1.0 to 0.3 over
    // 800 ms and climbs back over the next 800 ms, so it is about 0.65 at 400 ms.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 800, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "alpha"
    )
    
    // A non-animated indicator stays fully opaque.
    val alpha = if (isAnimated) pulseAlpha else 1.0f
    
    // Accessibility content description based on whether the indicator pulses
    val statusDescription = when {
        isAnimated -> "Status indicator, pulsing"
        else -> "Status indicator"
    }
    
    // The caller's modifier comes first, then the fixed size. The clickable modifier is added only
    // for a non-null onTap, so an indicator without a handler gets no click behaviour.
    Canvas(
        modifier = modifier
            .size(12.dp)
            .then(
                if (onTap != null) Modifier.clickable { onTap() }
                else Modifier
            )
            .semantics {
                // Every instance shares this tag, so tests that look it up match every indicator
                // on screen.
                testTag = "indicator_status"
                contentDescription = statusDescription
            }
    ) {
        // The radius is half the smaller side, so a 12 dp canvas gets a 6 dp radius that fills the
        // box. copy(alpha) replaces the alpha of the color passed in rather than scaling it.
        drawCircle(
            color = color.copy(alpha = alpha),
            radius = size.minDimension / 2
        )
    }
}
