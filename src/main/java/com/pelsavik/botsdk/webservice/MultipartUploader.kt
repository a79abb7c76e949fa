package com.pelsavik.botsdk.webservice

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * A multipart/form-data POST over HttpURLConnection. The connection is opened on construction,
 * each added file is streamed into the body at once, and upload finishes the body and returns the
 * server's answer. Runs blocking, so it must be used off the main thread.
 */
class MultipartUploader(requestUrl: String, private val charset: String, private val context: Context) {

    private val boundary = "----PelsavikBoundary" + System.currentTimeMillis()
    private val connection: HttpURLConnection = URL(requestUrl).openConnection() as HttpURLConnection
    private val outputStream: OutputStream
    private val writer: PrintWriter

    init {
        connection.useCaches = false
        connection.doOutput = true
        connection.doInput = true
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        outputStream = connection.outputStream
        writer = PrintWriter(OutputStreamWriter(outputStream, charset), true)
    }

    /**
     * Adds the content behind uri as a file field. A null fileName takes the name the content
     * provider shows for it; the content type is the provider's, or guessed from the name.
     */
    fun addFilePart(fieldName: String, fileName: String?, uri: Uri) {
        val name = fileName ?: displayName(uri)
        val contentType = context.contentResolver.getType(uri)
            ?: URLConnection.guessContentTypeFromName(name)
            ?: "application/octet-stream"
        writer.append("--").append(boundary).append(LINE_FEED)
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
            .append("\"; filename=\"").append(name).append("\"").append(LINE_FEED)
        writer.append("Content-Type: ").append(contentType).append(LINE_FEED)
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED)
        writer.append(LINE_FEED)
        writer.flush()
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Cannot read $uri")
        input.use { it.copyTo(outputStream) }
        outputStream.flush()
        writer.append(LINE_FEED)
        writer.flush()
    }

    /**
     * Closes the body and returns the response text. A status other than 200 throws IOException.
     */
    fun upload(): String {
        writer.append("--").append(boundary).append("--").append(LINE_FEED)
        writer.close()
        try {
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                throw IOException("Server returned non-OK status: $status")
            }
            BufferedReader(InputStreamReader(connection.inputStream, charset)).use { reader ->
                return reader.readText()
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun displayName(uri: Uri): String {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) {
                cursor.getString(index)?.let { return it }
            }
        }
        return uri.lastPathSegment ?: "file"
    }

    companion object {
        private const val LINE_FEED = "\r\n"
    }
}
