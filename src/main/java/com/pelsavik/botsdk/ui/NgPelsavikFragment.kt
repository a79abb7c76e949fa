/*
 * Runs a bot chat screen: it inflates the chat layout, ties its views to a ChatViewModel that owns
 * the socket, the message list and the pending-message map, and reacts to LiveData emitted by that
 * view model. Typed text, option picks, dates, spoken text and uploaded files each become a
 * UserMsgModel carrying viewModel.ackCounter, which is stored in pendingMessages and sent. User
 * echoes and bot responses both pass through updateView into the shared userMessages list that
 * MessageAdapter draws. One field, buttonState, decides what the send button does, and bot
 * response types switch it. onViewCreated runs its steps in a fixed order: view model, observers,
 * preferences, views, history, branding.
 */
package com.pelsavik.botsdk.ui

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelsavik.botsdk.Constants.LanguageAlignment
import com.pelsavik.botsdk.Constants.MessageType
import com.pelsavik.botsdk.CarouselActionListener
import com.pelsavik.botsdk.MessageAdapter
import com.pelsavik.botsdk.R
import com.pelsavik.botsdk.models.BotResponseOptionsModel
import com.pelsavik.botsdk.models.CarouselButton
import com.pelsavik.botsdk.models.PelsavikResult
import com.pelsavik.botsdk.models.FileUploadResponse
import com.pelsavik.botsdk.models.UserMsgMessageModel
import com.pelsavik.botsdk.models.UserMsgModel
import com.pelsavik.botsdk.ui.models.CallToAction
import com.pelsavik.botsdk.ui.models.OptionUIModel
import com.pelsavik.botsdk.ui.models.User
import com.pelsavik.botsdk.ui.models.UserMessage
import com.pelsavik.botsdk.util.CallbackTextWatcher
import com.pelsavik.botsdk.util.FontSpan
import com.pelsavik.botsdk.util.FontUtils
import com.pelsavik.botsdk.util.hideView
import com.pelsavik.botsdk.util.loadImage
import com.pelsavik.botsdk.util.orEmpty
import com.pelsavik.botsdk.util.showView
import com.pelsavik.botsdk.viewmodel.ChatViewModel

import kotlinx.android.synthetic.main.pelsavik_bot_activity_chat.*
import kotlinx.android.synthetic.main.pelsavik_bot_activity_chat.view.*

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.json.JSONException

class NgPelsavikFragment : Fragment() {

    /**
     * Log tag used by every Log call in this class.
     */
    private val TAG = "NgPelsavikChatActivity"

    /**
     * Shared configuration singleton, read throughout for keys, theme, fonts and feature flags;
     * refresh is the only place here that writes it, through setWelcomeMsgEnabled.
     */
    private val chatBotConfig = ChatBotConfig.getInstance()
    /**
     * Sender placed on each user-authored UserMessage built by addFile and addMessageToChat.
     */
    private val customer = User("User")

    /**
     * Uptime stamps taken in onViewCreated and onResume; their difference is only logged.
     */
    private var startTimer: Long = 0.toLong()
    private var stopTimer: Long = 0.toLong()
    /**
     * Set when the user taps an autocomplete suggestion, so the next SEND_MSG press sends that
     * option instead of typed text; cleared after that send.
     */
    private var isItemSelected: Boolean = false
    /**
     * The OptionUIModel picked from the suggestion dropdown, read by the send button.
     */
    private var selected: OptionUIModel? = null
    /**
     * Last "options" bot response; the option-size check and the text watcher read its option
     * count and message to decide whether to ask the bot for autocomplete.
     */
    private var options: BotResponseOptionsModel? = null
    /**
     * True while the dropdown holds suggestions from an autocomplete response; with
     * viewModel.optionsByText it lets typed text that matches an option be sent as that option's
     * payload.
     */
    private var isAutoSuggestedOption: Boolean = false

    private lateinit var viewModel: ChatViewModel

    /**
     * Created in initViews over viewModel.userMessages; null-safe calls guard any use before that.
     */
    private var mMessageAdapter: MessageAdapter? = null
    /**
     * Bound to the looper of the thread that constructs the fragment; carries reconnect back-off
     * steps and the delayed socket restart, and every callback on it is cleared on connect and on
     * stop.
     */
    private val mainThreadHandler = Handler()
    /**
     * Current send-button mode; only setButtonState and the text watcher write it.
     */
    private var buttonState = MessageType.SEND_MSG

    /**
     * Preferences file "user_id"; a stored transactionId there makes a SEND_MSG press upload
     * viewModel.selectedFileUri instead of sending text. lateinit, so any read before
     * initSharedPreferences throws.
     */
    private lateinit var fileUploadDetailPreference: SharedPreferences
    /**
     * Preferences file "ChatHistory", opened in initSharedPreferences.
     */
    private var chatHistoryPreference: SharedPreferences? = null

    /**
     * True after the bot asks for a date, false again once a date is sent or the chat is
     * refreshed.
     */
    private var shouldInputDate: Boolean = false
    /**
     * Step of the reconnect back-off in handleReconnectButton; 0 means no sequence is running.
     * Reset on connect and on stop.
     */
    private var reconnectCount = 0

    /**
     * Inflates the chat layout without attaching it to the container; the synthetic view accessors
     * used below resolve against this view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pelsavik_bot_activity_chat, container, false)
    }

    /**
     * Builds the whole screen; later steps rely on earlier ones, so the call order below must be
     * kept.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setHasOptionsMenu(true)
        val res = resources
        val conf = res.configuration
        // RTL alignment takes its layout direction from a fixed Arabic locale; any other alignment
        // takes it from the first configured locale. Each branch is skipped below the API level
        // where its calls exist.
        if (chatBotConfig.alignment == LanguageAlignment.RTL) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val mSpecialLocale = Locale.Builder()
                    .setLanguageTag("ar-SA-u-nu-arab")
                    .build()
                conf.setLayoutDirection(mSpecialLocale)
                activity?.createConfigurationContext(conf)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                conf.setLayoutDirection(ConfigurationCompat.getLocales(resources.configuration).get(0))
                activity?.createConfigurationContext(conf)
            }
        }
        Log.e(TAG, Locale.getDefault().displayLanguage)
        // Start of the interval logged in onResume.
        startTimer = SystemClock.uptimeMillis()
        Log.d(TAG, "*********onCreate: $startTimer ********")
        // The view model must exist first: setSocketEmitterListener observes its LiveData, and
        // initViews hands its userMessages list to the adapter.
        initViewModel()
        setSocketEmitterListener()
        initSharedPreferences()

        activity?.window?.setSoftInputMode(528)

        // Asks for READ_EXTERNAL_STORAGE under request code 3 when it is not already granted.
        initReadExternalPermission()

        // checkConfig may finish the host activity, but the setup below still runs in that case.
        checkConfig()
        // Creates mMessageAdapter; populate and performApiRequest below depend on it existing.
        initViews()

        // Restored history replaces the in-memory list before branding is requested, so
        // performApiRequest sees these messages when it sets the input state.
        val chatHistory = viewModel.loadChatHistory()
        if (chatHistory != null) {
            populate(chatHistory)
        }
        performApiRequest()

        // Branding removal hides the label; otherwise the label is rewritten only when
        // platformName2 is non-empty, leaving the layout text in place.
        if (chatBotConfig.isRemoveBranding) {
            brandedtextView.hideView()
        } else {
            if (!TextUtils.isEmpty(chatBotConfig.platformName2)) {
                val label =
                    resources.getString(R.string.powered_by_text) + " " + chatBotConfig.platformName2
                brandedtextView.text = label
            }
        }
        // In input-enabled mode this hides the refresh icon; configureBotOnBrandingResponse shows
        // it only when input is disabled, so the two agree whichever runs last.
        handleCallbackVisibility()
    }

    /**
     * Scoped to this fragment, so the same ChatViewModel and its lists are returned while the
     * fragment exists.
     */
    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(ChatViewModel::class.java)
    }

    /**
     * Echoes an uploaded file as a user line holding the styled file name, stamped with the
     * current time; going through updateView replaces a trailing typing indicator.
     */
    private fun addFile(message: SpannableString) {
        val now = System.currentTimeMillis()
        val userMessage =
            UserMessage(
                customer,
                now,
                message,
                "SENDER_SPANNABLE_TEXT"
            )
        updateView(userMessage)
    }

    /**
     * Echoes typed or spoken text as a user line of type SENDER_TEXT stamped with the current
     * time.
     */
    private fun addMessageToChat(message: String) {
        val now = System.currentTimeMillis()
        val userMessage =
            UserMessage(
                customer,
                now,
                message,
                "SENDER_TEXT"
            )
        updateView(userMessage)
    }

    /**
     * Wraps the whole title in one FontSpan so the popup item shows the theme font in fontColor; a
     * null item changes nothing, though the typeface is still created.
     */
    private fun applyFontToMenuItem(mi: MenuItem?, themeFont: String?, fontWeight: String?, fontColor: Int) {
        val font = FontUtils.createTypeface(activity, themeFont, fontWeight)
        mi?.run {
            val mNewTitle = SpannableString(title)
            mNewTitle.setSpan(
                FontSpan("", font, fontColor),
                0,
                mNewTitle.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            title = mNewTitle
        }
    }

    /**
     * Same whole-text FontSpan wrapping as applyFontToMenuItem, applied to a TextView's current
     * text.
     */
    private fun applyFontToTextView(tv: TextView, themeFont: String?, fontWeight: String?, fontColor: Int) {
        val font = FontUtils.createTypeface(activity, themeFont, fontWeight)
        val mNewTitle = SpannableString(tv.text)
        mNewTitle.setSpan(
            FontSpan("", font, fontColor),
            0,
            mNewTitle.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        tv.text = mNewTitle
    }

    /**
     * Shows a toast and finishes the host activity when botKey is empty; finish does not stop the
     * rest of onViewCreated.
     */
    private fun checkConfig() {
        if (chatBotConfig == null) {
            Toast.makeText(context, "Please initialize Chat SDK", Toast.LENGTH_SHORT).show()
            activity?.finish()
        }
        if (chatBotConfig?.botKey?.isEmpty() == true) {
            Toast.makeText(context, "Please provide all the configuration param", Toast.LENGTH_SHORT)
                .show()
            activity?.finish()
        }
    }

    /**
     * Returns false below API 23, and also when the context is null, so in both cases
     * initReadExternalPermission goes on to request the permission.
     */
    private fun checkPermissionForReadExternalStorage(): Boolean {
        var result = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = context?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
        return result
    }

    /**
     * Applies the branding to toolbar, background, chat box and web menu; it is called on every
     * emission of fetchBranding, so it must tolerate repeated runs.
     */
    private fun configureBotOnBrandingResponse() {
        // The refresh icon appears only when refresh is enabled and input mode is off.
        if (chatBotConfig.isRefreshChat && !ChatBotConfig.getInstance().isInputEnabled) {
            requireView().iv_refresh.showView()
        }
        // A background URL wins over a gradient; with neither, iv_bg keeps its layout drawable.
        // Transparency is applied in all three cases.
        val option = chatBotConfig.backgroundOption
        val isBackgroundImageExist = option.url.isNotEmpty()
        if (isBackgroundImageExist) {
            requireView().iv_bg.loadImage(option.url)
        } else if (option.gradient != null) {
            requireView().iv_bg.setImageDrawable(option.gradient)
        }

        requireView().iv_bg.alpha = chatBotConfig.backgroundTransparency

        // Header color falls back to themeColor2 when headerColor is null or empty.
        val headerColor = if (chatBotConfig.headerColor.isNullOrEmpty()) chatBotConfig.themeColor2 else chatBotConfig.headerColor
        requireView().pelsavik_chatactivity_toolbar.setBackgroundColor(FontUtils.parseColor(headerColor))

        chatBotConfig.chatHeaderIconUrl?.let {
            if (it.isNotBlank()) {
                iv_toolbar.showView()
                iv_toolbar.loadImage(chatBotConfig.chatHeaderIconUrl)
            }
        }

        tv_toolbar_title.apply {
            // With "left" alignment a horizontal bias of 0.28 moves the title left of centre
            // within its constraints; any other value keeps the layout's bias.
            if ("left" == chatBotConfig.headerAlignment) {
                val params = layoutParams as ConstraintLayout.LayoutParams
                params.horizontalBias = 0.28F
                layoutParams = params
            }
            text = chatBotConfig.botName
            val toolbarColor =
                if (!chatBotConfig.headerTextColor.isNullOrEmpty()) FontUtils.parseColor(chatBotConfig.headerTextColor)
                else FontUtils.parseThemeColor(chatBotConfig.themeColor2)
            setTextColor(toolbarColor)
            // A configured primary typeface is used first; otherwise one is built from themeFont
            // and fontWeight.
            typeface = chatBotConfig.primaryTypeface ?: run {
                FontUtils.createTypeface(activity, chatBotConfig.themeFont, chatBotConfig.fontWeight)
            }
        }

        tv_toolbar_subtitle.apply {
            // A null description leaves the subtitle as laid out, a blank one hides it, and any
            // other text is shown using the same text-color rule as the title and the secondary
            // typeface.
            when {
                chatBotConfig.headerDescription == null -> return@apply
                chatBotConfig.headerDescription?.isBlank() == true -> hideView()
                else -> {
                    showView()
                    val toolbarColor =
                        if (!chatBotConfig.headerTextColor.isNullOrEmpty()) FontUtils.parseColor(chatBotConfig.headerTextColor)
                        else FontUtils.parseThemeColor(chatBotConfig.themeColor2)
                    setTextColor(toolbarColor)
                    text = chatBotConfig.headerDescription
                    typeface = chatBotConfig.secondaryTypeface ?: run {
                        FontUtils.createTypeface(activity, chatBotConfig.themeFont, chatBotConfig.fontWeight)
                    }
                }
            }
        }

        // Chat box and branding strip share textAreaColor.
        val textAreaColor = chatBotConfig.textAreaColor
        requireView().layout_chatbox.setBackgroundColor(
            FontUtils.parseColor(textAreaColor)
        )
        requireView().brandedtextView.setBackgroundColor(
            FontUtils.parseColor(textAreaColor)
        )

        try {
            val callToActionList = chatBotConfig.callToActions
            // The web menu button appears only with at least one call-to-action; tapping it opens
            // a popup built from that same list.
            if (callToActionList != null && callToActionList.size > 0) {
                iv_web_menu.showView()
                iv_web_menu.setOnClickListener { setOptionsForWebMenu(callToActionList) }
            } else {
                iv_web_menu.hideView()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * In input-enabled mode the done button is shown in the theme font and the refresh icon
     * hidden. Both click listeners are attached in either mode.
     */
    private fun handleCallbackVisibility() {
        if (!ChatBotConfig.getInstance().isInputEnabled) {
            tv_callback_done.hideView()
        } else {
            tv_callback_done.showView()
            applyFontToTextView(
                tv_callback_done,
                chatBotConfig.themeFont,
                chatBotConfig.fontWeight,
                FontUtils.parseThemeColor(chatBotConfig.themeColor2)
            )
            requireView().iv_refresh.hideView()
        }
        requireView().iv_refresh.setOnClickListener {
            refresh()
        }
        requireView().tv_callback_done.setOnClickListener {
            // Done returns RESULT_OK with no data, saving chat history before the activity
            // finishes.
            activity?.setResult(Activity.RESULT_OK, null)
            viewModel.saveChatHistory()
            activity?.finish()
        }
    }

    /**
     * On each emission of observeDisconnectStatus: re-enables adapter clicks and text input (only
     * when the adapter exists), drops every pending handler callback so a scheduled back-off step
     * never runs, resets the counter and hides the reconnect button.
     */
    private fun handleOnConnectResponse() {
        viewModel.observeDisconnectStatus().observe(this, Observer {
            mMessageAdapter?.apply {
                isClickEnabled = true
                requireView().edittext_chatbox.isEnabled = true
            }
            mainThreadHandler.removeCallbacksAndMessages(null)
            reconnectCount = 0
            btn_block_reconnect.hideView()
        })
    }

    private fun handleOnConnectionErrorResponse() {
        // On each emission of observeConnectionStatus: blocks adapter clicks and input. A back-off
        // sequence starts only when none is running and the reconnect button is hidden, so
        // repeated errors during one sequence do not restart it.
        viewModel.observeConnectionStatus().observe(this, Observer { _ ->
            mMessageAdapter?.apply {
                isClickEnabled = false
                requireView().edittext_chatbox.isEnabled = false
            }
            if (reconnectCount == 0 && btn_block_reconnect.visibility != View.VISIBLE) {
                handleReconnectButton()
            }
        })
    }

    /**
     * Each call advances reconnectCount and reschedules itself: step 1 waits 2 s, step 2 waits 5
     * s, step 3 waits 10 s, and step 4 shows the reconnect button instead of scheduling. A full
     * sequence therefore takes 2 + 5 + 10 = 17 s before the button appears; calls past step 4 do
     * nothing.
     */
    private fun handleReconnectButton() {
        val reconnectAction = Runnable { handleReconnectButton() }
        reconnectCount++
        when (reconnectCount) {
            1 -> {
                Toast.makeText(context, "Oops! Problem connecting to Bot, please wait for Two seconds", Toast.LENGTH_SHORT)
                    .show()
                mainThreadHandler.postDelayed(reconnectAction, 2000L)
            }
            2 -> {
                Toast.makeText(context, "Oops! Problem connecting to Bot, please wait for Five seconds", Toast.LENGTH_SHORT)
                    .show()
                mainThreadHandler.postDelayed(reconnectAction, 5000L)
            }
            3 -> {
                Toast.makeText(context, "Oops! Problem connecting to Bot, please wait for Ten seconds", Toast.LENGTH_SHORT)
                    .show()
                mainThreadHandler.postDelayed(reconnectAction, 10000L)
            }
            4 -> {
                Toast.makeText(context, "Oops! Problem connecting to Bot, click reconnect", Toast.LENGTH_SHORT)
                    .show()
                btn_block_reconnect.showView()
            }
        }
    }

    /**
     * Registers an empty observer so the welcome LiveData stays active for this lifecycle; a null
     * LiveData is skipped.
     */
    private fun handleWelcomeResponse() {
        viewModel.observeWelcome()?.observe(this, Observer<Any> { })
    }

    /**
     * Keeps at most one trailing typing indicator. If the list ends with one, a new indicator is
     * dropped and any other message replaces it, e.g. [a, typing] plus text t gives [a, t];
     * otherwise the message is appended.
     */
    private fun hideTypingIndicatorView(userMessage: UserMessage) {
        val size = viewModel.userMessages.size
        if (size > 0 && viewModel.userMessages[size - 1].messageType == "typing_indicator") {
            if (userMessage.messageType == "typing_indicator") {
                return
            } else {
                viewModel.userMessages.removeAt(size - 1)
                viewModel.userMessages.add(userMessage)
            }
        } else {
            viewModel.userMessages.add(userMessage)
        }
    }

    /**
     * Requires an AppCompatActivity host; the cast throws otherwise.
     */
    private fun initActionBar() {
        (activity as AppCompatActivity).setSupportActionBar(requireView().pelsavik_chatactivity_toolbar)

        val iv_back = requireView().iv_back
        iv_back?.setOnClickListener { activity?.onBackPressed() }

        // The back arrow is black when themeColor2 parses to exactly Color.WHITE and white for any
        // other color.
        val textColor = chatBotConfig.themeColor2
        context?.let {
            when {
                FontUtils.parseThemeColor(textColor) == Color.WHITE -> iv_back?.setImageDrawable(
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.ic_arrow_back_black_24dp
                    )
                )
                else -> iv_back?.setImageDrawable(
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.ic_arrow_back_white_24dp
                    )
                )
            }
        }
        pelsavik_chatactivity_toolbar?.title = chatBotConfig.botName
    }

    private fun initReadExternalPermission() {
        if (!checkPermissionForReadExternalStorage()) {
            try {
                requestPermissionForReadExternalStorage()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Called from onViewCreated, while the fragment is attached; the !! would throw on a null
     * context.
     */
    private fun initSharedPreferences() {
        chatHistoryPreference = context?.getSharedPreferences("ChatHistory", Context.MODE_PRIVATE)!!
        fileUploadDetailPreference = context?.getSharedPreferences("user_id", Context.MODE_PRIVATE)!!
    }

    private fun initViews() {
        // Only asks the view model to retry. The reconnect UI is reset by the connect observer
        // once a connection succeeds.
        btn_block_reconnect.setOnClickListener {
            viewModel.retrySocket()
            Toast.makeText(context, "Trying reconnect", Toast.LENGTH_SHORT).show()
        }

        // Sets the icon that matches the starting mode, SEND_MSG by default.
        setButtonState(buttonState)

        // The adapter is given viewModel.userMessages itself, so every change to that list
        // followed by notifyDataSetChanged updates the screen.
        mMessageAdapter = MessageAdapter(
            context,
            viewModel.userMessages,
            object : CarouselActionListener {
                // A carousel button ends the chat screen, returning its URL in an PelsavikResult
                // under RESULT_DATA. A null button is ignored.
                override fun onCarouselButtonClick(carouselButton: CarouselButton?) {
                    if (carouselButton != null) {
                        val pelsavikResult = PelsavikResult()
                        pelsavikResult.exitUrl = carouselButton.url
                        val resultIntent = Intent()
                        resultIntent.putExtra("RESULT_DATA", pelsavikResult as Serializable)
                        resultIntent.putExtra("RESULT_DATA", pelsavikResult)
                        activity?.setResult(Activity.RESULT_OK, resultIntent)
                        activity?.finish()
                    }
                }

                // Taps on options inside bot messages are sent exactly like a picked suggestion.
                override fun onOptionSelected(text: String?, type: String?, payload: String?) {
                    sendOptionPayload(text, type, payload)
                }
            })

        reyclerview_message_list.layoutManager = LinearLayoutManager(context)
        reyclerview_message_list.adapter = mMessageAdapter
        // When the list's bottom edge moves up, for example from 1800 to 1100 as the keyboard
        // opens, it scrolls to the last item; a growing list does not scroll here.
        reyclerview_message_list.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                mMessageAdapter?.let {
                    if (it.itemCount > 0) {
                        reyclerview_message_list.smoothScrollToPosition(it.itemCount - 1)
                    }
                }
            }
        }

        initActionBar()
        setTextChangeListenerToAutoCompleteTv()

        brandedtextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!chatBotConfig.websiteUrl2.isNullOrEmpty()) {
                    try {
                        var url = chatBotConfig.websiteUrl2
                        if (!url!!.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://$url"
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Exception $e")
                    }
                }
            }
        })

        // Switches to upload mode and replaces the upload label with the option label reading
        // upload_file.
        textview_upload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setButtonState(MessageType.UPLOAD_FILE)
                v.visibility = View.GONE
                textview_option.visibility = View.VISIBLE
                textview_option.text = getString(R.string.upload_file)
            }
        })

        // Tapping the option label, or tapping an empty text box, may ask the bot for
        // autocomplete, depending on the stored option count.
        textview_option.setOnClickListener { performNetworkCallBasedOnOptionSize() }

        edittext_chatbox.setOnClickListener {
            if (edittext_chatbox.text.isBlank()) {
                performNetworkCallBasedOnOptionSize()
            }
        }

        requireView().button_chatbox_send.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Dispatches on buttonState; each mode gives the same button a different action.
                when (buttonState) {
                    MessageType.SEND_MSG ->
                        if (isItemSelected) {
                            sendOptionPayload(selected?.text, selected?.type ?: "", selected?.payload)
                            edittext_chatbox.setText("")
                            edittext_chatbox.hint = chatBotConfig.inputAreaSuggestionText
                            isItemSelected = false
                            setButtonState(MessageType.SEND_MSG)
                            // Forgetting the answered prompt keeps the text watcher and the
                            // option-size check from acting on it.
                            options = null

                        } else if (fileUploadDetailPreference.getString("transactionId", null) != null) {
                            setButtonState(MessageType.SEND_MSG)
                            textview_upload.hideView()
                            textview_option.hideView()
                            edittext_chatbox.showView()
                            try {
                                // The upload result arrives as LiveData, observed for this
                                // fragment's lifecycle, and is passed to
                                // sendFileUploadMessageToBot.
                                val filename = viewModel.selectedFileUri
                                if (filename != null) {
                                    viewModel.uploadFile(filename)
                                        .observe(this@NgPelsavikFragment, Observer { response -> sendFileUploadMessageToBot(response) })
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        } else {
                            val message_to_send = edittext_chatbox.text.trim().toString()

                            setButtonState(MessageType.SEND_MSG)

                            // Text is sent as a plain message unless the dropdown came from
                            // autocomplete and the lowercased text is a key of optionsByText;
                            // typing "Yes" looks up "yes" and, on a match, sends that option's
                            // text, type and payload.
                            if (!isAutoSuggestedOption || !viewModel.optionsByText.containsKey(
                                    message_to_send.toLowerCase()
                                )
                            ) {
                                sendMessageToBot(message_to_send)
                            } else {
                                val optionsEntityTemp =
                                    viewModel.optionsByText[message_to_send.toLowerCase()]
                                sendOptionPayload(
                                    optionsEntityTemp?.text,
                                    optionsEntityTemp?.type.orEmpty(),
                                    optionsEntityTemp?.payload.orEmpty()
                                )
                                // sendOptionPayload leaves suggestion state alone, so it is
                                // cleared here; sendMessageToBot clears the same state itself.
                                edittext_chatbox.setText("")
                                edittext_chatbox.setAdapter(null)
                                isAutoSuggestedOption = false
                                viewModel.optionsByText.clear()
                            }
                        }

                    MessageType.UPLOAD_FILE -> {
                        // Opens a content picker for any MIME type; the result returns under code
                        // 2.
                        val getIntent = Intent(Intent.ACTION_GET_CONTENT)
                        getIntent.type = "*/*"
                        // request code 2: file picker
                        startActivityForResult(getIntent, 2)
                    }

                    MessageType.SEND_OPTIONS -> {
                        // Asks the bot for options with empty text unless a suggestion is already
                        // picked.
                        if (!isItemSelected) {
                            sendOptionPayload("", "autocomplete", null)
                        }
                    }

                    MessageType.SEND_DATE -> showDatePickerDialog()

                    // Voice mode takes no action on press.
                    MessageType.SEND_VOICE -> {}
                }
            }
        })
    }

    /**
     * Replaces the text field with the option label. A null fileType selects option mode with the
     * select_an_option text, and any non-null value selects upload mode.
     */
    private fun modifyAutoCompleteText(fileType: String?) {
        edittext_chatbox.hideView()
        textview_option.showView()
        if (fileType == null) {
            setButtonState(MessageType.SEND_OPTIONS)
            textview_option.text = getString(R.string.select_an_option)
        } else {
            setButtonState(MessageType.UPLOAD_FILE)
            textview_option.text = getString(R.string.upload_file)
        }
    }

    /**
     * Returns the button to SEND_MSG and shows the picked file's name as resolved by the view
     * model.
     */
    private fun modifyTextViewWithFileName(resultData: Intent?) {
        setButtonState()
        showFileNameInBot(viewModel.resolveFileName(resultData))
    }

    private fun performApiRequest() {
        // Branding is applied again on every emission.
        viewModel.fetchBranding().observe(this, Observer {
            configureBotOnBrandingResponse()
        })

        // Restored messages set the input state from the last message's type, indexed by the
        // adapter's item count; the adapter wraps this same list and was created in initViews.
        if (viewModel.userMessages.size != 0) {
            setViewFocusable(viewModel.userMessages[mMessageAdapter!!.itemCount - 1].messageType)
        }
    }

    /**
     * In option mode with more than 250 options, autocomplete is requested at once. Otherwise it
     * is requested only when a stored prompt has an empty option list: 300 options in option mode
     * sends, 300 in SEND_MSG does nothing, and 0 sends in either mode.
     */
    private fun performNetworkCallBasedOnOptionSize() {
        if (buttonState == MessageType.SEND_OPTIONS) {
            val optionsSize = options?.data?.options?.size ?: 0
            if (optionsSize > 250) {
                sendOptionPayload("", "autocomplete", null)
                return
            }
        }
        if (options == null || options?.data == null || options?.data?.options == null || options?.data?.options?.size != 0)
            return
        sendOptionPayload("", "autocomplete", null)
    }

    /**
     * The list is cleared and refilled in place rather than replaced, because the adapter holds
     * this exact list object.
     */
    private fun populate(chatHistory: List<UserMessage>) {
        val messages = viewModel.userMessages
        messages.clear()
        messages.addAll(chatHistory)

        mMessageAdapter?.notifyDataSetChanged()
        reyclerview_message_list.scrollToPosition(messages.size)
    }

    /**
     * Brings back the text field with a search hint in place of the option label.
     */
    private fun rechangeTextViewToAutoComplete() {
        edittext_chatbox.showView()
        edittext_chatbox.hint = getString(R.string.start_typing_to_search)
        textview_option.hideView()
    }

    /**
     * Clears pending and shown messages, turns the welcome message back on, resets date,
     * suggestion and input state, and reconnects. SEND_VOICE becomes SEND_MSG inside
     * setButtonState when voice is disabled.
     */
    private fun refresh() {
        viewModel.pendingMessages.clear()
        viewModel.userMessages.clear()
        mMessageAdapter?.notifyDataSetChanged()
        chatBotConfig.setWelcomeMsgEnabled(true)
        shouldInputDate = false
        requireView().edittext_chatbox.setAdapter(null)
        viewModel.optionsByText.clear()
        isAutoSuggestedOption = false
        requireView().edittext_chatbox.isEnabled = true
        setButtonState(MessageType.SEND_VOICE)
        viewModel.connectSocket()
    }

    /**
     * Permission request code 3; failures are only printed.
     */
    private fun requestPermissionForReadExternalStorage() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(
                    activity as Activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    3
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Acts only when the picker view is non-null and shown. monthOfYear is zero-based, as
     * Calendar.MONTH expects, so month 2 and day 5 format as "05/03/" followed by the year; the
     * date is then sent as plain text and input re-enabled.
     */
    private fun sendDateToBot(
        view: DatePicker?,
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int
    ) {
        if (view != null && view.isShown) {
            val sdf = SimpleDateFormat("dd/MM/yyyy")
            val cal = Calendar.getInstance()
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val date = cal.time
            val dateStr = sdf.format(date)
            sendMessageToBot(dateStr)
            shouldInputDate = false
            edittext_chatbox.isEnabled = true
            setButtonState()
        }
    }

    /**
     * The name loses its first character and gains a leading space, so "/report.pdf" shows as "
     * report.pdf"; it is echoed and the response object sent. A null response or object reports an
     * error through sendFileError instead.
     */
    private fun sendFileUploadMessageToBot(fileUploadResponse: FileUploadResponse?) {
        if (fileUploadResponse?.responseObject != null) {
            val fileName = " " + fileUploadResponse.responseObject!!.name.substring(1)
            val spannableString =
                FontUtils.createFileNameSpan(
                    context,
                    fileName
                )
            addFile(spannableString)
            viewModel.sendFileMessage(fileUploadResponse.responseObject!!)
        } else {
            viewModel.sendFileError()
        }
    }

    /**
     * While disconnected this only shows a toast, leaving the typed text in place; empty text only
     * refocuses the box.
     */
    private fun sendMessageToBot(msg: String) {
        if (!viewModel.isConnected) {
            Toast.makeText(context, "Please check your internet connectivity", Toast.LENGTH_SHORT)
                .show()
            Log.e(TAG, "Socket not connected. Not sending data")
            return
        }

        if (msg.isEmpty()) {
            edittext_chatbox.requestFocus()
            return
        }
        // Clears the box, echoes the message and drops any suggestion state before building the
        // outgoing model.
        edittext_chatbox.setText("")
        addMessageToChat(msg)

        edittext_chatbox.setAdapter(null)
        isAutoSuggestedOption = false
        viewModel.optionsByText.clear()

        val userMsgModel = UserMsgModel(
            viewModel.ackCounter,
            UserMsgMessageModel(
                type = "text",
                text = msg
            ),
            chatBotConfig.botKey,
            chatBotConfig.userId,
            chatBotConfig.chatKey
        )
        // Each sent message is stored under its ack in pendingMessages; refresh clears this map.
        viewModel.pendingMessages[userMsgModel.ack] = userMsgModel
        viewModel.sendUserMessage(userMsgModel)
    }

    /**
     * Same connection guard and pendingMessages bookkeeping as sendMessageToBot, but it sends
     * payload and type and leaves the text box unchanged.
     */
    private fun sendOptionPayload(text: String?, type: String?, payload: String?) {
        if (!viewModel.isConnected) {
            Toast.makeText(context, "Please check your internet connectivity", Toast.LENGTH_SHORT)
                .show()
            Log.e(TAG, "Socket not connected. Not sending data")
            return
        }
        val userMsgModel = UserMsgModel(
            viewModel.ackCounter,
            UserMsgMessageModel(
                payload = payload,
                type = type,
                text = text
            ),
            chatBotConfig.botKey,
            chatBotConfig.userId,
            chatBotConfig.chatKey
        )

        // Autocomplete requests are not echoed in the chat
        if (text != null && type != "autocomplete") {
            addMessageToChat(text)
        }
        viewModel.pendingMessages[userMsgModel.ack] = userMsgModel
        viewModel.sendUserMessage(userMsgModel)
    }

    /**
     * With sessionMode 0 the send icon is ic_send_message; any other sessionMode value is itself
     * used as the drawable resource id.
     */
    private fun setButtonState(buttonState: MessageType = MessageType.SEND_MSG) {
        var imageReference = when (chatBotConfig.sessionMode) {
            0 -> R.drawable.ic_send_message
            else -> chatBotConfig.sessionMode
        }
        var buttonStateVar = buttonState
        // Voice mode is turned into SEND_MSG when voice is disabled, so buttonState is never
        // SEND_VOICE in that configuration.
        if (!chatBotConfig.isVoiceEnabled && MessageType.SEND_VOICE == buttonStateVar) {
            buttonStateVar = MessageType.SEND_MSG
        }

        this.buttonState = buttonStateVar
        when (buttonStateVar) {
            MessageType.SEND_MSG -> requireView().button_chatbox_send.setImageResource(
                imageReference
            )
            MessageType.SEND_VOICE -> {
                imageReference = R.drawable.ic_mic_black_36dp
                requireView().button_chatbox_send.setImageResource(imageReference)
            }
            MessageType.SEND_DATE -> {
                imageReference = R.drawable.ic_date_range_black_36dp
                requireView().button_chatbox_send.setImageResource(imageReference)
            }
            MessageType.UPLOAD_FILE -> {
                imageReference = R.drawable.ic_attach_file
                requireView().button_chatbox_send.setImageResource(imageReference)
            }
            // Option mode keeps whatever icon is already shown.
            MessageType.SEND_OPTIONS -> {}
        }
    }

    /**
     * Fills the text box's dropdown with option texts. optionsList and options must share order
     * and length, because a clicked text is mapped back to its option by index.
     */
    private fun setOptionsForAutoCompleteTextView(
        optionsList: List<String>,
        options: java.util.ArrayList<OptionUIModel>
    ) {
        Log.d(TAG, "Adding options")
        val optionAdapter = ArrayAdapter<String>(
            requireContext(),
            android.R.layout.simple_list_item_1,
            optionsList
        )
        edittext_chatbox.setAdapter(optionAdapter)
        isAutoSuggestedOption = true
        edittext_chatbox.apply {

            if (optionsList.isNotEmpty()) {
                // Height in pixels: more than 5 items caps it at 500, otherwise 100 per item, e.g.
                // 3 items give 300.
                dropDownHeight = if (optionsList.size > 5) 500 else optionsList.size * 100
                showDropDown()
            }
        }
        requireView().edittext_chatbox.setOnItemClickListener(object :
            AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The clicked text is looked up in optionsList, built from options by extractTexts
                // with the same order and length, to find its entry in options.
                selected = options[optionsList.indexOf(optionAdapter.getItem(position))]
                isItemSelected = true
                optionAdapter.apply {
                    // The adapter is emptied only after the picked text has been read, so the
                    // dropdown does not show those suggestions again.
                    clear()
                    notifyDataSetChanged()
                }
                setButtonState()
            }
        })
    }

    /**
     * Each call-to-action becomes a menu item titled by its title. A click sends every action
     * whose title matches, with a null chat key, without echoing it in the chat or adding it to
     * pendingMessages.
     */
    fun setOptionsForWebMenu(callToActions: List<CallToAction>) {
        val popup = PopupMenu(
            activity as Context,
            iv_web_menu
        )
        for (option in callToActions) {
            popup.menu.add(option.title)
        }
        popup.setOnMenuItemClickListener { item ->
            for (option in callToActions) {
                if (option.title == item.title.toString()) {
                    val userMsgModel = UserMsgModel(
                        viewModel.ackCounter,
                        UserMsgMessageModel(
                            payload = option.payload,
                            type = option.type,
                            text = option.title
                        ),
                        chatBotConfig.botKey,
                        chatBotConfig.userId,
                        null
                    )
                    viewModel.sendUserMessage(userMsgModel)
                }
            }
            // Returning false leaves the click unconsumed.
            false
        }

        val mi = popup.menu
        // Every item gets the theme font drawn in black.
        for (i in 0 until mi.size()) {
            val mi_menu_item = mi.getItem(i)
            applyFontToMenuItem(
                mi_menu_item,
                chatBotConfig.themeFont,
                chatBotConfig.fontWeight,
                Color.BLACK
            )
        }
        popup.show()
    }

    /**
     * Registers the bot-response observer first, then the welcome, connect and connection-error
     * observers.
     */
    private fun setSocketEmitterListener() {
        viewModel.observeBotResponses().observe(
            this,
            object : Observer<Any?> {
                override fun onChanged(data: Any?) {
                    // Any emission re-enables taps in the list before the response is inspected.
                    mMessageAdapter?.isClickEnabled = true

                    if (data != null) {
                        // Non-null data is cast to UserMessage; any other type would throw here.
                        val botResponse = data as UserMessage
                        // Input blocking follows the incoming type before the per-type handling
                        // below.
                        setViewFocusable(botResponse.botResponseMessageModel.type)
                        when (botResponse.botResponseMessageModel.type) {
                            "text" -> {
                                // A "text" response with inputType file switches to upload mode,
                                // and inputType date opens the date picker.
                                if ("file" == botResponse.botResponseMessageModel.inputType)
                                    modifyAutoCompleteText(botResponse.botResponseMessageModel.inputType)
                                if (!TextUtils.isEmpty(botResponse.botResponseMessageModel.inputType)) {
                                    if (botResponse.botResponseMessageModel.inputType == "date") {
                                        showDatePickerDialog()
                                        shouldInputDate = true
                                    }
                                }
                            }
                            "audio", "image", "video", "typing_indicator" -> {
                            }
                            "options" -> {
                                // Stores the prompt; the select-an-option label replaces the text
                                // box only when both autofill and search are set.
                                setButtonState()
                                options = botResponse.botResponseOptionsModel
                                if (botResponse.botResponseOptionsModel.isAutoFill && botResponse.botResponseOptionsModel.isSearch)
                                    modifyAutoCompleteText(null)
                            }
                            "autocomplete" -> {
                                setButtonState()
                                // The text field is restored if an option label had replaced it.
                                if (!requireView().edittext_chatbox.isShown) {
                                    rechangeTextViewToAutoComplete()
                                }
                                val botResponseAutoComplete =
                                    botResponse.botResponseAutoComplete

                                val optionsList = ArrayList<OptionUIModel>()
                                if (botResponseAutoComplete != null && botResponseAutoComplete.data != null) {
                                    optionsList.addAll(botResponseAutoComplete.data!!.options)
                                }
                                // No dropdown for 0 or more than 250 options; either way
                                // autocomplete responses return before updateView, so they never
                                // appear in the chat list.
                                if (optionsList.size == 0 || optionsList.size > 250)
                                    return
                                val autoSuggestOptions: List<String?> =
                                    viewModel.extractTexts(optionsList)
                                setOptionsForAutoCompleteTextView(
                                    autoSuggestOptions as List<String>,
                                    optionsList
                                )
                                return
                            }
                            "CAROUSEL" -> {
                                // A carousel puts the text field back in place of the option
                                // label.
                                setButtonState()
                                textview_option.hideView()
                                edittext_chatbox.showView()
                            }
                            "identity" -> {
                                val identityData =
                                    botResponse.identityServerMessage

                                // With at least one attribute, opens IdentityActivity under code 1
                                // with attributes, title and skip flag; identity responses also
                                // return before updateView.
                                val size = identityData?.data?.attributes?.size ?: 0
                                if (size > 0) {
                                    val attributeList = identityData!!.data
                                        ?.attributes
                                    val intent =
                                        Intent(context, IdentityActivity::class.java)
                                    intent.putParcelableArrayListExtra(
                                        "Attributes",
                                        attributeList
                                    )
                                    intent.putExtra("Title", identityData.data?.title)
                                    intent.putExtra(
                                        "SkipLogin",
                                        identityData.data?.isSkipLogin as Serializable?
                                    )
                                    // request code 1: identity screen
                                    startActivityForResult(intent, 1)
                                }
                                return
                            }
                            "WEB_VIEW" -> {

                                // Opens WebViewActivity with the URL under the key from
                                // R.string.url; unlike autocomplete and identity, the response is
                                // still added to the chat.
                                val webViewData = botResponse.botResponseWebView
                                if (webViewData != null) {
                                    val webViewIntent = Intent(context, WebViewActivity::class.java)
                                    webViewIntent.putExtra(
                                        getString(R.string.url),
                                        webViewData.data?.url
                                    )
                                    startActivity(webViewIntent)
                                }
                            }
                        }
                        // Every other handled type reaches the list here.
                        updateView(botResponse)
                    }
                }
            })
        handleWelcomeResponse()
        handleOnConnectResponse()
        handleOnConnectionErrorResponse()
    }

    /**
     * The first callback forces SEND_MSG directly into buttonState while a suggestion is picked,
     * without changing the icon.
     */
    private fun setTextChangeListenerToAutoCompleteTv() {
        edittext_chatbox.addTextChangedListener(CallbackTextWatcher(
            {
                if (isItemSelected) {
                    buttonState = MessageType.SEND_MSG
                }
            },
            {
                // Non-empty text after an end_of_flow prompt returns to SEND_MSG; a
                // start_typing_to_search prompt switches to SEND_OPTIONS.
                if (edittext_chatbox.text?.toString()?.isNotEmpty() == true &&
                    options?.data?.message.equals(getString(R.string.end_of_flow))
                ) {
                    setButtonState()
                } else if (options?.data?.message == getString(R.string.start_typing_to_search)) {
                    setButtonState(MessageType.SEND_OPTIONS)
                }

                val optionsList = options?.data?.options
                // In option mode with 0 or more than 250 options, text shorter than 4 characters
                // is sent as an autocomplete query: "ab" is sent, "abcd" is not. Such queries are
                // not echoed.
                if (optionsList != null && it.toString().length < 4 && buttonState == MessageType.SEND_OPTIONS &&
                    (optionsList.size > 250 || optionsList.size == 0)
                ) {
                    sendOptionPayload(it.toString(), "autocomplete", null)
                }
            }
        ))
    }

    /**
     * Only with isBlockInputWithOptions: an "options" type disables and clears the text box, shows
     * select_option_from_above and dims the send icon to alpha 75 of 255. Other types enable both
     * views at alpha 200. Without the flag only the hint is reset.
     */
    private fun setViewFocusable(type: String) {
        if (chatBotConfig.isBlockInputWithOptions) {
            requireView().edittext_chatbox.isEnabled = "options" != type
            requireView().button_chatbox_send.isEnabled = "options" != type
            if ("options" != type) {
                edittext_chatbox.hint = chatBotConfig.inputAreaSuggestionText
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    requireView().button_chatbox_send.imageAlpha = 200
                }
            } else {
                edittext_chatbox.isEnabled = false
                edittext_chatbox.showView()
                textview_option.hideView()
                if (requireView().edittext_chatbox.text.isNotEmpty())
                    requireView().edittext_chatbox.setText("")
                edittext_chatbox.hint = getString(R.string.select_option_from_above)
                requireView().button_chatbox_send.isEnabled = false
                setButtonState()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    requireView().button_chatbox_send.imageAlpha = 75
                }
            }
        } else {
            requireView().edittext_chatbox.hint =
                chatBotConfig.inputAreaSuggestionText
        }
    }

    /**
     * Switches to date mode and disables typing, then opens a picker on today's date that back
     * presses and outside taps cannot dismiss.
     */
    private fun showDatePickerDialog() {
        setButtonState(MessageType.SEND_DATE)
        edittext_chatbox.isEnabled = false
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(
            requireContext(),
            { view, year, monthOfYear, dayOfMonth -> sendDateToBot(view, year, monthOfYear, dayOfMonth) },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.setCanceledOnTouchOutside(false)
        datePickerDialog.setCancelable(false)
        datePickerDialog.show()
    }

    /**
     * The file name is shown only when at least one call-to-action exists.
     */
    private fun showFileNameInBot(fileName: String) {
        if (chatBotConfig.callToActions.size > 0) {
            textview_option.text = ""
            textview_upload.showView()
            textview_upload.text = fileName
        }
    }

    /**
     * The size is taken before the message is added, so after an append it is the new last index:
     * with 4 messages, the fifth lands at index 4 and is scrolled to. Nothing scrolls for the very
     * first message.
     */
    private fun updateView(botResponse: UserMessage) {
        val size = viewModel.userMessages.size
        hideTypingIndicatorView(botResponse)
        Log.d(TAG, "onBotResponse")

        mMessageAdapter?.notifyDataSetChanged()
        if (size > 0)
            reyclerview_message_list.smoothScrollToPosition(size)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // Only RESULT_OK results are handled; all codes still reach super.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // identity screen
                1 -> {
                    if (resultData != null && resultData.getBooleanExtra(
                            "SkipLogin",
                            false
                        )
                    ) {
                        // Reached only when SkipLogin is true, so skipIdentity always receives
                        // true here.
                        viewModel.skipIdentity(resultData.getBooleanExtra("SkipLogin", false))
                    }
                    if (resultData != null && resultData.getBooleanExtra(
                            "IS_SOCKET_RECONNECT",
                            false
                        )
                    ) {
                        // Posted before closeSocket runs but executed 300 ms later, so the socket
                        // is closed first and then started again.
                        mainThreadHandler.postDelayed(
                            { viewModel.startSocket() },
                            300L
                        )
                        viewModel.closeSocket()
                    }
                }
                // file picker
                2 -> modifyTextViewWithFileName(resultData)
                // speech recognition
                0 ->
                    if ((resultData?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.size ?: 0) > 0) {
                        val results =
                            resultData!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                        val spokenText = results?.get(0)
                        if (spokenText != null) {
                            sendMessageToBot(spokenText)
                        }
                    }
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    override fun onDestroy() {
        // Closes the socket when the fragment is destroyed.
        viewModel.closeSocket()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Interval from view creation to this resume, logged only.
        stopTimer = SystemClock.uptimeMillis()
        Log.d(TAG, "*************onResume: " + (stopTimer - startTimer) + "*****************")
    }

    override fun onStop() {
        // Saves history, ends any back-off and drops the delayed socket restart; a later
        // connection error starts a new sequence from step 1.
        viewModel.saveChatHistory()
        reconnectCount = 0
        mainThreadHandler.removeCallbacksAndMessages(null)
        super.onStop()
    }
}
