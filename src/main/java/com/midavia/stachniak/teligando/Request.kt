/*
 * Fetches JSON over HTTPS: getJson packs the target URL and method into an argument map, and send
 * reads that map back out. send opens an HttpsURLConnection, writes a UTF-8 body only for POST,
 * parses the response body as a JSONObject and copies any "token" response header into it. Every
 * failure ends in an empty JSONObject instead of an exception.
 */
package com.midavia.stachniak.teligando

import android.annotation.SuppressLint
import android.util.Log

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import java.util.LinkedHashMap

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

import org.json.JSONObject

open class Request {
    private val tag: String = "[REQUEST]"

    /**
     * The keys "url" and "method" are the ones send looks up, so renaming either breaks the
     * request.
     */
    fun getJson(path: String): JSONObject {
        val args = LinkedHashMap<String, Any>()
        args["url"] = path
        args["method"] = "GET"
        return send(args)
    }

    // Checks the session against the fixed service host
    private fun getHostnameVerifier(): HostnameVerifier {
        return HostnameVerifier { hostname, session ->
            HttpsURLConnection.getDefaultHostnameVerifier()
                .verify("shop.example", session)
        }
    }

    @SuppressLint("SSLCertificateSocketFactoryGetInsecure")
    private fun send(arg: Map<String, Any>?): JSONObject {

        return try {

            // getValue throws for a missing key. That is caught below and yields an empty result;
            // a POST must also carry a String under "data".
            val url = arg?.getValue("url")
            val method = arg?.getValue("method").toString()
            val finalUrl = URL(url.toString())

            Log.d(tag, "->[${method}]->${finalUrl}")

            val sslContext = SSLContext.getInstance("TLSv1")
            sslContext.init(null, null, null)

            // The cast fails for a plain http URL, and that failure also ends in an empty
            // JSONObject.
            val urlConnection = finalUrl.openConnection() as HttpsURLConnection
            urlConnection.setRequestProperty("Content-Type", "Application/json")
            urlConnection.setRequestProperty("User-Agent", "Te Ligando (https://shop.example)")
            urlConnection.connectTimeout = 30000
            urlConnection.requestMethod = method

            if (method == "POST") {

                val postBytes = urlConnection.outputStream
                val writer =
                    BufferedWriter(OutputStreamWriter(postBytes, "UTF-8"))
                writer.write(arg?.getValue("data") as String)
                writer.close()
                postBytes.close()

            }

            val responseCode = urlConnection.getResponseCode()
            Log.i(tag, "STATUS:$responseCode url=$url")
            // Statuses other than 200 are only logged. For 400 and above, reading inputStream
            // throws, so the caller gets an empty object.
            if (responseCode != 200) {
                Log.e(tag, "STATUS:$responseCode url=$url")
            }

            val inputStream = BufferedInputStream(urlConnection.inputStream)
            val httpResult = BufferedReader(InputStreamReader(inputStream)).readText()
            // The body must be JSON object text; an array or plain text throws here.
            val response = JSONObject(httpResult)

            // A "token" header overwrites any "token" field that came in the body.
            if (urlConnection.getHeaderField("token") != null) {
                response.put("token", urlConnection.getHeaderField("token"))
            }

            response
        } catch (e: Exception) {
            e.printStackTrace()
            // Callers cannot tell a failed request from an empty reply, because both give an empty
            // object.
            JSONObject()
        }
    }
}
