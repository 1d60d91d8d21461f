/*
 * Maps a list position to the content type of the item at that position.
 */
package space.telritor.horizon.ui.keys

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
