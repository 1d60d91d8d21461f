package space.telritor.horizon.core.net

import java.io.IOException

/**
 * A non-2xx response from the Horizon API. [retryAfterSeconds] carries the
 * server's retry hint when one was given.
 */
class ApiException(
    val status: Int,
    val code: String?,
    override val message: String,
    val retryAfterSeconds: Int? = null,
) : IOException(message) {
    /**
     * Both checks look only at the HTTP status; code and message play no part.
     */
    val isUnauthorized: Boolean get() = status == 401
    val isForbidden: Boolean get() = status == 403
}
