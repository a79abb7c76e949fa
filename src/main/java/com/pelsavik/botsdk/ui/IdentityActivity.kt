/*
 * Shows a list of identity attributes for the user to fill in. It sends the entered values to the
 * bot over a shared socket as an identity user_msg, then reads bot_response events to decide
 * whether to finish or show an error. onCreate sets things up in a fixed order: initSession opens
 * the prefs, restores the message counter and registers the socket listener; setupRecyclerView
 * loads attributeList from the intent; setupAdapter then binds that list, so it must run after
 * loading. onAttributeTextChanged fills attributeValues, which the continue button reads and
 * sends. Socket callbacks hand UI work over with runOnUiThread, and onDestroy removes the
 * listener.
 */
package com.pelsavik.botsdk.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelsavik.botsdk.AttributeChangeListener
import com.pelsavik.botsdk.BotAttributeAdapter
import com.pelsavik.botsdk.R
import com.pelsavik.botsdk.core.SocketManager
import com.pelsavik.botsdk.models.BotResponseModel
import com.pelsavik.botsdk.models.IdentitySubmitMessageModel
import com.pelsavik.botsdk.models.MessageAckModel
import com.pelsavik.botsdk.ui.models.Action
import com.pelsavik.botsdk.ui.models.Attribute
import com.pelsavik.botsdk.ui.models.ClientResponseSubmitModel
import com.pelsavik.botsdk.ui.models.IdentityServerMessage
import com.pelsavik.botsdk.ui.models.User
import com.pelsavik.botsdk.ui.models.UserMessage
import com.pelsavik.botsdk.util.FontUtils
import com.pelsavik.botsdk.util.hideView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter
import kotlinx.android.synthetic.main.activity_identity_constraint.*
import org.json.JSONException
import org.json.JSONObject

class IdentityActivity : AppCompatActivity(), AttributeChangeListener {
    private val TAG = "IdentityActivity"
    private var attributeList: ArrayList<Attribute> = ArrayList()
    private var attributeAdapter: BotAttributeAdapter? = null
    private var title: String? = null
    private var attributePrefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    /**
     * Display names of fields that were emptied while typing; used with attributeValues to tell
     * that nothing was entered.
     */
    private val missingFields = ArrayList<String>()
    /**
     * Current non-empty field values keyed by attributeId; sendAttributes puts this map in params.
     */
    private val attributeValues = HashMap<String, String>()
    /**
     * Read from the SkipLogin extra and passed back in the result by finishWithResult.
     */
    private var skipLogin = false
    private val chatBotConfig = ChatBotConfig.getInstance()
    private var socket: Socket? = null
    /**
     * Starts from the messageCounter extra (0 if absent); each sent user message carries the
     * current value as its ack.
     */
    private var messageCounter: Int = 0
    private lateinit var botResponseListener: Emitter.Listener
    /**
     * Ack ids of identity responses already handled; a bot_response whose ack is in here is
     * dropped, so a redelivered message is acted on once.
     */
    private val receivedAcks = HashSet<String>()

    private fun initSession() {
        attributePrefs = getSharedPreferences("Attributes", Context.MODE_PRIVATE)
        messageCounter = intent.getIntExtra("messageCounter", 0)

        socket = SocketManager.getInstance().getSocket()
        registerBotListener()
    }

    private fun emitUserMessage(userMessageModel: IdentitySubmitMessageModel) {
        // serializeNulls keeps null fields as explicit JSON nulls; the Gson string is reparsed
        // into a JSONObject because the socket client emits org.json objects.
        val gson = GsonBuilder().serializeNulls().create()
        val str = gson.toJson(userMessageModel)
        Log.d(TAG, " $str")
        try {
            val obj = JSONObject(str)
            // The ack callback passed with the message does nothing.
            socket?.emit("user_msg", obj, Ack { EmptyCallback() })

            // Reached only when the JSON parse succeeded; a JSONException skips the increment.
            messageCounter++
            Log.d(TAG, "SENDING User message" + obj)
        } catch (e: JSONException) {
            Log.e(TAG, "Exception ", e)
        }
    }

    /**
     * Tells the server an identity response arrived by emitting msg_received with its ack,
     * bot_ref, the user id and the bot key; no reply callback is passed.
     */
    private fun sendMessageAck(ack: String, ref: Int, userId: String) {
        val messageAckModel = MessageAckModel()
        messageAckModel.ack = ack
        messageAckModel.bot_ref = ref
        messageAckModel.user_id = userId
        messageAckModel.bot_key = chatBotConfig.botKey
        val gson = GsonBuilder().serializeNulls().create()
        val str = gson.toJson(messageAckModel)
        try {
            val obj = JSONObject(str)
            socket?.emit("msg_received", obj)
            Log.d(TAG, " sending msg_received ack " + obj)
        } catch (e: JSONException) {
            Log.e(TAG, "Exception ", e)
        }
    }

    private fun sendAttributes(values: HashMap<String, String>) {
        // Returns early only when a socket exists and reports not connected.
        if (socket != null && !socket!!.connected()) {
            Toast.makeText(this, "Please check your internet connectivity", Toast.LENGTH_SHORT).show()
            Log.e(TAG, "Socket not connected. Not sending data")
            return
        }

        // Wraps the values as an identity-type response with an empty Action, then in a message
        // stamped with messageCounter as ack and the user, bot and chat keys from ChatBotConfig.
        val clientResponseSubmitModel = ClientResponseSubmitModel()
        val action = Action()
        clientResponseSubmitModel.action = (action)
        clientResponseSubmitModel.params = (values)
        clientResponseSubmitModel.type = ("identity")

        val userMessageModel = IdentitySubmitMessageModel()
        userMessageModel.ack = messageCounter
        userMessageModel.bot_key = chatBotConfig.botKey
        userMessageModel.message = clientResponseSubmitModel
        userMessageModel.user_id = chatBotConfig.userId
        userMessageModel.key = chatBotConfig.chatKey

        emitUserMessage(userMessageModel)
    }

    /**
     * Acts only on a failure that has a message: it stops the spinner started by the continue
     * button and shows the server's text.
     */
    private fun showErrorText(isSuccess: Boolean, error: String?) {
        if (!isSuccess && error != null) {
            progress_bar?.visibility = View.GONE
            tv_all_field_empty_error?.visibility = View.VISIBLE
            tv_all_field_empty_error?.text = error
        }
    }

    /**
     * Called by the socket listener with the event payload; args[0] is parsed as BotResponseModel,
     * and a parse failure, null model, already-seen ack or missing message ends handling with only
     * a log entry.
     */
    private fun handleBotResponse(args: Array<out Any>?) {
        if (args != null && args.isNotEmpty()) {
            val s = args[0].toString()
            Log.d(TAG, "onBotResponse : $s")

            val messageFromBot = try {
                Gson().fromJson(s, BotResponseModel::class.java)
            } catch (e: Exception) {
                Log.e(TAG, "Exception ", e)
                return
            }
            if (messageFromBot == null) {
                Log.e(TAG, "messageFromBot is null ")
                return
            }

            val botMessage = messageFromBot.message

            // Example: ack "17" is handled and stored further down; a second response with ack
            // "17" returns here.
            if (messageFromBot.ack != null && receivedAcks.contains(messageFromBot.ack)) {
                Log.e(TAG, " ack already present " + messageFromBot.ack)
                return
            }

            if (botMessage == null) {
                Log.e(TAG, "botMessage is null ")
                return
            }

            val date = System.currentTimeMillis()
            val message1 = UserMessage()
            message1.sender = (User(chatBotConfig.botName))
            message1.messageType = (botMessage.type)
            message1.date = (date)

            // Only identity messages are acted on; other types are neither handled nor
            // acknowledged.
            if ("identity" == botMessage.type) {
                val serverMessage = try {
                    val gson = Gson()
                    // botMessage is serialized back to JSON and read as IdentityServerMessage to
                    // see the same fields through the identity shape; a failure yields null, which
                    // matches neither branch below.
                    gson.fromJson(gson.toJson(botMessage), IdentityServerMessage::class.java)
                } catch (e: Exception) {
                    Log.e(TAG, "Exception ", e)
                    null
                }
                if (serverMessage?.data?.isLoginSuccess == true) {
                    // When the server returns a different user id, it is stored in ChatBotConfig,
                    // the shared socket is disconnected, and the result carries
                    // IS_SOCKET_RECONNECT=true.
                    if (ChatBotConfig.getInstance().userId != serverMessage.data?.userId) {
                        ChatBotConfig.getInstance().userId = (serverMessage.data?.userId)
                        SocketManager.getInstance().disconnect()
                        runOnUiThread {
                            val intent = Intent()
                            intent.putExtra("IS_SOCKET_RECONNECT", true)
                            setResult(Activity.RESULT_OK, intent)
                        }
                    }
                    // Posted after the setResult block above, so the result is set before the
                    // activity finishes.
                    runOnUiThread {
                        finish()
                    }
                } else if (serverMessage?.data?.errorMessage != null) {
                    runOnUiThread {
                        showErrorText(false, serverMessage.data?.errorMessage)
                    }
                }

                // The ack is recorded and answered even when serverMessage could not be read; the
                // literal string "null" counts as no ack.
                if (messageFromBot.ack != null && messageFromBot.ack != "null") {
                    receivedAcks.add(messageFromBot.ack)
                    sendMessageAck(messageFromBot.ack, messageFromBot.bot_ref, ChatBotConfig.getInstance().userId)
                }
            }
        }
    }

    private fun registerBotListener() {
        // Kept in a field so onDestroy can remove this exact listener from the shared socket.
        botResponseListener = Emitter.Listener { args -> handleBotResponse(args) }
        socket?.on("bot_response", botResponseListener)
    }

    private fun setupRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(this)
        rv_attribute_list?.layoutManager = (linearLayoutManager)
        // Attributes are loaded here, before setupAdapter binds attributeList.
        loadIntentData()
    }

    private fun setupAdapter() {
        attributeAdapter = BotAttributeAdapter(
            this,
            attributeList,
            this
        )
        rv_attribute_list?.adapter = (attributeAdapter)
    }

    private fun setupClickListeners() {
        // Skip returns RESULT_OK with the SkipLogin flag, the same as the back button.
        tv_skip_identity?.setOnClickListener({
            finishWithResult()
        })
        btn_continue?.setOnClickListener {
            val sb = StringBuilder()
            // Nothing has been typed at all, so the error lists every attribute name. Example:
            // names A, B, C give "Input mandatory for A,B,C"; with one attribute the loop range is
            // empty and only that name is shown.
            if (missingFields.size == 0 && attributeValues.size == 0) {
                tv_all_field_empty_error?.visibility = View.VISIBLE
                // Put every fields in the Warning message
                for (i in 0..(attributeList.size - 2)) {
                    sb.append(attributeList[i].displayName).append(",")
                }
                sb.append(attributeList[attributeList.size - 1].displayName)
                tv_all_field_empty_error?.text = ("Input mandatory for $sb")
            } else if (attributeValues.size > 0) {
                progress_bar?.visibility = View.VISIBLE
                sendAttributes(attributeValues)
            }
        }
    }

    private fun finishWithResult() {
        val intent = Intent()
        intent.putExtra("SkipLogin", skipLogin)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun loadIntentData() {
        // Everything below needs both the Attributes extra and the prefs opened in initSession;
        // without them the list stays empty.
        if (intent.getParcelableArrayListExtra<Attribute>("Attributes") != null) {
            if (attributePrefs != null) {
                val attributeValuesFromPrefs = attributePrefs!!.all
                // Values saved in an earlier session are wiped, so this screen starts from empty
                // prefs.
                if (attributeValuesFromPrefs != null && !attributeValuesFromPrefs.isEmpty()) {
                    prefsEditor = attributePrefs?.edit()
                    prefsEditor?.clear()
                    prefsEditor?.apply()
                }
                attributeList = intent.getParcelableArrayListExtra("Attributes")
                // Defaults to true; when false the skip link is hidden.
                skipLogin = intent.getBooleanExtra("SkipLogin", true)

                if (!skipLogin) {
                    tv_skip_identity.hideView()
                }

                title = intent.getStringExtra("Title")
                tv_identity_title?.text = (title)

                val themeFontFamily = ChatBotConfig.getInstance().themeFont
                val fontWeight = ChatBotConfig.getInstance().fontWeight
                // The theme font is applied to the title, continue button and skip link only when
                // ChatBotConfig names one.
                if (themeFontFamily.isNotEmpty()) {
                    tv_identity_title.typeface = (FontUtils.getTypeface(this, themeFontFamily, fontWeight))
                    btn_continue.typeface = (FontUtils.getTypeface(this, themeFontFamily, fontWeight))
                    tv_skip_identity.typeface = (FontUtils.getTypeface(this, themeFontFamily, fontWeight))
                }
            }
        }
    }

    /**
     * Called by BotAttributeAdapter when a field's text changes; position is an index into
     * attributeList.
     */
    override fun onAttributeTextChanged(
        attributeEditText: EditText,
        position: Int
    ) {
        prefsEditor = attributePrefs?.edit()

        val s1 = attributeEditText.text?.toString()

        // An emptied field drops its value and records its name; any other text replaces the
        // stored value for that attributeId.
        if (s1 == "") {
            missingFields.add(attributeList[position].displayName)
            attributeValues.remove(attributeList[position].attributeId)
        } else {
            attributeValues[attributeList[position].attributeId] = attributeEditText.text?.toString() ?: ""
        }

        // Every change, empty or not, is also saved to the Attributes prefs under the display
        // name.
        prefsEditor?.putString(attributeList[position].displayName, attributeEditText.text?.toString())
        prefsEditor?.apply()
    }

    /**
     * Back behaves like skip and returns the SkipLogin result.
     */
    override fun onBackPressed() {
        finishWithResult()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title

        supportActionBar?.title = ChatBotConfig.getInstance().botName

        setContentView(R.layout.activity_identity_constraint)
        initSession()
        setupRecyclerView()
        setupAdapter()
        setupClickListeners()
    }

    override fun onDestroy() {
        // Removes only this activity's listener; the shared socket is not disconnected here.
        socket?.off("bot_response", botResponseListener)
        super.onDestroy()
    }
}
