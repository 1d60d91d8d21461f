package space.telritor.horizon

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import space.telritor.horizon.ui.HorizonRoot
import space.telritor.horizon.ui.theme.HorizonTheme

/** The one screen host: the app's Compose root over the container that [HorizonApp] created. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as HorizonApp).container
        setContent { HorizonTheme { HorizonRoot(container) } }
    }
}
