package com.pelsavik.botsdk.repository

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.pelsavik.botsdk.core.SocketManager
import com.pelsavik.botsdk.models.AskUserIdResponse
import com.pelsavik.botsdk.models.FileUploadResponse
import com.pelsavik.botsdk.ui.ChatBotConfig
import com.pelsavik.botsdk.webservice.BrandingClient
import com.pelsavik.botsdk.webservice.MultipartUploader
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONException
import org.json.JSONObject

/**
 * The chat's link to the bot server: the shared socket.io socket of SocketManager, connected on
 * construction, with its events as LiveData; plus branding and attachment uploads over HTTP.
 */
class PelsavikRepository(private val context: Context) {

    private val tag = "a"

    private val config: ChatBotConfig? = ChatBotConfig.getInstance()

    var socket: Socket? = null
        private set

    /**
     * Bot messages and welcome events are handed to the main thread one by one, so none is lost
     * when several arrive together.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    val botResponses = MutableLiveData<Array<Any>>()
    private val welcomeMessages = MutableLiveData<Array<Any>>()
    val connectError = MutableLiveData<Boolean>()
    val connected = MutableLiveData<Boolean>()

    /**
     * Assigned in initListeners; disconnect passes these same instances to off.
     */
    private lateinit var onConnect: Emitter.Listener
    private lateinit var onDisconnect: Emitter.Listener
    private lateinit var onConnectError: Emitter.Listener
    private lateinit var onAskUserId: Emitter.Listener
    private lateinit var onGotUserId: Emitter.Listener
    private lateinit var onBotResponse: Emitter.Listener
    private lateinit var onWelcomeMsg: Emitter.Listener

    init {
        if (config != null) {
            connect()
        }
    }

    fun getWelcomeMessages(): LiveData<Array<Any>> = welcomeMessages

    /**
     * Takes the current socket from SocketManager (a new one after SocketManager.disconnect),
     * registers the handlers and connects.
     */
    fun connect() {
        socket = SocketManager.getInstance().getSocket()
        initListeners()
        socket?.apply {
            on(Socket.EVENT_CONNECT, onConnect)
            on(Socket.EVENT_DISCONNECT, onDisconnect)
            on(Socket.EVENT_CONNECT_ERROR, onConnectError)
            on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
            on("ask_userid", onAskUserId)
            on("got_userid", onGotUserId)
            on("bot_response", onBotResponse)
            on("welcome_msg", onWelcomeMsg)
            connect()
        }
    }

    /**
     * Opens the socket again after connection errors; a connected socket stays as it is.
     */
    fun reconnect() {
        socket?.connect()
    }

    fun disconnect() {
        socket?.disconnect()
        socket?.off(Socket.EVENT_CONNECT, onConnect)
        socket?.off(Socket.EVENT_DISCONNECT, onDisconnect)
        socket?.off(Socket.EVENT_CONNECT_ERROR, onConnectError)
        socket?.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
        socket?.off("ask_userid", onAskUserId)
        socket?.off("got_userid", onGotUserId)
        socket?.off("bot_response", onBotResponse)
        socket?.off("welcome_msg", onWelcomeMsg)
    }

    /**
     * Tells the server which bot and user this is; the server answers with welcome_msg.
     */
    fun askUserId() {
        val response = GsonBuilder().serializeNulls().create().toJson(AskUserIdResponse(config))
        try {
            val jsonObject = JSONObject(response)
            socket?.emit("ask_userid", jsonObject)
            Log.d(tag, "sending ask_userid $jsonObject")
        } catch (e: JSONException) {
            Log.e(tag, "Exception ", e)
        }
    }

    /**
     * messageJson must be a JSON object string; otherwise the error is logged and nothing is sent.
     */
    fun sendMessage(messageJson: String) {
        try {
            socket?.emit("user_msg", JSONObject(messageJson))
        } catch (e: JSONException) {
            Log.e(tag, "Exception ", e)
        }
    }

    fun fetchBranding(brandingApiLiveData: MutableLiveData<Boolean>) {
        BrandingClient(brandingApiLiveData).refreshBranding()
    }

    /**
     * Posts the file to the config's upload URL on a new thread. The returned LiveData gets the
     * parsed answer; on a failed upload or an unreadable answer it gets nothing.
     */
    fun uploadAttachment(uri: Uri): MutableLiveData<FileUploadResponse> {
        val replyLiveData = MutableLiveData<FileUploadResponse>()
        Thread(Runnable {
            var response: String? = null
            try {
                val multipart = MultipartUploader(config!!.uploadUrl, "UTF-8", context)
                multipart.addFilePart("file", null, uri)
                response = multipart.upload()
            } catch (ex: Exception) {
                Log.e(tag, "Upload failed", ex)
            }
            if (response != null) {
                try {
                    replyLiveData.postValue(Gson().fromJson(response, FileUploadResponse::class.java))
                } catch (e: JsonSyntaxException) {
                    Log.e(tag, "Exception ", e)
                }
            }
        }).start()
        return replyLiveData
    }

    private fun initListeners() {
        onConnect = Emitter.Listener {
            Log.d(tag, "Connected")
            connected.postValue(true)
        }
        onDisconnect = Emitter.Listener {
            Log.d(tag, "disconnected")
        }
        onConnectError = Emitter.Listener {
            Log.e(tag, "Error connecting OnConnect Error")
            connectError.postValue(true)
        }
        onAskUserId = Emitter.Listener {
            askUserId()
        }
        onGotUserId = Emitter.Listener {
            Log.d(tag, "onGotUserId")
        }
        onBotResponse = Emitter.Listener { args ->
            mainHandler.post { botResponses.value = args }
        }
        onWelcomeMsg = Emitter.Listener { args ->
            mainHandler.post { welcomeMessages.value = args }
        }
    }
}
