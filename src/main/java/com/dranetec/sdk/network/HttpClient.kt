/*
 * Turns a RequestConfig into a Volley request and adds it to a queue that is created lazily on
 * first use. post maps PATCH onto PUT with an override header, sets a 30 second timeout and turns
 * caching off. GzipJsonRequest then supplies the default headers, gzip-compresses the JSON body
 * when it is sent, and parses the response body into a Gson JsonObject for the response listener.
 * Errors reach the RequestConfig's error listener through Volley, which is where
 * AuthorizedNetworkManager's wrapping listener sees a 401.
 */
package com.dranetec.sdk.network

import android.content.Context
import android.os.Build
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.dranetec.sdk.logging.DebugLog
import com.dranetec.sdk.utils.ApplicationScope
import com.dranetec.sdk.utils.StaticUtilsAdapter
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.TimeZone
import java.util.zip.GZIPOutputStream

internal class HttpClient(private val context: Context) {

    private val requestQueue: RequestQueue by lazy {
        HyperRequestQueue.FACTORY.create()
    }

    fun post(
        httpPostRequest: RequestConfig,
        method: Int
    ) {
        var httpMethod = method
        // The request goes out as PUT with X-HTTP-Method-Override naming PATCH, so the server has
        // to honour that header to apply PATCH semantics.
        if (httpMethod == Request.Method.PATCH) {
            // Volley HTTP PATCH workaround
            httpPostRequest.additionalHeaders["X-HTTP-Method-Override"] = "PATCH"
            httpMethod = Request.Method.PUT
        }
        val jsonPost = GzipJsonRequest(
            httpMethod, httpPostRequest.url, context,
            httpPostRequest.responseListener, httpPostRequest.errorListener,
            httpPostRequest.requestBody.toString(), httpPostRequest.additionalHeaders
        )
        jsonPost.tag = httpPostRequest.tag
        // 30 * 1000 is the initial timeout in milliseconds, that is 30 seconds.
        jsonPost.retryPolicy =
            DefaultRetryPolicy(
                30 * 1000,  /* maxNumRetries = */
                -1, /*backoffMultiplier = */1f
            )
        // With caching off, repeated posts to the same URL are not answered from Volley's cache.
        jsonPost.setShouldCache(false)

        requestQueue.add(jsonPost)
    }

    /**
     * The plain JSON string is still handed to JsonRequest, but getBody below replaces what is
     * actually sent with its gzip form.
     */
    class GzipJsonRequest(
        method: Int,
        url: String?,
        context: Context,
        private val listener: Response.Listener<JsonObject>,
        errorListener: Response.ErrorListener?,
        private val requestBody: String,
        private val additionalHeaders: HashMap<String, String>
    ) : JsonRequest<JsonObject>(method, url, requestBody, listener, errorListener) {

        private val gson = ApplicationScope.INSTANCE.gson
        private val packageName: String = context.packageName

        @Throws(IOException::class)
        private fun gzipCompress(s: String): ByteArray {
            val bos = ByteArrayOutputStream()
            val gzos = GZIPOutputStream(bos)
            gzos.write(s.toByteArray(StandardCharsets.UTF_8))
            // close finishes the gzip stream and writes its trailer, so the buffer holds complete
            // gzip data only after this call.
            gzos.close()
            return bos.toByteArray()
        }

        override fun getBodyContentType(): String {
            return "application/json; charset=utf-8"
        }

        /**
         * additionalHeaders are applied after the defaults, so a caller entry with the same key
         * wins; Authorization and X-HTTP-Method-Override reach the request this way.
         */
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            headers["User-Agent"] = "Acme Android 5.4.5 (Android " + Build.VERSION.RELEASE + ")"
            headers["Device-Time"] = StaticUtilsAdapter.shared.nowIsoTime()
            headers["App-ID"] = packageName
            headers["timezone"] = TimeZone.getDefault().id

            // Request bodies are sent gzip compressed
            headers["Content-Encoding"] = "gzip"
            headers.putAll(additionalHeaders)
            return headers
        }

        /**
         * The charset comes from Content-Type, and Volley falls back to ISO-8859-1 when none is
         * given. Malformed JSON becomes a ParseError, and an empty body an empty object.
         */
        override fun parseNetworkResponse(response: NetworkResponse): Response<JsonObject> {
            return try {
                val json = String(
                    response.data,
                    Charset.forName(
                        HttpHeaderParser.parseCharset(response.headers)
                    )
                )
                val obj = gson.fromJson(
                    json, JsonObject::class.java
                ) ?: JsonObject()
                Response.success(
                    obj,
                    HttpHeaderParser.parseCacheHeaders(response)
                )
            } catch (e: UnsupportedEncodingException) {
                DebugLog.e("HTTPClient", "parseNetworkResponse: ", e)
                Response.error(ParseError(response))
            } catch (t: JsonSyntaxException) {
                DebugLog.e("HTTPClient", "parseNetworkResponse: ", t)
                Response.error(ParseError(response))
            }
        }

        override fun deliverResponse(response: JsonObject) {
            listener.onResponse(response)
        }

        /**
         * If compression throws, the request goes out with an empty body rather than the exception
         * escaping from Volley's send path.
         */
        override fun getBody(): ByteArray {
            return try {
                gzipCompress(requestBody)
            } catch (t: Throwable) {
                DebugLog.e("HTTPClient", "Exception occurred while serializing request body: $t")
                ByteArray(0)
            }
        }
    }
}
