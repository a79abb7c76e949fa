/*
 * Fetches chat branding data over HTTP on a background thread and stores it on the ChatBotConfig
 * singleton. refreshBranding runs a GET against the webchat parameters URL and then a PUT against
 * the branding URL, one after the other, and each parses its response body with Gson. Both
 * results, null or not, are handed to the config. The LiveData passed in gets true only when the
 * GET produced a model.
 */
package com.pelsavik.botsdk.webservice

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.pelsavik.botsdk.ui.ChatBotConfig
import com.pelsavik.botsdk.webservice.model.GetBrandingResponseModel
import com.pelsavik.botsdk.webservice.model.PutBrandingResponseModel
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * liveData is written only from the worker thread, through postValue, and is never given false.
 */
internal class BrandingClient(private val liveData: MutableLiveData<Boolean>) {
    private val logTag = "a"

    /**
     * Returns at once and does the work on a new thread for each call. Two calls can overlap, and
     * whichever thread finishes last leaves its results on the config.
     */
    fun refreshBranding() {
        Thread(Runnable {
            val chatBotConfig = ChatBotConfig.getInstance()
            val fetchBrandingFromUrl: GetBrandingResponseModel? = fetchBrandingFromUrl(chatBotConfig.webchatParametersUrl)
            val putBrandingToUrl: PutBrandingResponseModel? = putBrandingToUrl(chatBotConfig.brandingUrl)
            chatBotConfig.setBrandingResponse(fetchBrandingFromUrl)
            chatBotConfig.setPutBrandingResponse(putBrandingToUrl)
            // postValue is used because this runs off the main thread. A failed or unparsable GET
            // posts nothing, whatever the PUT returned.
            if (fetchBrandingFromUrl != null) {
                this.liveData.postValue(true)
            }
        }).start()
    }

    /**
     * Returns null for a null URL, for a connection or read failure, or for a body Gson cannot
     * parse. HttpURLConnection throws from inputStream on error statuses, so those also end in the
     * outer catch and return null.
     */
    private fun fetchBrandingFromUrl(url: String?): GetBrandingResponseModel? {
        var fromJson: GetBrandingResponseModel? = null
        if (url != null) {
            try {
                val httpURLConnection = URL(url).openConnection() as HttpURLConnection
                try {
                    val bufferedReader = BufferedReader(InputStreamReader(httpURLConnection.inputStream))
                    val stringBuilder = StringBuilder()
                    while (true) {
                        val readLine = bufferedReader.readLine()
                        if (readLine != null) {
                            // Lines are rejoined with "\n", so line endings are normalised while
                            // the JSON content is kept.
                            stringBuilder.append(readLine).append("\n")
                        } else {
                            bufferedReader.close()
                            return try {
                                Gson().fromJson(stringBuilder.toString(), GetBrandingResponseModel::class.java)
                            } catch (e: Exception) {
                                Log.e(logTag, "Exception ", e)
                                // fromJson is never assigned, so a parse failure returns null. The
                                // finally block still disconnects.
                                fromJson
                            }
                        }
                    }
                } finally {
                    httpURLConnection.disconnect()
                }
            } catch (e2: Exception) {
                Log.e(logTag, e2.message, e2)
            }
        }
        return fromJson
    }

    /**
     * Sends a fixed JSON body naming four branding elements and parses the reply. Returns null for
     * a null URL, for an IOException during the request, or for a body Gson cannot parse. Only
     * IOException is caught around the request itself.
     */
    private fun putBrandingToUrl(url: String?): PutBrandingResponseModel? {
        if (url == null) {
            return null
        }
        var httpURLConnection: HttpURLConnection? = null
        try {
            httpURLConnection = URL(url).openConnection() as HttpURLConnection
            httpURLConnection.doOutput = true
            httpURLConnection.requestMethod = "PUT"
            httpURLConnection.setRequestProperty("Content-Type", "application/json")
            val outputStreamWriter = OutputStreamWriter(httpURLConnection.outputStream)

            val brandingParamsJson =
                "{\"brandingElementNames\":[\"ENGATI_PLATFORM_NAME\",\"ENGATI_WEBCHAT_THEME_COLOR\",\"ENGATI_WEBSITE_URL\",\"ENGATI_ICON_URL\"]}"
            outputStreamWriter.write(brandingParamsJson)
            // Closing the writer flushes the body. The exchange completes when inputStream is read
            // next, which also throws IOException on error statuses.
            outputStreamWriter.close()
            val bufferedReader = BufferedReader(InputStreamReader(httpURLConnection.inputStream))
            val stringBuilder = StringBuilder()
            while (true) {
                val readLine = bufferedReader.readLine()
                if (readLine != null) {
                    stringBuilder.append(readLine).append("\n")
                } else {
                    bufferedReader.close()
                    // The whole response body is logged at debug level before it is parsed.
                    Log.d(logTag, stringBuilder.toString())
                    return try {
                        Gson().fromJson(stringBuilder.toString(), PutBrandingResponseModel::class.java)
                    } catch (e: Exception) {
                        Log.e(this.logTag, "Exception ", e)
                        null
                    }
                }
            }
        } catch (e2: IOException) {
            e2.printStackTrace()
            return null
        } finally {
            // httpURLConnection is still null here only when URL parsing or openConnection failed
            // before the assignment.
            httpURLConnection?.disconnect()
        }
    }
}
