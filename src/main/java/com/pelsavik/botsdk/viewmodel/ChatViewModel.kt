/*
 * Turns socket traffic from the repository into chat UI messages, and sends the user's text, file,
 * identity and acknowledgement messages back over the socket. Outgoing user messages are numbered
 * with ackCounter and held in pendingMessages until the server's Ack callback removes them. Each
 * welcome event resends whatever is still pending. Incoming bot payloads are parsed by type into
 * UserMessage objects, checked against receivedAcks for duplicates, and acknowledged. A file
 * transaction id moves through shared preferences from the bot's file request to the upload
 * message, and the chat history is saved to and restored from a second preferences file.
 */
package com.pelsavik.botsdk.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.pelsavik.botsdk.R
import com.pelsavik.botsdk.models.BotResponseCarouselModel
import com.pelsavik.botsdk.models.BotResponseModel
import com.pelsavik.botsdk.models.BotResponseOldCarouselModel
import com.pelsavik.botsdk.models.BotResponseOptionsModel
import com.pelsavik.botsdk.models.CarouselData
import com.pelsavik.botsdk.models.FileUploadResponse
import com.pelsavik.botsdk.models.IdentitySkipMessageModel
import com.pelsavik.botsdk.models.MessageAckModel
import com.pelsavik.botsdk.models.OptionsEntity
import com.pelsavik.botsdk.models.ResponseObject
import com.pelsavik.botsdk.models.UserMsgMessageModel
import com.pelsavik.botsdk.models.UserMsgModel
import com.pelsavik.botsdk.models.WelcomeUserIdResponse
import com.pelsavik.botsdk.repository.PelsavikRepository
import com.pelsavik.botsdk.ui.ChatBotConfig
import com.pelsavik.botsdk.ui.models.Action
import com.pelsavik.botsdk.ui.models.BotResponseAutoComplete
import com.pelsavik.botsdk.ui.models.BotResponseWebView
import com.pelsavik.botsdk.ui.models.CarouselMessage
import com.pelsavik.botsdk.ui.models.ClientResponseSkipIdentity
import com.pelsavik.botsdk.ui.models.IdentityServerMessage
import com.pelsavik.botsdk.ui.models.ImageMessage
import com.pelsavik.botsdk.ui.models.OptionUIModel
import com.pelsavik.botsdk.ui.models.OptionsMessage
import com.pelsavik.botsdk.ui.models.User
import com.pelsavik.botsdk.ui.models.UserMessage
import com.pelsavik.botsdk.util.SDKUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import io.socket.client.Ack
import io.socket.client.Socket
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Shared by the UI for socket lifecycle, file picking, message sending and history. It only emits
 * the welcome payload from inside observeWelcome's mapping, so that LiveData must be observed for
 * the handshake and resends to run.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

  private val tag = "a"
  private val context = application
  /**
   * In-memory conversation that saveChatHistory persists; this class never adds to it, so the
   * caller fills it.
   */
  val userMessages = ArrayList<UserMessage>()

  /**
   * Outgoing messages keyed by their ack number. The socket Ack callback removes entries and
   * observeWelcome iterates them, so the map may change while it is being read.
   */
  val pendingMessages = ConcurrentHashMap<Int, UserMsgModel>()
  /**
   * Runs the delayed resends on the main thread; onCleared empties its queue.
   */
  private val resendHandler = Handler(Looper.getMainLooper())
  private val repository: PelsavikRepository = PelsavikRepository(application.applicationContext)
  /**
   * Ack strings of bot messages already handled; observeBotResponses drops any later payload whose
   * ack is in this set.
   */
  private val receivedAcks = HashSet<String>()

  /**
   * Holds the most recent options payload; it is replaced on every "options" message.
   */
  private var botOptionsModel: BotResponseOptionsModel? = null

  /**
   * Filled only for auto-fill options, keyed by lower-cased option text so a typed reply can be
   * matched to its entity whatever its case.
   */
  val optionsByText = HashMap<String, OptionsEntity>()

  private val chatBotConfig: ChatBotConfig = ChatBotConfig.getInstance()
  /**
   * Stores transactionId, botRefId and userId from a bot file request, plus the handoff read by
   * sendFileMessage and sendFileError.
   */
  private val userPrefs = application.getSharedPreferences("user_id", Context.MODE_PRIVATE)
  private val chatHistoryPrefs = application.getSharedPreferences("ChatHistory",
    Context.MODE_PRIVATE)
  private val packageName = application.packageName

  /**
   * Number given to the next outgoing message. It advances only after a successful emit in
   * sendUserMessage or after sendIdentitySkipMessage, so a JSONException leaves the number unused.
   */
  var ackCounter = 0
    private set
  private val brandingLiveData = MutableLiveData<Boolean>()

  var selectedFileUri: Uri? = null
    private set
  private var selectedFile: File? = null

  /**
   * Wraps old-format carousel cards in the newer model, with no style config. It throws
   * TypeCastException when the model or its card list is null, so the caller first checks that
   * there is at least one card.
   */
  private fun toCarouselModel(carousel: BotResponseOldCarouselModel?): BotResponseCarouselModel {

    val carouselDataModel = BotResponseCarouselModel()
    val carouselCardList = carousel?.carouselDataModel ?: throw TypeCastException(
      "null cannot be cast to non-null type kotlin.collections.MutableList<com.pelsavik.botsdk.models.CarousalCardModel>")
    val carouselData = CarouselData()

    carouselData.carousalCardModel = carouselCardList
    carouselData.carousalStyleConfigModel = null
    carouselDataModel.carouselData = carouselData
    return carouselDataModel
  }

  /**
   * Copies payload, text and type; no other field is carried over.
   */
  private fun toOptionUi(optionsEntity: OptionsEntity): OptionUIModel {
    val optionUIModel = OptionUIModel()
    optionUIModel.payload = optionsEntity.payload
    optionUIModel.text = optionsEntity.text
    optionUIModel.type = optionsEntity.type
    return optionUIModel
  }


  /**
   * call this to emit an ack back to the bot
   */

  private fun acknowledgeBotMessage(botMessage: BotResponseModel?) {
    // The literal string "null" is also treated as "no ack", so the payload is not acknowledged
    // with it.
    if (botMessage?.ack != null && botMessage.ack != "null") {
      receivedAcks.add(botMessage.ack)
      emitMessageAck(botMessage.ack, botMessage.bot_ref, chatBotConfig.userId)
    }
  }

  /**
   * emits identityResponse
   */

  private fun sendIdentitySkipMessage(identityServerMessage: IdentitySkipMessageModel) {
    // serializeNulls keeps null fields in the JSON as explicit nulls instead of leaving them out.
    val gson = GsonBuilder().serializeNulls().create()
    val userMsg = gson.toJson(identityServerMessage)
    Log.d(tag, " $userMsg")
    // Sent through the repository rather than as an emit with an Ack, so this message never enters
    // pendingMessages and is never resent.
    repository.sendMessage(userMsg)
    ackCounter++
    Log.d(tag, "SENDING User message$userMsg")
  }

  /**
   * emit message ack to the bot
   */

  private fun emitMessageAck(ack: String, botMsgRef: Int, userId: String) {
    val messageAckModel = MessageAckModel()
    messageAckModel.ack = ack
    messageAckModel.bot_ref = botMsgRef
    messageAckModel.user_id = userId
    messageAckModel.bot_key = chatBotConfig.botKey
    val gson = GsonBuilder().serializeNulls().create()
    val userMsg = gson.toJson(messageAckModel)
    try {
      // Gson output is reparsed into a JSONObject because the socket emit takes an org.json
      // object; a parse failure is logged and nothing is sent.
      val jsonObject = JSONObject(userMsg)
      repository.socket?.emit("msg_received", jsonObject)
      Log.d(tag, " sending msg_received ack $jsonObject")
    } catch (e1: JSONException) {
      Log.e(tag, "Exception ", e1)
    }
  }

  private fun sendWelcomeMessage() {
    // The welcome payload is built from the current config, so it includes any chatKey just set by
    // observeWelcome.
    val welcomeResponse = WelcomeUserIdResponse(chatBotConfig)
    val gson = GsonBuilder().serializeNulls().create()
    val welcomeUserIdResponse = gson.toJson(welcomeResponse)
    Log.d(tag, " $welcomeUserIdResponse")
    try {
      val jsonObject = JSONObject(welcomeUserIdResponse)
      repository.socket?.emit("welcome_msg", jsonObject)
      Log.d(tag, "sending welcome_msg $jsonObject")
    } catch (e1: JSONException) {
      Log.e(tag, "Exception ", e1)
    }
  }

  fun uploadFile(path: Uri): MutableLiveData<FileUploadResponse> {
    return repository.uploadAttachment(path)
  }

   /**
    * Records the picked Uri and looks up its display name through the content resolver. It returns
    * "" when the intent carries no data, when there is no cursor, or when any step throws; the
    * exception is only logged. The cursor is closed in the finally block even on the early return.
    */
   fun resolveFileName(data: Intent?): String {
  selectedFileUri = data?.data
  if (selectedFileUri != null) {
    try {
      selectedFile = File(selectedFileUri.toString())
      val cursor = context.contentResolver.query(selectedFileUri!!, null, null, null, null)
      try {
        // With no cursor the index falls back to 0, but getString is then skipped and the name
        // becomes "".
        val nameIndex = cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME) ?: 0
        cursor?.moveToFirst()
        val fileName = cursor?.getString(nameIndex) ?: ""
        return fileName
      } finally {
        cursor?.close()
      }
    } catch (e: Exception) {
      Log.e(tag, e.message)
    }
  }
  return ""
}



  /**
   * Returns the option texts in list order; an empty input gives an empty list.
   */
  fun extractTexts(modelList: ArrayList<OptionUIModel>): ArrayList<String> {
    val stringList = ArrayList<String>()
    if (modelList.isNotEmpty()) {
      for (i in 0 until modelList.size) {
        stringList.add(modelList[i].text)
      }
      return stringList
    }
    return stringList
  }



  /**
   * Sends an uploaded file's metadata as a "file" message. The transaction id saved from the bot's
   * file request is read and then cleared, so it is attached only once.
   */
  fun sendFileMessage(responseObject: ResponseObject) {
    val fileMessage = UserMsgMessageModel()
    fileMessage.mimeType = responseObject.mimeType
    fileMessage.name = responseObject.name
    fileMessage.transactionId = userPrefs.getString("transactionId", null)
    userPrefs.edit().putString("transactionId", null).apply()
    fileMessage.type = "file"
    fileMessage.url = responseObject.url

    val userReponseMessage = UserMsgModel()
    userReponseMessage.message = fileMessage
    userReponseMessage.user_id = chatBotConfig.userId
    userReponseMessage.ack = ackCounter
    userReponseMessage.bot_key = chatBotConfig.botKey
    // Registered under the current ackCounter before the emit, so a resend after reconnection
    // reuses this same number.
    pendingMessages[userReponseMessage.ack] = userReponseMessage
    sendUserMessage(userReponseMessage)
  }


  fun sendUserMessage(textMessageModel: UserMsgModel) {
    val gson = GsonBuilder().serializeNulls().create()
    val userMsg = gson.toJson(textMessageModel)
    Log.d(tag, " $userMsg")
    try {
      val jsonObject = JSONObject(userMsg)
      // The server's reply carries the ack number as its first argument; only an Int there clears
      // the matching pending entry, and any other reply leaves the message pending for resend.
      repository.socket?.emit("user_msg", jsonObject, Ack { args ->
        if (args != null && args.isNotEmpty() && args[0] is Int) {

          val ack = args[0] as Int

          pendingMessages.remove(ack)

        }
      })
      ackCounter++
      Log.d(tag, "SENDING User message$jsonObject")
    } catch (e1: JSONException) {
      Log.e(tag, "Exception ", e1)
    }
  }

  /**
   * emit identity skip response
   */

  fun skipIdentity(skipButtonClicked: Boolean) {
    val clientResponseSkipIdentity = ClientResponseSkipIdentity()
    clientResponseSkipIdentity.type = "identity"
    val action = Action(skipButtonClicked)
    clientResponseSkipIdentity.action = action
    val userResponseMessage = IdentitySkipMessageModel()
    userResponseMessage.ack = ackCounter
    userResponseMessage.bot_key = chatBotConfig.botKey
    userResponseMessage.message = clientResponseSkipIdentity
    userResponseMessage.user_id = chatBotConfig.userId
    userResponseMessage.key = chatBotConfig.chatKey
    sendIdentitySkipMessage(userResponseMessage)
  }

  fun observeWelcome(): LiveData<Int> {
    // Runs once for each welcome event while observed. The first argument has its single quotes
    // stripped and is split on '+', with trailing empty parts dropped. With three or more parts
    // the chat key becomes part 0, the package name and part 2; for example "a+b+c" gives "a" +
    // packageName + "c", and the middle part is unused.
    return Transformations.map(repository.getWelcomeMessages(), fun(it: Array<Any?>?): Int {
      if (it?.isNotEmpty() == true) {
        val onWelcomeMsg = it[0].toString()
        Log.d(tag, "onWelcomeMsg : $onWelcomeMsg")
        val o = onWelcomeMsg.replace("'".toRegex(), "")
        val data = o.split("\\+".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        if (data.size > 2) {
          chatBotConfig.chatKey =
            data[0].trim() + packageName + data[2].trim()
        }
      }
      // The welcome is emitted even when the event has no arguments or too few parts, in which
      // case the previous chatKey is kept.
      sendWelcomeMessage()

      // Both flags are cleared after the first welcome, for every later component that reads the
      // config.
      chatBotConfig.isLaunchFlow = false
      chatBotConfig.isWelcomeMsgEnabled = false
      // Every pending message is resent with its original ack number, 500 ms apart. Each resend
      // still advances ackCounter. The resends are posted to the main thread with increasing delays,
      // and pending entries stay in the map until the server acks them.
      var resendDelay = 0L
      for ((_, userMessageModel) in pendingMessages) {
        resendHandler.postDelayed({ sendUserMessage(userMessageModel) }, resendDelay)
        resendDelay += 500

      }
      // Log.d returns an Int, so the LiveData value only signals that welcome handling finished.
      return Log.d(tag, "onWelcomeMsg Completed")
    })
  }

  fun observeConnectionStatus(): LiveData<Boolean> {

    // Passes the repository's connect-error LiveData straight through.
    return repository.getConnectError()
  }


  fun observeDisconnectStatus(): LiveData<Boolean> {

    // Passes the repository's connected-state LiveData straight through; despite the method name
    // it is not inverted.
    return repository.getConnected()
  }

  fun observeBotResponses(): LiveData<*> {
    // Turns each bot event into one UserMessage, or null when the payload is unparseable, already
    // acknowledged or has no message body. Type names are compared case-sensitively, so "CAROUSEL"
    // and "WEB_VIEW" must arrive in upper case.
    return Transformations.map(repository.getBotResponses(), fun(it: Array<Any?>?): UserMessage? {
      if (it?.isNotEmpty() == true) {
        val onBotResponse = it[0].toString()
        Log.d(tag, "onBotResponse : $onBotResponse")
        var messageFromBot: BotResponseModel? = null
        try {
          messageFromBot = Gson().fromJson(onBotResponse, BotResponseModel::class.java)
        } catch (e: Exception) {
          Log.e(tag, "Exception ", e)
        }
        if (messageFromBot == null) {
          Log.e(tag, "messageFromBot is null ")
          return null
        }
        // Duplicate deliveries are dropped before any preference or options state is touched.
        if (messageFromBot.ack != null && receivedAcks.contains(messageFromBot.ack)) {
          Log.e(tag, " ack already present " + messageFromBot.ack)
          return null
        }

        val botMessage = messageFromBot.message
        if (botMessage == null) {
          Log.e(tag, "botMessage is null ")
          return null
        }

        val timeStamp = System.currentTimeMillis()

        var userMessage: UserMessage

        val user = User(chatBotConfig.botName)
        userMessage = UserMessage()
        userMessage.botResponseMessageModel = botMessage
        userMessage.sender = user
        userMessage.messageType = botMessage.type
        userMessage.date = timeStamp

        when {
          "typing_indicator" == botMessage.type -> {
            // A typing indicator discards any transaction id still waiting for a file upload.
            userPrefs.edit().putString("transactionId", null).apply()
            acknowledgeBotMessage(messageFromBot)
          }

          "text" == botMessage.type -> {

            // A text that asks for a file saves the ids that sendFileMessage and sendFileError
            // later attach to their replies.
            if ("file" == botMessage.inputType) {

              userPrefs.edit().putString("transactionId",
                botMessage.transactionId)
                  .putString("botRefId", messageFromBot.bot_ref.toString())
                  .putString("userId", messageFromBot.user_id).apply()
            }
            userMessage.message = botMessage.text
            userMessage.date = timeStamp

          }

          "image" == botMessage.type || "video" == botMessage.type || "audio" == botMessage.type -> {

            val imageMessage = ImageMessage()
            // Expects data to hold the media URL as a String; the same ImageMessage holder is used
            // for image, video and audio.
            imageMessage.url = (botMessage.data as String)
            userMessage.imageMessage = imageMessage
          }

          "options" == botMessage.type -> {
            try {
              userMessage.botResponseOptionsModel =
                  SDKUtils.getJson(botMessage, BotResponseOptionsModel::class.java)

              botOptionsModel = userMessage.botResponseOptionsModel
              val optionsEntities = botOptionsModel?.data?.options

              if (optionsEntities != null) {
                Log.d(tag, "Message : " + botOptionsModel?.data?.message)
                Log.d(tag, "Message : " + optionsEntities.size)
                Log.d(tag, "AutoFill : " + botOptionsModel?.isAutoFill)

                val optionsMessage = OptionsMessage()

                // In auto-fill mode the previous lookup is cleared and rebuilt, options with empty
                // text are skipped, and optionsMessage.options stays unset. In the other mode
                // every option becomes a button model.
                if (botOptionsModel != null && botOptionsModel?.isAutoFill == true) {
                  val AutoFill = ArrayList<String>()
                  optionsByText.clear()

                  for (optionsEntity in optionsEntities) {
                    if (!TextUtils.isEmpty(optionsEntity.text)) {
                      AutoFill.add(optionsEntity.text)
                      optionsByText[optionsEntity.text.toLowerCase()] = optionsEntity
                    }
                  }
                } else {

                  val optionUis = ArrayList<OptionUIModel>()
                  for (x in 0 until optionsEntities.size) {
                    val optionsEntity = optionsEntities[x]
                    optionUis.add(toOptionUi(optionsEntity))
                  }
                  optionsMessage.options = optionUis
                }

                optionsMessage.message = botOptionsModel?.data?.message
                userMessage.optionsMsg = optionsMessage
              }
            } catch (e: JsonSyntaxException) {
              Log.e(tag, "JSON Syntax Exception e")
            }
          }
          "CAROUSEL" == botMessage.type -> {
            var botResponseCarouselModel = BotResponseCarouselModel()

            try {
              // The newer carousel format is tried first; a JsonSyntaxException moves on to the
              // older card-list format.
              botResponseCarouselModel = SDKUtils.getJson(botMessage,
                BotResponseCarouselModel::class.java)
            } catch (e: JsonSyntaxException) {
              // fall back to the older carousel payload format
              try {
                val carouselModel = SDKUtils.getJson(botMessage,
                  BotResponseOldCarouselModel::class.java)
                val carousalCardModels = (carouselModel?.carouselDataModel?.size
                    ?: 0) > 0
                // Old-format cards go to carouselMessage and are also converted, so the check
                // below then sets carouselData as well.
                if (carousalCardModels) {

                  val carouselMessage = CarouselMessage()
                  carouselMessage.carousels = carouselModel?.carouselDataModel
                  userMessage.carouselMessage = carouselMessage

                  botResponseCarouselModel = toCarouselModel(carouselModel)


                }
              } catch (exception: JsonSyntaxException) {
                Log.e(tag, "JSON Syntax Exception e")
              }
            }

            val carousalCardModels =
              botResponseCarouselModel.carouselData?.carousalCardModel?.size ?: 0 > 0
            if (carousalCardModels) {
              Log.d(tag, "Message : " +
                  botResponseCarouselModel.carouselData?.carousalCardModel?.size)

              val carouselMessage = CarouselMessage()
              carouselMessage.carousels = botResponseCarouselModel.carouselData?.carousalCardModel
              userMessage.carouselData = botResponseCarouselModel.carouselData
            }
          }

          "autocomplete" == botMessage.type -> try {
            userMessage.botResponseAutoComplete =
                SDKUtils.getJson(botMessage, BotResponseAutoComplete::class.java)
            acknowledgeBotMessage(messageFromBot)
          } catch (e: JsonSyntaxException) {
            Log.e(tag, "JSON Syntax Exception e")
          }

          "identity" == botMessage.type -> try {
            userMessage.identityServerMessage =
                SDKUtils.getJson(botMessage, IdentityServerMessage::class.java)
            acknowledgeBotMessage(messageFromBot)
          } catch (e: JsonSyntaxException) {
            Log.e(tag, "JSON Syntax Exception e")
          }

          "WEB_VIEW" == botMessage.type -> try {
            userMessage.botResponseWebView =
                SDKUtils.getJson(botMessage, BotResponseWebView::class.java)
            acknowledgeBotMessage(messageFromBot)
          } catch (e: JSONException) {
            Log.e(tag, "JSON Syntax Exception e")
          }

          else -> {

            // Unknown types are shown as a text bubble with the not-supported string rather than
            // being dropped.
            userMessage.messageType = "text"
            userMessage.message = context.getString(R.string.error_msg_not_supported)
            userMessage.date = timeStamp
          }
        }
        // Runs for every type, which records the ack in receivedAcks, so a later copy of this
        // payload returns null.
        acknowledgeBotMessage(messageFromBot)
        return userMessage
      }
      return null

    })
  }


  /**
   * Keeps only the newest historyLimit messages; for example, 30 messages with a limit of 20 save
   * subList(10, 30). Spannable text is copied into message first, because only that plain string
   * is restored and rebuilt by loadChatHistory. The subList is a view, so these writes change the
   * UserMessage objects in userMessages too.
   */
  fun saveChatHistory() {
    if (userMessages.isNotEmpty()) {
      val historyLimit = chatBotConfig.historyLimit
      val userMessagesList: List<UserMessage>
      if (userMessages.size > historyLimit) {
        userMessagesList = userMessages.subList(userMessages.size - historyLimit, userMessages
            .size)
      } else {
        userMessagesList = userMessages.subList(0, userMessages.size)
      }
      for (userMessage in userMessagesList) {
        if ("SENDER_SPANNABLE_TEXT" == userMessage.messageType) {
          userMessage.message = userMessage.getmSpannableString().toString()
        }
      }
      val chatList = chatHistoryPrefs.edit()
      // The clear is applied on the same editor before the list is put, so only the new list is
      // left stored.
      chatList.clear().apply()
      chatList.putString("chatList", Gson().toJson(userMessagesList))
      chatList.apply()
    }
  }

  /**
   * Like sendFileMessage but with status "error". It reads the transaction id without clearing it,
   * so a later file message can still attach it.
   */
  fun sendFileError() {
    val transactionId = userPrefs.getString("transactionId", null)
    val messageModel = UserMsgMessageModel(null,
      "file",
      null,
      null,
      "error",
      null,
      transactionId
    )
    val userId = chatBotConfig.userId
    val chatKey = chatBotConfig.botKey
    val user_msg_model =
      UserMsgModel(ackCounter, messageModel, chatKey, userId)
    pendingMessages[user_msg_model.ack] = user_msg_model
    sendUserMessage(user_msg_model)
  }


  /**
   * Returns null when no history was saved, since Gson gives null for a null string. Spannable
   * messages are rebuilt from their saved plain text; empty text is left as it is.
   */
  fun loadChatHistory(): ArrayList<UserMessage>? {
    val prefs = chatHistoryPrefs
    val json = prefs.getString("chatList", null)
    val type = ChatListTypeToken().type

    val chatList = Gson().fromJson<ArrayList<UserMessage>>(json, type)
    if (chatList != null && chatList.isNotEmpty()) {
      for (userMessage in chatList) {
        if ("SENDER_SPANNABLE_TEXT" == userMessage.messageType && userMessage.message.length > 0) {
          val spannableString = SDKUtils.getSpannable(context, userMessage.message)
          userMessage.setmSpannableString(spannableString)
        }
      }
    }
    return chatList
  }

  /**
   * Loads the stored branding first so the UI has values before the fetch completes. Each emitted
   * result, while observed, writes the config back to preferences.
   */
  fun fetchBranding(): LiveData<Boolean> {
    chatBotConfig.loadBrandingPreferences(context)
    repository.fetchBranding(brandingLiveData)
    return Transformations.map(brandingLiveData) { it: Boolean ->
      chatBotConfig.saveBrandingPreferences(context)
      return@map it
    }
  }

  fun connectSocket() {
    repository.askUserId()
  }

  val isConnected: Boolean get() {
    // False when the repository has no socket yet.
    return repository.socket?.connected() ?: false
  }

  override fun onCleared() {
    super.onCleared()
    // Drops resend callbacks that are still queued so they do not run after the ViewModel is
    // cleared.
    resendHandler.removeCallbacksAndMessages(null)

  }


  fun closeSocket() {
    repository.disconnect()
  }

  fun retrySocket() {
    repository.reconnect()
  }

  fun startSocket() {
    repository.connect()
  }

  /**
   * Keeps the ArrayList<UserMessage> element type, which Gson needs to deserialize the saved
   * history as UserMessage objects.
   */
  class ChatListTypeToken : TypeToken<ArrayList<UserMessage>>()

}
