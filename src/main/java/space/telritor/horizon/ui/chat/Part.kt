package space.telritor.horizon.ui.chat

/** A chunk of text: prose or a code block with its language. */
private sealed interface Part {
    /**
     * Sealed, so a when over parts must cover both kinds.
     */
    data class Prose(val text: String) : Part
    data class Code(val language: String, val code: String) : Part
}
