package space.telritor.horizon.ui.keys

/**
 * Key function that returns null for every item; share it through INSTANCE.
 */
class DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = DefaultItemKey()
    }
}
