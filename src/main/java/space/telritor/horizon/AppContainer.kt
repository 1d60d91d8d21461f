/*
 * Builds one shared Json configuration and hands it, with the context, to the settings store,
 * token store, API client and both repositories. Construction starts two background coroutines:
 * one copies each platform URL setting into the API client, the other restores auth and then
 * repairs conversations.
 */
package space.telritor.horizon

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import space.telritor.horizon.core.auth.AuthRepository
import space.telritor.horizon.core.auth.TokenStore
import space.telritor.horizon.core.conv.ConversationRepository
import space.telritor.horizon.core.net.HorizonApi
import space.telritor.horizon.core.settings.SettingsStore

/** App-wide singletons. Created once in [HorizonApp]. */
class AppContainer(context: Context) {
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    val settings = SettingsStore(context)
    val tokenStore = TokenStore(context, json)
    val api = HorizonApi(json)
    val auth = AuthRepository(api, tokenStore, settings)
    val conversations = ConversationRepository(context, json)

    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Keep the API client pointed at the user-chosen Platform base URL.
        scope.launch { settings.platformUrl.collect { api.platformUrl = it } }
        // Both calls run in one coroutine, so repair starts only after restore returns.
        scope.launch { auth.restore()
            // Repair conversations left interrupted by a previous run.
            conversations.repairInterrupted() }
    }
}
