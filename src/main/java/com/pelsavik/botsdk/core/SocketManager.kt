/*
 * Keeps one shared Socket.IO client, created lazily from the ChatBotConfig server URL, and
 * disconnect drops it so the next getSocket call creates a new one.
 */
package com.pelsavik.botsdk.core

import android.util.Log
import com.pelsavik.botsdk.ui.ChatBotConfig
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException

class SocketManager private constructor() {

    private val tag = "b"

    private var socket: Socket? = null

    /**
     * Read once when the singleton is built, and if it is null, getSocket keeps returning null.
     */
    private val config: ChatBotConfig? = ChatBotConfig.getInstance()

    fun getSocket(): Socket? {
        if (socket == null) {
            config?.let {
                try {
                    // A malformed URL is logged and leaves socket null, so each later call tries
                    // again.
                    socket = IO.socket(it.getServerUrl())
                } catch (e: URISyntaxException) {
                    Log.e(tag, "Exception in Server url $e")
                }
            }
        }
        return socket
    }

    fun disconnect() {
        socket?.off()
        socket?.disconnect()
        socket = null
    }

    companion object {
        private val instance = SocketManager()

        fun getInstance(): SocketManager {
            return instance
        }
    }
}
