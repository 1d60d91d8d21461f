/*
 * Serializable stream settings holding one include_usage flag, which is true unless set otherwise.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class StreamOptions(val include_usage: Boolean = true)
