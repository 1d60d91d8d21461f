package space.telritor.horizon.core.model

import kotlinx.serialization.Serializable

/** Probe response: overall status, health results and providers. */
@Serializable
data class ProbeResponse(
    val ok: Boolean = false,
    val results: List<HealthResultDto> = emptyList(),
    val providers: List<ProviderDto> = emptyList(),
)
