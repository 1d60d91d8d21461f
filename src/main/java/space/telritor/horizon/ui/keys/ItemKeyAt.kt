/*
 * Maps a list position to the key its item produces.
 */
package space.telritor.horizon.ui.keys

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
