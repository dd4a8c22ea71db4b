package no.ixvora.chatsdk.chat.presentation.chat.components.ui

/** Provides a null content type for an index */
class ItemNullLambda(private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // This read only checks bounds, so a bad index throws instead of returning null.
    items[index]
    return null
  }
}
