/*
 * A no-argument callback that writes its fixed key into shared Compose state, marking that key as
 * the device target.
 */
package space.telritor.horizon.ui.keys

import androidx.compose.runtime.MutableState
import space.telritor.horizon.core.model.KeyDto

internal class DeviceTargetAction(
    private val key: KeyDto,
    private val deviceTarget: MutableState<KeyDto?>,
) :
    Function0<Unit> {
    override fun invoke() {
        deviceTarget.value = key
    }
}
