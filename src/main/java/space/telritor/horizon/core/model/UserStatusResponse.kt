/*
 * Serializable reply with a success flag, default false, and an optional user, default null.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class UserStatusResponse(
    val ok: Boolean = false,
    val user: UserDto? = null
)
