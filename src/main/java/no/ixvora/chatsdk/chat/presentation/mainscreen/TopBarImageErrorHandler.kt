/*
 * Records an avatar load failure in shared state; the error state's details go unused, so every
 * failure is treated alike.
 */
package no.ixvora.chatsdk.chat.presentation.mainscreen

import androidx.compose.runtime.MutableState
import coil.compose.AsyncImagePainter

/** `onError = { _ -> imageLoadSuccess = false }` */
internal class TopBarImageErrorHandler(
    private val imageLoadSuccess: MutableState<Boolean>,
) : (AsyncImagePainter.State.Error) -> Unit {
    override fun invoke(state: AsyncImagePainter.State.Error) {
        imageLoadSuccess.value = false
    }
}
