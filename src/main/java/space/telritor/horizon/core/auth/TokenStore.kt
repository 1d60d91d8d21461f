package space.telritor.horizon.core.auth

import android.content.Context
import kotlinx.serialization.json.Json

/** Keeps the [SessionBundle] on the device as JSON in private SharedPreferences. */
class TokenStore(context: Context, private val json: Json) {
    private val prefs = context.getSharedPreferences("horizon_session", Context.MODE_PRIVATE)

    /** An absent or unreadable value loads as no session. */
    fun load(): SessionBundle? {
        val text = prefs.getString("bundle", null) ?: return null
        return runCatching { json.decodeFromString(SessionBundle.serializer(), text) }.getOrNull()
    }

    fun save(bundle: SessionBundle) {
        prefs.edit().putString("bundle", json.encodeToString(SessionBundle.serializer(), bundle)).apply()
    }

    fun clear() {
        prefs.edit().remove("bundle").apply()
    }
}
