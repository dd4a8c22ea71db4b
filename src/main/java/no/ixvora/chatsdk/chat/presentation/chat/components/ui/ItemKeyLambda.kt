package no.ixvora.chatsdk.chat.presentation.chat.components.ui

/**
 * Provides the item key for an index using the given key function
 */
class ItemKeyLambda(
  private val key: (Int, Any?) -> Any,
  private val items: List<Any?>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any {
    // An index outside items throws here, before the key function runs.
    val item = items[index]
    return key(index, item)
  }
}
