package space.telritor.horizon.core.net

/** Base URL used for device API calls; the stored gateway URL is used as is. */
fun deviceUrl(url: String): String = url
