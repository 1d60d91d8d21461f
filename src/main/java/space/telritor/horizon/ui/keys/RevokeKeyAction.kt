/*
 * A no-argument callback that writes its fixed key into shared Compose state, marking that key as
 * the revoke target.
 */
package space.telritor.horizon.ui.keys

import androidx.compose.runtime.MutableState
import space.telritor.horizon.core.model.KeyDto

internal class RevokeKeyAction(
    private val key: KeyDto,
    private val revokeTarget: MutableState<KeyDto?>,
) :
    Function0<Unit> {
    override fun invoke() {
        revokeTarget.value = key
    }
}
