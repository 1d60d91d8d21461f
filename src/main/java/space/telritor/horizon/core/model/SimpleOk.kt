/*
 * Serializable acknowledgement value holding a single ok flag that is true unless set otherwise.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SimpleOk(val ok: Boolean = true)
