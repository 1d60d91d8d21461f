/*
 * Wraps ApiError under the error key; a missing key yields a default ApiError.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class ApiErrorEnvelope(
  val error: ApiError = ApiError(),
)
