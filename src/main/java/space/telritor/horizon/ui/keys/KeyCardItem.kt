package space.telritor.horizon.ui.keys

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import space.telritor.horizon.core.model.CreateKeyResponse
import space.telritor.horizon.core.model.KeyDto

/**
 * Item content of the keys list: renders a [KeyCard] for each key, with its actions remembered per key.
 */
class KeyCardItem(
    private val items: List<KeyDto>,
    private val vm: KeysViewModel,
    private val state: State<KeysUiState>,
    private val renameTarget: MutableState<KeyDto?>,
    private val revokeTarget: MutableState<KeyDto?>,
    private val secret: MutableState<CreateKeyResponse?>,
    private val deviceTarget: MutableState<KeyDto?>,
) :
    Function4<
        LazyItemScope,
        Int,
        Composer,
        Int,
        Unit,
        > {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        @Suppress("NAME_SHADOWING") var `$changed` = `$changed`
        sourceInformation(`$composer`, "C178@8826L22:LazyDsl.kt#428nma")
        // Bits 6 hold the change state of item. When they are 0 (unknown), the composer is asked:
        // 4 means changed, 2 means same.
        if (`$changed` and 6 == 0) {
            `$changed` = `$changed` or
                if (`$composer`.changed(item)) {
                    4
                } else {
                    2
                }
        }
        // Bits 48 do the same for index: 32 means changed, 16 means same.
        if (`$changed` and 48 == 0) {
            `$changed` = `$changed` or
                if (`$composer`.changed(index)) {
                    32
                } else {
                    16
                }
        }
        // The body runs unless the masked bits say item and index are unchanged; in that case
        // skipToGroupEnd keeps the previous output.
        if (`$composer`.shouldExecute(`$changed` and 147 != 146, `$changed` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    `$changed`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // index must be valid for items, so items has to be the list the lazy list was sized
            // from, or get throws.
            val key: KeyDto = items.get(index)
            `$composer`.startReplaceGroup(2065137072)
            sourceInformation(
                `$composer`,
                "C*110@5090L22,111@5149L22,112@5208L90,115@5341L22,107@4960L426:KeysScreen.kt#yjfvcr",
            )
            // All cards share one flag: any non-null busy value marks every card busy, not only
            // the key being worked on.
            val busy: Boolean = state.value.busy != null
            `$composer`.startReplaceGroup(-1633490746)
            sourceInformation(`$composer`, "CC(remember):KeysScreen.kt#9igjgp")
            // Each handler is remembered and rebuilt only when key changes or the slot still holds
            // Empty on first composition. KeyCard therefore gets the same lambda instances across
            // recompositions.
            val renameChanged = `$composer`.changedInstance(key)
            val rename: () -> Unit =
                `$composer`.rememberedValue().let { it: Any? ->
                    if (!renameChanged && it !== Composer.Companion.Empty) {
                        return@let it
                    } else {
                        val value: () -> Unit = RenameKeyAction(key, renameTarget)
                        `$composer`.updateRememberedValue(value)
                        value
                    }
                } as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1633490746)
            sourceInformation(`$composer`, "CC(remember):KeysScreen.kt#9igjgp")
            val revokeChanged = `$composer`.changedInstance(key)
            val revoke: () -> Unit =
                `$composer`.rememberedValue().let { it: Any? ->
                    if (!revokeChanged && it !== Composer.Companion.Empty) {
                        return@let it
                    } else {
                        val value: () -> Unit = RevokeKeyAction(key, revokeTarget)
                        `$composer`.updateRememberedValue(value)
                        value
                    }
                } as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1746271574)
            sourceInformation(`$composer`, "CC(remember):KeysScreen.kt#9igjgp")
            // Rotate also captures vm, so a different view model instance rebuilds it as well.
            val rotateChanged = `$composer`.changedInstance(vm) or `$composer`.changedInstance(key)
            val rotate: () -> Unit =
                `$composer`.rememberedValue().let { it: Any? ->
                    if (!rotateChanged && it !== Composer.Companion.Empty) {
                        return@let it
                    } else {
                        val value: () -> Unit = RotateKeyAction(vm, key, secret)
                        `$composer`.updateRememberedValue(value)
                        value
                    }
                } as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-1633490746)
            sourceInformation(`$composer`, "CC(remember):KeysScreen.kt#9igjgp")
            val deviceChanged = `$composer`.changedInstance(key)
            val deviceAction: () -> Unit =
                `$composer`.rememberedValue().let { it: Any? ->
                    if (!deviceChanged && it !== Composer.Companion.Empty) {
                        return@let it
                    } else {
                        val value: () -> Unit = DeviceTargetAction(key, deviceTarget)
                        `$composer`.updateRememberedValue(value)
                        value
                    }
                } as Function0<Unit>
            `$composer`.endReplaceGroup()
            // Passing 0 as the changed mask makes KeyCard compare its own arguments.
            KeyCard(key, busy, rename, revoke, rotate, deviceAction, `$composer`, 0)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
