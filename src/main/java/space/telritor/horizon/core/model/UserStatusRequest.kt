package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/** The new status of an account: "active" or "disabled". */
@Serializable
data class UserStatusRequest(val status: String)
