/*
 * Builds the AppContainer in onCreate; the container can be read anywhere but is set only here.
 */
package space.telritor.horizon

import android.app.Application

/** Process-wide wiring. */
class HorizonApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
