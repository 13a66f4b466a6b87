package app.call

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** JSON POST to the family server for the admin set-up. */
object ApiClient {
    /**
     * POSTs [body] to [CallHelper.getBaseUrl] + [path] and returns the status code with the body
     * text, or null when the server cannot be reached.
     */
    fun post(context: Context, path: String, body: JSONObject): Reply? =
        runCatching {
            val request = Request.Builder()
                .url(CallHelper.getBaseUrl() + path)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            InviteApi.client.newCall(request).execute().use { response ->
                Reply(response.code, response.body?.string().orEmpty())
            }
        }.getOrNull()
}
