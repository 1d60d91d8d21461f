package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/**
 * An account; a missing status decodes as null, which the screens show as "active".
 */
@Serializable
data class UserDto(
    val uid: String = "",
    val email: String = "",
    val name: String = "",
    val role: String = "",
    val status: String? = null,
)
