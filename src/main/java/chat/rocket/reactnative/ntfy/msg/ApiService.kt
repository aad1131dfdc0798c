/*
 * Returns an OkHttp Request.Builder with only its URL set.
 */
package chat.rocket.reactnative.ntfy.msg

import okhttp3.Request

object ApiService {
    fun requestBuilder(url: String): Request.Builder = Request.Builder().url(url)
}
