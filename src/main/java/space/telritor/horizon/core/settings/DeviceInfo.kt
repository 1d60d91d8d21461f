/*
 * Builds the device payload from build properties, using a fixed app version and cutting the model
 * and name to 64 characters.
 */
package space.telritor.horizon.core.settings

import android.os.Build
import space.telritor.horizon.core.model.DevicePayload

object DeviceInfo {
    fun describe(id: String): DevicePayload {
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val model = Build.MODEL.orEmpty()
        val label = model.ifBlank { "Android" }
        // The manufacturer is prefixed only when the label lacks it: manufacturer Acme with model
        // Acme 7 gives Acme 7, while model Z1 gives Acme Z1.
        val name = if (manufacturer.isBlank() || label.startsWith(manufacturer, ignoreCase = true)) label
        else "$manufacturer $label"
        return DevicePayload(
            id = id,
            model = label.take(64),
            name = name.take(64),
            android = Build.VERSION.RELEASE.orEmpty(),
            appVersion = "1.0.0",
        )
    }
}
