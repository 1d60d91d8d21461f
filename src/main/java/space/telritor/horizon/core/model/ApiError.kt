/*
 * Serializable error details; defaults let decoding succeed when any field is absent.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class ApiError(
  val message: String = "",
  val type: String? = null,
  val code: String? = null,
  val param: String? = null,
)
