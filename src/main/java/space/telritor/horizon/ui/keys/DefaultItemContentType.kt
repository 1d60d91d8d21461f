package space.telritor.horizon.ui.keys

/**
 * Content type function that returns null for every item; share it through INSTANCE.
 */
class DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = DefaultItemContentType()
    }
}
