/*
 * Immutable keys-screen state, whose defaults give a first state with empty lists, loading set,
 * and no busy or error text.
 */
package space.telritor.horizon.ui.keys

import space.telritor.horizon.core.model.DeviceDto
import space.telritor.horizon.core.model.KeyDto

data class KeysUiState(
    val keys: List<KeyDto> = emptyList(),
    val devices: List<DeviceDto> = emptyList(),
    val loading: Boolean = true,
    val busy: String? = null,
    val error: String? = null,
)
