/*
 * Serializable wrapper for optional text content; a missing field decodes as null.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Delta(val content: String? = null)
