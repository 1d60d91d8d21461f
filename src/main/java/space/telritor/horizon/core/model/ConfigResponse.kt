/*
 * Holds a configuration payload decoded with kotlinx.serialization; because every property has a
 * default, keys missing from the input fall back to empty strings, empty lists, default DTO
 * instances, false or zero.
 */
package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfigResponse(
    val gatewayUrl: String = "",
    val platformUrl: String = "",
    val models: List<String> = emptyList(),
    val aliases: List<AliasDto> = emptyList(),
    val limits: LimitsDto = LimitsDto(),
    val killSwitch: Boolean = false,
    val features: FeaturesDto = FeaturesDto(),
    val versions: VersionsDto = VersionsDto(),
    val serverTime: Long = 0L,
)
