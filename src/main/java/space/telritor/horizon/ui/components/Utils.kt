/*
 * Opens a URL with a VIEW intent and ignores any failure to start the activity.
 */
package space.telritor.horizon.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri

fun openInBrowser(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
