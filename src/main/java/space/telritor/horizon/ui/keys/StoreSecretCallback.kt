/*
 * Receives a key-creation response and writes it into shared Compose state, replacing any earlier
 * value.
 */
package space.telritor.horizon.ui.keys

import androidx.compose.runtime.MutableState
import space.telritor.horizon.core.model.CreateKeyResponse

internal class StoreSecretCallback(
    private val secret: MutableState<CreateKeyResponse?>,
) :
    Function1<CreateKeyResponse, Unit> {
    override fun invoke(response: CreateKeyResponse) {
        secret.value = response
    }
}
