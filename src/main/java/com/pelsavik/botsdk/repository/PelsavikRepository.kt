/*
 * Connects the chat to the bot server over a Socket.IO socket and turns its events into LiveData
 * that the UI observes. When a config exists, construction takes the shared socket, registers one
 * listener per event and connects; disconnect later removes those same listener objects.
 * bot_response and welcome_msg payloads are posted as raw argument arrays, while a successful
 * connection or a connection failure posts true. When the server emits ask_userid, the repository
 * answers with the bot key and user id, and user messages go out as user_msg. Attachment uploads
 * and branding refreshes go over HTTP helpers instead of the socket.
 */
package com.pelsavik.botsdk.repository

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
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
import java.io.IOException
import java.net.URISyntaxException
import org.json.JSONException
import org.json.JSONObject

class PelsavikRepository(private val context: Context) {

    private val tag = "a"

    /**
     * Read once at construction. When it is null, init never connects, so socket stays null and
     * every later socket?. call does nothing.
     */
    private val config: ChatBotConfig? = ChatBotConfig.getInstance()

    var socket: Socket? = null
        private set

    private lateinit var onConnect: Emitter.Listener
    private lateinit var onDisconnect: Emitter.Listener
    private lateinit var onConnectError: Emitter.Listener
    private lateinit var onAskUserId: Emitter.Listener
    private lateinit var onGotUserId: Emitter.Listener
    private lateinit var onBotResponse: Emitter.Listener
    private lateinit var onUpgrade: Emitter.Listener
    private lateinit var onWelcomeMsg: Emitter.Listener

    /**
     * Socket listeners run off the main thread, so these are filled with postValue. If several
     * posts land before the main thread runs, observers see only the last one.
     */
    private val botResponses = MutableLiveData<Array<Any?>>()
    private val welcomeMessages = MutableLiveData<Array<Any?>>()
    private val connectError = MutableLiveData<Boolean>()
    private val connected = MutableLiveData<Boolean>()

    init {
        if (config != null) {
            try {
                connect()
            } catch (e: URISyntaxException) {
                Log.e(tag, "Exception in Server url $e")
            }
        }
    }

    fun getBotResponses(): MutableLiveData<Array<Any?>> = botResponses

    fun getWelcomeMessages(): MutableLiveData<Array<Any?>> = welcomeMessages

    fun getConnectError(): MutableLiveData<Boolean> = connectError

    fun getConnected(): MutableLiveData<Boolean> = connected

    /**
     * Each call builds new listener objects in initListeners before registering them. disconnect
     * removes only the set from the latest call.
     */
    fun connect() {
        socket = SocketManager.getInstance().getSocket()
        bindAndConnect()
    }

    fun askUserId() {
        val askUserIdResponse = AskUserIdResponse(config)
        // serializeNulls keeps absent fields in the payload, e.g. a missing user id goes out as
        // {"bot_key":"k","user_id":null} rather than being dropped.
        val gson = GsonBuilder()
            .serializeNulls()
            .create()
        val response = gson.toJson(askUserIdResponse)
        Log.d(tag, " $response")
        try {
            // Converted to JSONObject so the socket sends a JSON object rather than a quoted
            // string.
            val jsonObject = JSONObject(response)
            socket?.emit("ask_userid", jsonObject)
            Log.d(tag, "sending ask_userid $jsonObject")
        } catch (e: JSONException) {
            Log.e(tag, "Exception ", e)
        }
    }

    /**
     * Reuses the listeners already registered, so it is only meaningful after connect.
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
        socket?.off("upgrades", onUpgrade)
        socket?.off("welcome_msg", onWelcomeMsg)
    }

    private fun bindAndConnect() {
        initListeners()

        with(socket) {
            this?.on(Socket.EVENT_CONNECT, onConnect)
            this?.on(Socket.EVENT_DISCONNECT, onDisconnect)
            this?.on(Socket.EVENT_CONNECT_ERROR, onConnectError)
            // A timeout is handled by the same listener as a connect error, so both set
            // connectError to true.
            this?.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError)
            this?.on("ask_userid", onAskUserId)
            this?.on("got_userid", onGotUserId)
            this?.on("bot_response", onBotResponse)
            this?.on("upgrades", onUpgrade)
            this?.on("welcome_msg", onWelcomeMsg)
            // Connecting after every on() call means no early event can arrive without a listener.
            this?.connect()
        }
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
            // The reply is sent from the socket's event thread.
            askUserId()
        }

        onGotUserId = Emitter.Listener {
            Log.d(tag, "onGotUserId")
        }

        onBotResponse = Emitter.Listener {
            // it is the event's whole argument array; the observer must pick out and parse the
            // message itself.
            botResponses.postValue(it)
        }

        onUpgrade = Emitter.Listener {
            Log.d(tag, "onUpgrade")
        }

        onWelcomeMsg = Emitter.Listener {
            welcomeMessages.postValue(it)
        }
    }

    fun uploadAttachment(uri: Uri): MutableLiveData<FileUploadResponse> {
        val replyLiveData = MutableLiveData<FileUploadResponse>()
        // The upload runs on a new thread. The returned LiveData gets the parsed response, or null
        // when the upload fails or its answer does not parse.
        val thread = Thread(Runnable {
            var response: String? = null
            try {
                val multipart = MultipartUploader(ChatBotConfig.httpUrl + "/v1.0/customer/attachment", "UTF-8", context)
                // Below KitKat no file part is added, so the request body holds only the closing
                // boundary.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    multipart.addFilePart("file", null, uri)
                response = multipart.upload()
            } catch (ex: IOException) {
                ex.printStackTrace()
            } catch (ex: Exception){
                ex.printStackTrace()
            }
            if(response != null) {
                try {
                    val fileUploadResponse: FileUploadResponse = Gson().fromJson(response, FileUploadResponse::class.java)
                    replyLiveData.postValue(fileUploadResponse)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    replyLiveData.postValue(null)
                }
            } else replyLiveData.postValue(null)
        })
        thread.start()
        return replyLiveData
    }

    /**
     * BrandingClient reports its outcome through the LiveData passed in, not through a return
     * value.
     */
    fun fetchBranding(brandingApiLiveData: MutableLiveData<Boolean>) {
        val brandingClient = BrandingClient(brandingApiLiveData)
        brandingClient.refreshBranding()
    }

    fun sendMessage(messageJson: String) {
        try {
            // messageJson must be a JSON object string; anything else is logged and nothing is
            // emitted.
            val jsonObject = JSONObject(messageJson)
            socket?.emit("user_msg", jsonObject)
        } catch (e: JSONException) {
            Log.e(tag, "Exception ", e)
        }
    }
}
