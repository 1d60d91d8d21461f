package space.telritor.horizon.ui.more

import space.telritor.horizon.core.model.AdminOverview

/**
 * Starts in loading; busy holds a tag such as "kill", "probe" or "user:<uid>".
 */
data class AdminUiState(
    val overview: AdminOverview? = null,
    val loading: Boolean = true,
    /** Name of the in-flight action, if any. */
    val busy: String? = null,
    val error: String? = null,
    /** Confirmation message after an action succeeds. */
    val notice: String? = null,
)
