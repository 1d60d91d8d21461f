/*
 * Serializable paired-device record; id and name default to empty strings when absent from decoded
 * input.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PairDevice(val id: String = "", val name: String = "")
