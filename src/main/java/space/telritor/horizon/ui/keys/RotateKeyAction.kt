/*
 * A no-argument callback that asks the view model to rotate its key by id and hands the response
 * to StoreSecretCallback.
 */
package space.telritor.horizon.ui.keys

import androidx.compose.runtime.MutableState
import space.telritor.horizon.core.model.CreateKeyResponse
import space.telritor.horizon.core.model.KeyDto

internal class RotateKeyAction(
    private val vm: KeysViewModel,
    private val key: KeyDto,
    private val secret: MutableState<CreateKeyResponse?>,
) :
    Function0<Unit> {
    override fun invoke() {
        vm.rotate(key.kid, StoreSecretCallback(secret))
    }
}
