/*
 * Serves downloaded files over a local HTTP server and fetches them from remote URLs into the
 * app's external files directory. Each file is stored under the SHA-256 hex of its source URI, so
 * download, getUrl and getDownloadProgress all reach the same name from the same URI, and the
 * server's request path is that name. The shared downloadStatuses map is written by callers and by
 * OkHttp callback threads and read by the server, and it hides a file while it is downloading or
 * after a failure.
 */
package com.zaltano.tdm.player

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import org.http4k.core.Request
import org.http4k.core.Response
import org.http4k.core.Status
import org.http4k.server.Apache4Server
import org.http4k.server.asServer

class FileServer(port: Int, val context: Context) {

    /**
     * Keyed by hashed file name, with values "downloading", "succeeded" or "failed"; a missing key
     * counts as none of them.
     */
    val downloadStatuses = ConcurrentHashMap<String, String>()

    /**
     * Started at construction, so the port is bound as soon as the object exists; every request
     * goes to fileResponse with only its URI path.
     */
    private val server =
        { request: Request -> fileResponse(request.uri.path) }.asServer(Apache4Server(port)).start()


    private fun fileResponse(path: String): Response {
        val name = path.removePrefix("/")
        // Kotlin's nullable equals is false for a missing key, so files with no recorded status,
        // such as ones already on disk from before, are still served.
        if (downloadStatuses[name].equals("downloading") || downloadStatuses[name].equals("failed"))
            return Response(Status.NOT_FOUND)

        val file = resolveInBase(path) ?: return Response(Status.NOT_FOUND)
        return if (file.exists() && file.isFile) Response(Status.OK).body(
            FileInputStream(file), file.length()
        )
        else
            Response(Status.NOT_FOUND)
    }

    private fun resolveInBase(path: String): File? {
        val base = context.getExternalFilesDir(null)
        val file = File(base, path)
        return try {
            // Canonical paths resolve ".." and symlinks, so a request path like /../x that leaves
            // the base directory yields null and a 404.
            val baseCanonical = (base ?: File("")).canonicalFile.toPath()
            if (file.canonicalFile.toPath().startsWith(baseCanonical)) file else null
        } catch (e: IOException) {
            null
        }
    }

    fun stop() {
        server.stop()
    }

    fun getUrl(fileUri: String): String? {
        val fileName = sha256(fileUri)
        if (downloadStatuses[fileName].equals("downloading") || downloadStatuses[fileName].equals("failed"))
            return null
        val file = File(context.getExternalFilesDir(null), fileName)
        return if (file.exists() && file.isFile) "http://127.0.0.1:${server.port()}/$fileName"
        else
            null
    }

    fun getDownloadProgress(fileUri: String): String {
        val fileName = sha256(fileUri)
        return downloadStatuses[fileName] ?: "unknown"
    }

    fun download(fileUri: String, url: String, headers: Map<String, String>?) {
        val fileName = sha256(fileUri)

        // A "failed" status does not return here, so a failed download can be retried; a file
        // already on disk is not fetched again and its status is left unchanged.
        if (downloadStatuses[fileName].equals("downloading") || downloadStatuses[fileName].equals("succeeded"))
            return

        val file = File(context.getExternalFilesDir(null), fileName)

        if (!file.exists() || !file.isFile) {
            val client = OkHttpClient()
            val request = okhttp3.Request
                .Builder()
                .url(url)
                .apply {
                    headers?.forEach { (key, value) ->
                        addHeader(key, value)
                    }
                }
                .build()
            val callback = object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.i("FileServer", "Download failed [$fileName]")
                    downloadStatuses[fileName] = "failed"
                }

                override fun onResponse(call: Call, response: okhttp3.Response) {
                    // An error status or a broken copy fails and leaves no file behind, so the
                    // download can be started again.
                    try {
                        response.use {
                            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                            FileOutputStream(file).use { os ->
                                response.body.byteStream().copyTo(os)
                                os.flush()
                            }
                        }
                    } catch (e: IOException) {
                        file.delete()
                        onFailure(call, e)
                        return
                    }
                    Log.i("FileServer", "Download succeeded [$fileName]")

                    downloadStatuses[fileName] = "succeeded"
                }
            }
            // Marked before the call is enqueued, so a quick result is not overwritten.
            downloadStatuses[fileName] = "downloading"
            client.newCall(request).enqueue(callback)
            Log.i("FileServer", "Download enqueued [$fileUri][$fileName]")
        }
    }
}

/**
 * Each of the 32 digest bytes becomes two lowercase hex digits, with a negative byte formatted as
 * its unsigned value, so the result is always 64 characters long.
 */
fun sha256(str: String): String {
    val bytes = MessageDigest
        .getInstance("SHA-256")
        .digest(str.toByteArray())
    var hash = ""
    for (byte in bytes) {
        hash += String.format("%02x", byte)
    }
    return hash
}
