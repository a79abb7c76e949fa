/*
 * Robolectric tests run the app's live chat, built on the Pelsavik bot SDK, against a local
 * BotServer that records every event it receives. startBot points ChatBotConfig at a new server
 * and resets the SDK's shared state before each test. stopBot tears down every chat started
 * through chatFrom, disconnects the socket and stops the server. Tests open a chat, drive it with
 * type, tap and the attachment picker, then check both the screen and what the server got, through
 * last and sent. nextStart and receiveResult stand in for the system when the chat starts the file
 * picker, the identity form or the web view.
 */
package com.selsalix.amara.support

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.pelsavik.botsdk.core.SocketManager
import com.pelsavik.botsdk.models.PelsavikResult
import com.pelsavik.botsdk.ui.ChatBotConfig
import com.pelsavik.botsdk.ui.IdentityActivity
import com.pelsavik.botsdk.ui.WebViewActivity
import com.pelsavik.botsdk.ui.models.Attribute
import com.selsalix.amara.BackendTest
import com.selsalix.amara.R
import com.selsalix.amara.idleUntil
import com.selsalix.amara.startApp
import com.selsalix.amara.texts
import com.selsalix.amara.ui.activity.ChatBotActivity
import com.selsalix.amara.ui.activity.NewRegistrationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.bot.BotServer
import java.io.File
import java.time.Duration

/** A tall, wide screen, so that every chat message and carousel card is laid out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1200dp-h4000dp")
class ChatBotTest : BackendTest() {
    /**
     * lateinit because each test gets a new server in startBot.
     */
    lateinit var bot: BotServer
    /**
     * Every chat built by chatFrom is kept here so that stopBot can close it.
     */
    private val chats = mutableListOf<ActivityController<ChatBotActivity>>()

    @Before
    fun startBot() {
        bot = BotServer.start()
        // Both the socket address and the HTTP address, used for uploads and pages, point at this
        // test's server.
        ChatBotConfig.localServerUrl = bot.url()
        ChatBotConfig.httpUrl = bot.httpUrl()
        // as in a fresh process: the launch flow not yet shown, no user id in memory, and view
        // models made for this test's application (the shared factory keeps the first one)
        ChatBotConfig.getInstance().apply { isLaunchFlow = true; userId = null }
        // The field is static, so set() takes a null receiver and clears the field to null.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Closes the chats, so that none of their requests reaches into the next test. */
    @After
    fun stopBot() {
        // runCatching lets cleanup carry on past a controller whose calls throw, such as one a
        // test already destroyed, as the reopen test does.
        chats.forEach { runCatching { it.pause().stop().destroy() } }
        // The socket manager is a single shared instance; disconnecting it here leaves no open
        // connection for the next test.
        SocketManager.getInstance().disconnect()
        bot.stop()
    }

    /**
     * Returns the data of the newest received event with this name; last throws
     * NoSuchElementException when the server has none.
     */
    private fun last(event: String) = bot.received().last { it.event == event }.data
    /**
     * Reads [key] from the message object of the newest user_msg, e.g. "text" for typed text or
     * "payload" for a tapped button.
     */
    private fun sent(key: String) = last("user_msg")["message"].asJsonObject[key].asString
    private fun ChatBotActivity.screen() = texts(window.decorView)
    /**
     * Waits until the text appears anywhere in the window's view tree.
     */
    private fun ChatBotActivity.waitFor(text: String) = idleUntil { text in screen() }
    private fun ChatBotActivity.type(text: String) {
        // Fills the chat box, then presses send, the same path a user takes.
        findViewById<EditText>(R.id.edittext_chatbox).setText(text)
        findViewById<View>(R.id.button_chatbox_send).performClick()
    }

    /**
     * The next intent that the app started (for a result) and that [match]es; Robolectric keeps one
     * queue for all activities, so other starts (e.g. the chat's storage permission request) are
     * skipped.
     */
    private fun Activity.nextStart(forResult: Boolean = false, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        idleUntil {
            // Each poll takes one intent off Robolectric's queue, so non-matching intents are
            // dropped for good rather than left for later calls.
            val next = if (forResult) shadowOf(this).nextStartedActivityForResult?.intent else shadowOf(this).nextStartedActivity
            found = next?.takeIf(match)
            found != null
        }
        return found!!
    }

    /** Starts the ChatBotActivity that [from] opened, as the system would. */
    private fun chatFrom(from: Activity): ActivityController<ChatBotActivity> {
        // Taking the next started intent consumes it; the assertion makes sure it targets
        // ChatBotActivity before it is built.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(ChatBotActivity::class.java.name, intent.component!!.className)
        // setup() runs the activity through create, start and resume; the controller goes into
        // chats for teardown.
        return Robolectric.buildActivity(ChatBotActivity::class.java, intent).setup().also { chats += it }
    }

    /** Support tab -> Live chat, logged in; waits for the launch flow. */
    private fun openChat(): ChatBotActivity {
        // Maps the local address to 8900000001 as logged in, which is why the bot later receives a
        // user id ending in that number.
        backend.mapIp("127.0.0.1", "8900000001", true)
        val main = openSupport()
        main.findViewById<View>(R.id.supportLiveChat).performClick()
        // "Pick a topic" on screen marks the end of the launch flow.
        return chatFrom(main).get().also { it.waitFor("Pick a topic") }
    }

    /** Asks the bot for a file and picks bill.txt, ready to send. */
    private fun ChatBotActivity.pickABill() {
        // The "file" keyword makes the bot ask for a file. A second tap on send, with the box
        // empty, is expected to start the ACTION_GET_CONTENT picker.
        type("file")
        waitFor("Send me the file with the clip button.")
        findViewById<View>(R.id.button_chatbox_send).performClick()
        val pick = nextStart(true) { it.action == Intent.ACTION_GET_CONTENT }
        // "top-up receipt" is 14 bytes, the size the bot later repeats.
        val file = File(cacheDir, "bill.txt").apply { writeText("top-up receipt") }
        // Feeding the picked file's Uri back as the picker's result leaves the attachment ready to
        // send.
        shadowOf(this).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Each child of the attribute list is cast to EditText in child order, so a row of any other
     * type fails the cast.
     */
    private fun Activity.fields(): List<EditText> = findViewById<RecyclerView>(R.id.rv_attribute_list)
        .let { list -> (0 until list.childCount).map { list.getChildAt(it) as EditText } }

    @Test
    fun liveChatSendsTheUserIdAndShowsTheWelcomeWithTheBotsBranding() {
        val chat = openChat()

        // The user id sent in ask_userid is the bot key followed by the logged-in number.
        assertEquals("YOUR_BOT_KEY_8900000001", last("ask_userid")["user_id"].asString)
        assertTrue(chat.screen().containsAll(listOf(
            "What can I do for you? Type options, carousel, identity, web or file.", "Balance", "Plans", "Top-up")))
        // The branded greeting comes after the welcome, so it is waited for separately. The
        // platform name also reaches shared preferences asynchronously.
        idleUntil { "Ask me about your account" in chat.screen() }
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.iv_web_menu).visibility)
        idleUntil { chat.getSharedPreferences("BRANDING_ELEMENT_PREF", 0).getString("BRANDED_PLATFORM_NAME", null) == "Helpdesk" }
    }

    @Test
    fun typedTextAndAChosenOptionGetTheBotsAnswers() {
        val chat = openChat()

        chat.type("hello")
        chat.waitFor("Hello! Type options to see what I can do.")
        // Typed text travels in the message's "text" field, under the same user id as the launch.
        assertEquals("hello", sent("text"))
        assertEquals("YOUR_BOT_KEY_8900000001", last("user_msg")["user_id"].asString)

        // Tapping a quick reply sends its payload, here "BALANCE", not its label.
        tap(chat.window.decorView, "Balance")
        chat.waitFor("Your balances are on the Home tab.")
        assertEquals("BALANCE", sent("payload"))
    }

    @Test
    fun carouselButtonsSendTheirPayloadOpenTheirPageOrCloseTheChat() {
        val chat = openChat()
        chat.type("carousel")
        chat.waitFor("Data 5 GB")

        // tap takes the first match in depth-first order, here the Data 1 GB card's button, whose
        // payload is PLAN_DATA_1GB.
        tap(chat.window.decorView, "Tell me more")
        chat.waitFor("Data 1 GB costs 1000 Ks and lasts 7 days.")
        assertEquals("PLAN_DATA_1GB", sent("payload"))

        tap(chat.window.decorView, "Open page")
        // Open page starts an ACTION_VIEW intent for the server's plans page.
        assertEquals(bot.httpUrl() + "/pages/plans", chat.nextStart { it.action == Intent.ACTION_VIEW }.dataString)

        // Close finishes the chat and leaves a PelsavikResult under "RESULT_DATA" carrying the
        // exit URL.
        tap(chat.window.decorView, "Close")
        assertTrue(chat.isFinishing)
        val result = shadowOf(chat).resultIntent.getSerializableExtra("RESULT_DATA") as PelsavikResult
        assertEquals("sdk.pelsavik.close/done", result.exitUrl)
    }

    /** The identity form comes from the intent's attributes, title and skip flag. */
    @Test
    fun identityActivityBuildsItsFormFromTheIntent() {
        // Built without a chat: attribute type "email" yields a text field, "number" yields a
        // number field, and SkipLogin false hides the skip link.
        val intent = Intent(Intent.ACTION_VIEW).setClassName("com.selsalix.amara", IdentityActivity::class.java.name)
            .putParcelableArrayListExtra("Attributes", arrayListOf(Attribute("mail", "Email", "email"), Attribute("age", "Age", "number")))
            .putExtra("Title", "Who are you?")
            .putExtra("SkipLogin", false)
        val form = Robolectric.buildActivity(IdentityActivity::class.java, intent).setup().get()

        assertEquals("Who are you?", form.findViewById<TextView>(R.id.tv_identity_title).text.toString())
        assertEquals(listOf("Email", "Age"), form.fields().map { it.hint.toString() })
        assertEquals(listOf(InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_NUMBER), form.fields().map { it.inputType })
        assertEquals(View.GONE, form.findViewById<View>(R.id.tv_skip_identity).visibility)
        form.findViewById<View>(R.id.btn_continue).performClick()
        // Continuing with every field empty names all their labels, joined by a comma without a
        // space.
        assertEquals("Input mandatory for Email,Age", form.findViewById<TextView>(R.id.tv_all_field_empty_error).text.toString())
    }

    private fun openIdentityForm(chat: ChatBotActivity): Pair<Intent, IdentityActivity> {
        // Typing "identity" makes the chat start IdentityActivity for a result. The request is
        // returned so that its result can be fed back later.
        chat.type("identity")
        val request = chat.nextStart(true) { it.component?.className == IdentityActivity::class.java.name }
        return request to Robolectric.buildActivity(IdentityActivity::class.java, request).setup().get()
    }

    @Test
    fun identityLoginGoesOnInTheChatUnderTheIdentifiedUser() {
        val chat = openChat()
        val (request, form) = openIdentityForm(chat)
        assertEquals("Tell us who you are", form.findViewById<TextView>(R.id.tv_identity_title).text.toString())
        val continueButton = form.findViewById<View>(R.id.btn_continue)

        // Filling only the first field leaves "Phone number" as the one missing label.
        form.fields()[0].setText("Aung")
        continueButton.performClick()
        val error = form.findViewById<TextView>(R.id.tv_all_field_empty_error)
        idleUntil { error.text.toString() == "Input mandatory for Phone number" }

        form.fields()[1].setText("0940000123")
        continueButton.performClick()
        idleUntil { form.isFinishing }
        // The form itself sends the entered values to the bot as params keyed name and phone,
        // before its result reaches the chat.
        assertEquals(mapOf("name" to "Aung", "phone" to "0940000123"),
            last("user_msg")["message"].asJsonObject["params"].asJsonObject.entrySet().associate { it.key to it.value.asString })

        // Handing the form's result to the chat is what makes it connect again under the new user.
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, shadowOf(form).resultIntent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the chat reconnects after 300 ms
        chat.waitFor("Thank you, Aung. You are signed in.")
        // The new user id, "user_" plus the phone number, is used for ask_userid and for later
        // messages.
        assertEquals("user_0940000123", last("ask_userid")["user_id"].asString)
        chat.type("hi")
        chat.waitFor("Hi there! Type options to see what I can do.")
        assertEquals("user_0940000123", last("user_msg")["user_id"].asString)
    }

    @Test
    fun skippingTheIdentityFormTellsTheBot() {
        val chat = openChat()
        val (request, form) = openIdentityForm(chat)

        // Skipping still returns a result, and the chat then sends a user_msg with action.skip set
        // to true.
        form.findViewById<View>(R.id.tv_skip_identity).performClick()
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, shadowOf(form).resultIntent)
        chat.waitFor("No problem, you can tell me who you are later.")
        assertTrue(last("user_msg")["message"].asJsonObject["action"].asJsonObject["skip"].asBoolean)
    }

    @Test
    fun webViewCardOpensThePageInTheBotsWebView() {
        val chat = openChat()
        chat.type("web")
        chat.waitFor("Open the help page")

        // The chat starts WebViewActivity, which is built from that intent and loads the help page
        // in its WebView.
        val page = Robolectric.buildActivity(WebViewActivity::class.java,
            chat.nextStart { it.component?.className == WebViewActivity::class.java.name }).setup().get()
        assertEquals(bot.httpUrl() + "/pages/help", shadowOf(page.findViewById<WebView>(R.id.web_view_pelsavik)).lastLoadedUrl)
    }

    @Test
    fun anAttachmentGoesToTheUploadEndpointAndItsLinkToTheBot() {
        val chat = openChat()
        chat.pickABill()
        // The second tap on send uploads the picked file.
        chat.findViewById<View>(R.id.button_chatbox_send).performClick()

        chat.waitFor("Got bill.txt (14 bytes). Thank you.")
        // The upload event names the file, and the chat then sends the bot the same URL the upload
        // produced.
        val upload = last("upload")
        assertEquals("bill.txt", upload["name"].asString)
        assertEquals(upload["url"].asString, sent("url"))
    }

    @Test
    fun anUploadThatFailsTellsTheBot() {
        val chat = openChat()
        chat.pickABill()

        // Changing httpUrl after the pick sends the upload to local port 1, where the test expects
        // it to fail.
        ChatBotConfig.httpUrl = "http://127.0.0.1:1"
        chat.findViewById<View>(R.id.button_chatbox_send).performClick()
        chat.waitFor("The file did not arrive. Please try again.")
        // On failure the chat sends a message whose name is "error".
        assertEquals("error", sent("name"))
    }

    @Test
    fun anAudioMessageWithAShortAddressShowsItsRow() {
        val chat = openChat()
        chat.type("audio")
        // The audio row shows the no-name string in place of a file name.
        chat.waitFor(chat.getString(R.string.audio_no_name))
    }

    @Test
    fun registrationHelpOpensTheChatUnderTheDevicesId() {
        val main = startApp()
        // No number is mapped here, so the chat's id must start with the bot key but must not
        // contain 8900000001.
        idleUntil { main.findViewById<View?>(R.id.loginRegister) != null }
        main.findViewById<View>(R.id.loginRegister).performClick()
        // NewRegistrationActivity is built from the intent that MainActivity started, as the
        // system would do.
        val registration = Robolectric.buildActivity(NewRegistrationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        registration.findViewById<View>(R.id.registrationHelp).performClick()

        chatFrom(registration).get().waitFor("Pick a topic")
        val userId = last("ask_userid")["user_id"].asString
        assertTrue(userId, userId.startsWith("YOUR_BOT_KEY_") && "8900000001" !in userId)
    }

    @Test
    fun leavingAndReopeningTheChatConnectsAgain() {
        backend.mapIp("127.0.0.1", "8900000001", true)
        val main = openSupport()
        main.findViewById<View>(R.id.supportLiveChat).performClick()
        // The first chat goes through pause, stop and destroy before the second opens.
        chatFrom(main).also { it.get().waitFor("Pick a topic") }.pause().stop().destroy()

        main.findViewById<View>(R.id.supportLiveChat).performClick()
        val chat = chatFrom(main).get()
        // A second ask_userid shows that the new chat connected again, and the reply to "thanks"
        // shows the connection carries messages.
        idleUntil { bot.received().count { it.event == "ask_userid" } == 2 }
        chat.type("thanks")
        chat.waitFor("You are welcome.")
    }

    @Test
    fun withoutTheBotServerTheChatSaysSoAndSendsNothing() {
        // Port 1 on the local host stands for an unreachable bot server.
        ChatBotConfig.localServerUrl = "http://127.0.0.1:1"
        backend.mapIp("127.0.0.1", "8900000001", true)
        val main = openSupport()
        main.findViewById<View>(R.id.supportLiveChat).performClick()
        val chat = chatFrom(main).get()

        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Oops! Problem connecting to Bot") == true }
        // The chat box is disabled after the connection error, and send only shows a connectivity
        // toast.
        assertFalse(chat.findViewById<View>(R.id.edittext_chatbox).isEnabled)
        chat.findViewById<View>(R.id.button_chatbox_send).performClick()
        assertEquals("Please check your internet connectivity", ShadowToast.getTextOfLatestToast())
        // The server's record stays empty, so nothing went out.
        assertTrue(bot.received().isEmpty())
    }
}
