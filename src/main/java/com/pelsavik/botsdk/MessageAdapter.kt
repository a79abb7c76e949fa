/*
 * Renders a chat transcript in a RecyclerView: getItemViewType maps each UserMessage's messageType
 * string to an integer, onCreateViewHolder turns that integer into a layout and a holder, and
 * onBindViewHolder casts the holder back by the same integer and calls its bind. Holders share
 * their styling through the companion's ChatBotConfig (colours, font, alignment, avatar URL) and
 * through applyBubbleStyle, which picks bubble corners by sender and by whether isConsecutiveAt
 * finds a received text just above. Option, video and audio taps act only while isClickEnabled is
 * true; option taps go to the CarouselActionListener and media taps start an activity from
 * context. The three integer tables must stay in step, or a cast fails at bind time.
 */
package com.pelsavik.botsdk

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import com.pelsavik.botsdk.Constants.LanguageAlignment
import com.pelsavik.botsdk.ui.ChatBotConfig
import com.pelsavik.botsdk.ui.PlayVideoActivity
import com.pelsavik.botsdk.ui.WebViewActivity
import com.pelsavik.botsdk.ui.models.OptionUIModel
import com.pelsavik.botsdk.ui.models.UserMessage
import com.pelsavik.botsdk.util.FontUtils
import com.pelsavik.botsdk.util.hideView
import com.pelsavik.botsdk.util.inflate
import com.pelsavik.botsdk.util.loadImage
import com.pelsavik.botsdk.util.makeInvisible
import com.pelsavik.botsdk.util.showView
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.FlexboxLayoutManager

import kotlinx.android.extensions.LayoutContainer

/**
 * The list is stored as given, not copied, so a caller that changes it must call the RecyclerView
 * notify methods itself. listener is a var because each carousel holder's init overwrites it with
 * the listener passed to that holder.
 */
class MessageAdapter(private val context: Context?,
                     mMessageList: List<UserMessage>,
                     private var listener: CarouselActionListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object{
        private val TAG = MessageAdapter::class.java.simpleName
        /**
         * Shared by every MessageAdapter instance and set in the instance init block; as a
         * lateinit property, reading it before the first adapter is built throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var chatBotConfig :ChatBotConfig

        }
        /**
         * Runs on each construction and overwrites the shared companion field, so all live
         * adapters read the config returned when the most recent one was built.
         */
        init {
            chatBotConfig = ChatBotConfig.getInstance()
        }

    private val messages: List<UserMessage> = mMessageList
    /**
     * Read when a tap happens, not at bind time, by the option, video and audio click handlers. It
     * starts false, so those taps do nothing until the host sets it to true.
     */
    var isClickEnabled = false



    override fun getItemCount(): Int {
        return messages.size
    }

    // View types: 0 unknown carousel layout, 1 sent text, 2 received text, 3 image, 4 video, 5 options,
    // 6 continuous carousel, 7 single carousel, 8 carousel without style, 9 sent spannable text,
    // 10 audio, 11 typing indicator, 12 web view
    override fun getItemViewType(position: Int): Int {
        val message: UserMessage = messages[position]
        // Matching is case-sensitive, so "TEXT" or any unlisted string falls to the else branch
        // and is drawn as a sent text (1).
        return when (message.messageType) {
            // If the current user is the sender of the message
            "SENDER_SPANNABLE_TEXT" -> 9
            "text" -> 2
            "typing_indicator" -> 11
            "audio" -> 10
            "video"-> 4
            "image"-> 3
            "options" -> 5
            "CAROUSEL" -> {
                // A carousel's type comes from its style's layout string: "continuous_scroll"
                // gives 6 and "show_one" gives 7. Any other layout gives 0, which both
                // onCreateViewHolder and onBindViewHolder send to their else branches, the
                // typing-indicator layout and holder. A missing style gives 8.
                val type = message.carouselData?.carousalStyleConfigModel
                if (type != null) {
                    if (type.layout == "continuous_scroll") 6
                    else if (type.layout == "show_one") 7
                    else 0
                } else 8
            }
            "WEB_VIEW" -> 12
            else -> 1
        }
    }

    private fun applyBubbleStyle(v: View, type: String?, foc: String?, bc: String? ){
        // cornerRadii below takes eight values, an x,y pair per corner in the order top-left,
        // top-right, bottom-right, bottom-left, and a 0F pair squares that corner off. For example
        // (r,r,r,r,r,r,0F,0F) rounds three corners and leaves bottom-left square.
        val r = FontUtils.dpToPx(20).toFloat()
        val shape = GradientDrawable()
        // When bc is non-null, its parsed colour is set as a SRC_IN colour filter; when bc is
        // null, this method applies no colour.
        bc?.let {   shape.setColorFilter(FontUtils.parseColor(bc),PorterDuff.Mode.SRC_IN) }
        val direction = chatBotConfig.alignment
        // Right-to-left corners are used when the config alignment is RTL or the is_right_to_left
        // boolean resource is true. With a null context this check gives null, and only the config
        // alignment counts.
        val isRightToLeft = context?.resources?.getBoolean(R.bool.is_right_to_left)
        when{
            direction == LanguageAlignment.RTL || isRightToLeft == true -> {
                // In RTL a single bot bubble squares its bottom-right corner and a consecutive one
                // also squares top-right; the user bubble squares bottom-left. Any other type,
                // including the null that option pills pass, gets four rounded corners and a 2px
                // stroke in buttonSelectorColor. A bot bubble whose foc is neither value gets no
                // radii, so all its corners stay square.
                when(type){
                    "bot" -> {
                        when(foc){
                            "single" -> {
                                shape.cornerRadii = floatArrayOf(r, r, r, r, 0F, 0F, r, r)
                            }
                            "consecutive" ->{
                                shape.cornerRadii = floatArrayOf(r, r, 0F, 0F, 0F, 0F, r, r)
                            }
                        }
                    }
                    "user" -> {
                        shape.cornerRadii = floatArrayOf(r, r, r, r, r,r, 0F, 0F)
                    }
                    else -> {
                        shape.setStroke(2, FontUtils.parseColor(chatBotConfig.buttonSelectorColor))
                        shape.cornerRadii = floatArrayOf(r, r, r, r, r,r, r, r)
                    }
                }
            }
            else -> {
                // Left-to-right mirrors the RTL case: a single bot bubble squares bottom-left, a
                // consecutive one also squares top-left, and the user bubble squares bottom-right.
                when(type){
                    "bot" -> {
                        when(foc){
                            "single" -> {
                                shape.cornerRadii = floatArrayOf(r, r, r, r, r,r, 0F, 0F)
                            }
                            "consecutive" ->{
                                shape.cornerRadii = floatArrayOf(0F, 0F, r, r, r,r, 0F, 0F)
                            }
                        }
                    }
                    "user" -> {
                        shape.cornerRadii = floatArrayOf(r, r, r, r, 0F, 0F, r, r)
                    }
                    else -> {
                        shape.setStroke(2, FontUtils.parseColor(chatBotConfig.buttonSelectorColor))
                        shape.cornerRadii = floatArrayOf(r, r, r, r, r,r, r, r)
                    }
                }

            }
        }
        // Below JELLY_BEAN the view keeps its existing background, and the shape built above is
        // dropped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            v.background = shape
        }
    }

    /**
     * For a non-null iv there are three outcomes. A non-empty url with hideOnEmpty false shows the
     * view and loads chatBotConfig.botAvatarImageUrl; the url argument only decides visibility. A
     * non-empty url with hideOnEmpty true makes the view INVISIBLE, which keeps its layout space.
     * An empty or null url sets it GONE. Callers pass isConsecutiveAt(...) as hideOnEmpty.
     */
    private fun updateProfileImage(iv: ImageView?,url: String?,hideOnEmpty: Boolean){
       iv?.let {
           if(!url.isNullOrEmpty() && hideOnEmpty == false){
               iv.showView()
               iv.loadImage(chatBotConfig.botAvatarImageUrl)
           }else if(!url.isNullOrEmpty() && hideOnEmpty == true){
               iv.makeInvisible()
           }else {
               iv.hideView()
           }
       }
    }

    /**
     * Returns true only when the row just above is a received text (view type 2); position 0 or
     * any other type above gives false. For messages [text, image], position 1 is consecutive; for
     * [image, text] it is not.
     */
    private fun isConsecutiveAt(pos:Int):Boolean{
        if(pos == 0) return false
        if(getItemViewType(pos -1) == 2) return true
        return false
    }

    // Inflates the appropriate layout according to the ViewType.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Types 6, 7 and 8 share one carousel layout, and types 1 and 9 share the sent layout; the
        // holder created below tells them apart. Any unlisted type, which covers 0 and 11, gets
        // the typing-indicator layout. inflate's attachToRoot defaults to false, so the 12 branch
        // inflates like the others.
        val view: View = when (viewType) {
            2 -> parent.inflate(R.layout.pelsavik_message_received, false)
            1 -> parent.inflate(R.layout.pelsavik_message_sent, false)
            3 -> parent.inflate(R.layout.pelsavik_bot_response_image_message_layout, false)
            4 ->parent.inflate(R.layout.pelsavik_bot_response_video_message_layout, false)
            10 -> parent.inflate(R.layout.pelsavik_bot_response_audio_message, false)
            5 -> parent.inflate(R.layout.pelsavik_bot_response_option_message_layout, false)
            6 , 8 -> parent.inflate(R.layout.pelsavik_bot_response_carousel_message_layout, false)
            7 -> parent.inflate(R.layout.pelsavik_bot_response_carousel_message_layout, false)
            12 -> parent.inflate(R.layout.pelsavik_bot_response_web_view)
            9 ->  parent.inflate(R.layout.pelsavik_message_sent, false)
            else -> parent.inflate(R.layout.pelsavik_bot_respone_typing_indicator, false)
        }
        // Type 8, a carousel with no style config, gets the continuous-scroll holder just like 6.
        // Each branch must pair with the same number in onBindViewHolder, whose casts throw
        // ClassCastException if the two drift apart.
        return when (viewType) {
            5 -> OptionsViewHolder(view)
            3 -> BotImageViewHolder(view)
            4 -> VideoViewHolder(view)
            10 -> AudioViewHolder(view)
            2 -> ReceivedTextViewHolder(view)
            1 -> SentTextViewHolder(view)
            6, 8 -> ContinuousCarouselViewHolder(view,listener)
            7 -> SingleCarouselViewHolder(view,listener)
            12-> WebViewHolder(view)
            9 -> SentSpannableViewHolder(view)
            else -> TypingIndicatorViewHolder(view)
        }
    }

    // Passes the message object to a ViewHolder so that the contents can be bound to UI.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message: UserMessage = messages[position]

        // Dispatches on the holder's own view type, which RecyclerView recorded from
        // getItemViewType when it created the holder, so each cast meets the holder class built
        // for that number.
        when (holder.itemViewType) {
            1 -> (holder as SentTextViewHolder).bind(message)
            2 -> (holder as ReceivedTextViewHolder).bind(message)
            3 -> (holder as BotImageViewHolder).bind(message)
            4 -> (holder as VideoViewHolder).bind(message)
            10 -> (holder as AudioViewHolder).bind(message)
            5 -> (holder as OptionsViewHolder).bind(message)
            6, 8 -> (holder as ContinuousCarouselViewHolder).bind(message)
            7 -> (holder as SingleCarouselViewHolder).bind(message)
            12 -> (holder as WebViewHolder).bind(message)
            9 -> (holder as SentSpannableViewHolder).bind(message)
            else -> (holder as TypingIndicatorViewHolder).bind(message)

        }
    }

    private inner class SentTextViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * The bubble colour falls back from chatBubbleColor to themeColor2 and then to white. The
         * time colour is derived from mChatBubbleColor, which stays null when both config colours
         * are empty.
         */
        fun bind(message: UserMessage) {
            containerView.findViewById<TextView>(R.id.sent_text_message_body).text = message.message
            var mChatBubbleColor : String? = null
            if (!TextUtils.isEmpty(chatBotConfig.chatBubbleColor)) {
                mChatBubbleColor = chatBotConfig.chatBubbleColor
            } else if (!TextUtils.isEmpty(chatBotConfig.themeColor2)) {
                mChatBubbleColor = chatBotConfig.themeColor2
            }
            if (!TextUtils.isEmpty(mChatBubbleColor)) {
                applyBubbleStyle(containerView.findViewById(R.id.sent_text_message_body), "user", "single", mChatBubbleColor)
            }else {
                applyBubbleStyle(containerView.findViewById(R.id.sent_text_message_body), "user", "single", "#ffffff")
            }
            containerView.findViewById<TextView>(R.id.sent_text_message_body).typeface = (FontUtils.loadTypeface(context, chatBotConfig.themeFont, chatBotConfig.fontWeight))
            // The text colour is only overridden when one is configured; otherwise the layout's
            // own text colour stays.
            if (!chatBotConfig.chatBubbleTextColor.isNullOrEmpty()) {
                containerView.findViewById<TextView>(R.id.sent_text_message_body).setTextColor(FontUtils.parseColor(chatBotConfig.chatBubbleTextColor))
            }
            containerView.findViewById<TextView>(R.id.sent_text_message_time).text = FontUtils.formatTimestamp(message.createdAt)
            containerView.findViewById<TextView>(R.id.sent_text_message_time).setTextColor(FontUtils.parseTextColor(mChatBubbleColor))
        }
    }

    private inner class SentSpannableViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(message: UserMessage) {
            // Shows the message's spannable text instead of the plain string, so any spans it
            // carries are kept.
            containerView.findViewById<TextView>(R.id.sent_text_message_body).text = message.getmSpannableString()
            containerView.findViewById<TextView>(R.id.sent_text_message_body).typeface = (FontUtils.loadTypeface(context, chatBotConfig.themeFont, chatBotConfig.fontWeight))
            containerView.findViewById<TextView>(R.id.sent_text_message_time).typeface = (FontUtils.loadTypeface(context, chatBotConfig.themeFont, chatBotConfig.fontWeight))

            var mChatBubbleColor : String? = null
            if (!TextUtils.isEmpty(chatBotConfig.chatBubbleColor)) {
                mChatBubbleColor = chatBotConfig.chatBubbleColor
            } else if (!TextUtils.isEmpty(chatBotConfig.themeColor2)) {
                mChatBubbleColor = chatBotConfig.themeColor2
            }
            // A flat background colour is set first. The rounded bubble replaces it only when a
            // bubble colour was found; unlike the sent-text holder, there is no white fallback
            // here.
            containerView.findViewById<TextView>(R.id.sent_text_message_body).setBackgroundColor(FontUtils.parseColor(mChatBubbleColor))
            if (!TextUtils.isEmpty(mChatBubbleColor)) {
                applyBubbleStyle(containerView.findViewById(R.id.sent_text_message_body), "user", "single", mChatBubbleColor)
            }
            if (!chatBotConfig.chatBubbleTextColor.isNullOrEmpty()) {
                containerView.findViewById<TextView>(R.id.sent_text_message_body).setTextColor(FontUtils.parseColor(chatBotConfig.chatBubbleTextColor))
            }
            containerView.findViewById<TextView>(R.id.sent_text_message_time).text = FontUtils.formatTimestamp(message.createdAt)
            containerView.findViewById<TextView>(R.id.sent_text_message_time).setTextColor(FontUtils.parseTextColor(mChatBubbleColor))
        }
    }

    // Received message will have a profile picture and a nickname
    private inner class ReceivedTextViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(message: UserMessage) {
            // Received bubbles are filled from defaultBackgroundColor, not from the sent-bubble
            // colour chain.
            val background = chatBotConfig.defaultBackgroundColor

            // A received text that follows another received text hides its avatar: INVISIBLE,
            // which keeps its space, when an avatar URL is configured, or GONE when none is. It
            // also uses the consecutive corner shape.
            if(isConsecutiveAt(adapterPosition)){
                val profImageView  = containerView.findViewById<ImageView>(R.id.iv_profile_image_message)
                if (!chatBotConfig.botAvatarImageUrl.isNullOrEmpty()) {
                    profImageView.makeInvisible()
                }else {
                    profImageView.hideView()
                }
                applyBubbleStyle(containerView.findViewById(R.id.text_message_body), "bot", "consecutive", background)
            }else{
                // The first row of a run gets the single shape and a visible avatar;
                // updateProfileImage then sets the avatar GONE if no avatar URL is configured.
                applyBubbleStyle(containerView.findViewById(R.id.text_message_body), "bot", "single", background)
                val profImageView  = containerView.findViewById<ImageView>(R.id.iv_profile_image_message)
                profImageView.showView()
                updateProfileImage(containerView.findViewById(R.id.iv_profile_image_message),chatBotConfig.botAvatarImageUrl,false)
            }


                containerView.findViewById<TextView>(R.id.text_message_body).apply {
                    // Text starting with "<html>", compared ignoring case, is parsed as HTML:
                    // FROM_HTML_MODE_LEGACY on API 24 and up, the deprecated one-argument overload
                    // below that. Anything else, including null, is shown as given.
                    text = if (message.message?.startsWith(
                            "<html>",
                            true
                        ) == true
                    ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(message.message, Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            @Suppress("DEPRECATION")
                            Html.fromHtml(message.message)
                        }
                    } else {
                        message.message
                    }
                    typeface = FontUtils.loadTypeface(this@MessageAdapter.context, chatBotConfig.themeFont, chatBotConfig.fontWeight)
                }

            message.sender?.let {
                containerView.findViewById<TextView>(R.id.text_message_name).text = it.nickname
            }
            // Received text rows never show a time; the view is hidden on every bind.
            containerView.findViewById<TextView>(R.id.text_message_time).also {
                it.hideView()
            }

        }
    }

    private inner class BotImageViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {


        fun bind(message: UserMessage) {
                // A null imageMessage only logs and leaves the row's views as they were. Otherwise
                // the sender name, avatar, image and time are bound in turn.
                val mImageMessage = message.imageMessage
            if (mImageMessage != null) {
                val url = mImageMessage.getUrl()
                containerView.findViewById<TextView>(R.id.bot_rsp_image_sender_name).text = message.sender.nickname
                val profileImage = containerView.findViewById<ImageView>(R.id.bot_rsp_image_message_profile)
                // In a consecutive row the avatar becomes INVISIBLE when an avatar URL is
                // configured, so it keeps its space.
                updateProfileImage(profileImage,chatBotConfig.botAvatarImageUrl,isConsecutiveAt(adapterPosition))
                // A null URL skips the Glide load, so the ImageView keeps whatever it last showed.
                url?.let {
                    containerView.findViewById<ImageView>(R.id.bot_rsp_image_imageview).loadImage(url)
                }
                containerView.findViewById<TextView>(R.id.bot_rsp_image_msg_time).also {
                    it.text = FontUtils.formatTimestamp(message.createdAt)
                    it.setTextColor(FontUtils.parseTextColor(chatBotConfig.themeColor2))

                }
            } else {
                Log.i(TAG, "Image message is null")
            }
        }
    }

    private inner class OptionsViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Builds one option pill. Padding is 8dp converted through TypedValue with the display
         * metrics, so 16px at density 2.0. Margins, minimum width, corner radius and stroke width
         * come from FontUtils.dpToPx. Text is 12sp on a white shape, and themeColor2, when set,
         * colours both the text and the stroke.
         */
        private fun createOptionView(optionText: String): TextView {

            val paddingDp = 8
            val density = context?.resources?.displayMetrics
            val paddingPixel =2
            val paddingDp2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp.toFloat(), density).toInt()
            val layoutParams = FlexboxLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(FontUtils.dpToPx(context,paddingPixel),
                FontUtils.dpToPx(context,paddingPixel),
                FontUtils.dpToPx(context,paddingPixel),
                FontUtils.dpToPx(context,paddingPixel))


            val themeColor2 = chatBotConfig.themeColor2

            val tv = TextView(context)
            tv.text = optionText

            tv.minWidth = (FontUtils.dpToPx(context,40))

            tv.layoutParams = layoutParams
            tv.textSize = 12f
            val shape = GradientDrawable()
            shape.setColor(Color.WHITE)
            shape.cornerRadius = FontUtils.dpToPx(context,15).toFloat()

            themeColor2?.also {

                tv.setTextColor(FontUtils.parseColor(themeColor2))
                shape.setStroke(FontUtils.dpToPx(context,2), FontUtils.parseColor(themeColor2))
            }


            // textAlignment needs API 17; on older versions the text keeps its default alignment.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tv.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
            tv.setPadding(paddingDp2, paddingDp2,
                paddingDp2, paddingDp2)
            // Below JELLY_BEAN a drawable resource is used instead of the shape built above.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tv.background = shape
            } else {
                tv.setBackgroundResource(R.drawable.rounded_corner_options)
            }
            return tv
        }

        fun bind(message: UserMessage) {
            // Uses the same avatar and corner-shape rules as a received text: a row after a
            // received text hides its avatar and takes the consecutive shape.
            if(isConsecutiveAt(adapterPosition)){

                val profImageView = containerView.findViewById<ImageView>(R.id.bot_rsp_options_message_profile)
                if(!chatBotConfig.botAvatarImageUrl.isNullOrEmpty()){
                    profImageView.makeInvisible()
                }else{
                    profImageView.hideView()
                }
                applyBubbleStyle(containerView.findViewById(R.id.bot_rsp_options_message), "bot", "consecutive", chatBotConfig.defaultBackgroundColor)
            }else{
                applyBubbleStyle(containerView.findViewById(R.id.bot_rsp_options_message), "bot", "single", chatBotConfig.defaultBackgroundColor)
                containerView.findViewById<View>(R.id.bot_rsp_options_message_profile).showView()
                updateProfileImage(containerView.findViewById(R.id.bot_rsp_options_message_profile),chatBotConfig.botAvatarImageUrl,false)
            }
            containerView.findViewById<TextView>(R.id.bot_rsp_options_message).typeface = (FontUtils.loadTypeface(context, chatBotConfig.themeFont, chatBotConfig.fontWeight))

            val flexboxLayout = containerView.findViewById<FlexboxLayout>(R.id.bot_rsp_options_holder)
            // Holders are recycled, so the pills from the message last bound here are removed
            // before new ones are added; without this, options would pile up across rebinds.
            flexboxLayout.removeAllViews()
            val om = message.optionsMsg
            if (om != null) {

                // The prompt is parsed as HTML whenever it is non-empty, with no "<html>" prefix
                // check. An empty or null prompt leaves the TextView's previous text.
                om.message?.let {
                    if(!TextUtils.isEmpty(it)){

                        containerView.findViewById<TextView>(R.id.bot_rsp_options_message).text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(
                                om.message,
                                Html.FROM_HTML_MODE_LEGACY
                            )} else {
                            @Suppress("DEPRECATION")
                            Html.fromHtml(om.message)
                        }

                    }

                }


                // A null options list adds no pills, so only the prompt, sender and time are
                // shown.
                val options: List<OptionUIModel>? = om.options
                if (options != null) {
                    for (option in options) {

                        val optionData = option.text

                        val optionTv = createOptionView(optionData)

                        // When buttonSelectorColor is set, the white pill from createOptionView is
                        // replaced by the outlined, fully rounded shape that applyBubbleStyle
                        // gives a null type, and the text takes that colour. Otherwise a drawable
                        // resource replaces the pill's background.
                        if(chatBotConfig.buttonSelectorColor != null){

                            applyBubbleStyle(optionTv,null,null,null)
                            optionTv.setTextColor(FontUtils.parseColor(chatBotConfig.buttonSelectorColor))
                            optionTv.typeface = FontUtils.loadTypeface(context, chatBotConfig.themeFont, chatBotConfig.fontWeight)
                        }else{
                            optionTv.setBackgroundResource(R.drawable.rounded_corner_options)
                        }

                        // isClickEnabled is read at tap time, so enabling clicks later also
                        // activates pills already on screen. An enabled tap hands the option's
                        // text, type and payload to the listener.
                        optionTv.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                if (isClickEnabled) {
                                    listener?.onOptionSelected(option.text, option.type, option.payload)
                                }
                            }
                        })
                        flexboxLayout.addView(optionTv)
                        containerView.findViewById<TextView>(R.id.bot_rsp_options_msg_time).hideView()
                    }
                }
            }

            message.sender?.let {
                containerView.findViewById<TextView>(R.id.bot_rsp_options_sender_name).text = it.nickname
            }
            // Runs after the option loop, so the time ends up visible even though the loop hides
            // it once per option.
            containerView.findViewById<TextView>(R.id.bot_rsp_options_msg_time).also {
                it.showView()
                it.text = FontUtils.formatTimestamp(message.createdAt)
                it.typeface = FontUtils.loadTypeface(context, chatBotConfig.themeFont, chatBotConfig.fontWeight)
                it.setTextColor(FontUtils.parseTextColor(chatBotConfig.themeColor2))
            }
        }
    }

    private inner class TypingIndicatorViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(message: UserMessage) {


            // The avatar shows only when an avatar URL is configured. The typing animation is
            // loaded from a raw resource through Glide's resource-id overload on every bind.
            message.sender?.let {
                containerView.findViewById<TextView>(R.id.tv_message_name_text).text = it.nickname
            }

            val profImageView = containerView.findViewById<ImageView>(R.id.iv_typing_profile_image)
            val botProfUrl = chatBotConfig.botAvatarImageUrl

            if(!botProfUrl.isNullOrEmpty()){
                profImageView.showView()
                profImageView.loadImage(chatBotConfig.botAvatarImageUrl)
            }else{
                profImageView.hideView()
            }

            containerView.findViewById<ImageView>(R.id.iv_typing_view).showView()
            containerView.findViewById<ImageView>(R.id.iv_typing_view).loadImage(R.raw.typing_indicator)
        }
    }

    private inner class  VideoViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        fun bind(message: UserMessage) {
            // The avatar is updated only at the start of a run. In that branch isConsecutiveAt is
            // already false, so updateProfileImage either shows the avatar or sets it GONE. A
            // consecutive row leaves the avatar view as it was.
            if(!isConsecutiveAt(adapterPosition)){
                val profImageView = containerView.findViewById<ImageView>(R.id.bot_rsp_video_message_profile)
                updateProfileImage(profImageView,chatBotConfig.botAvatarImageUrl,isConsecutiveAt(adapterPosition))
            }

            // Typefaces are applied only to the sender name and time views that are currently
            // VISIBLE.
            if (containerView.findViewById<TextView>(R.id.bot_rsp_video_sender_name).visibility == View.VISIBLE) {
                containerView.findViewById<TextView>(R.id.bot_rsp_video_sender_name).typeface = FontUtils.loadTypeface(context, chatBotConfig.themeFont, chatBotConfig.fontWeight)
            }
            containerView.findViewById<TextView>(R.id.bot_rsp_video_msg_time).also {
                if (it.visibility == View.VISIBLE) {
                    it.typeface = FontUtils.loadTypeface(context, chatBotConfig.themeFont, chatBotConfig.fontWeight)
                }
            }
            // The preview image loaded below uses the same URL that a tap passes to
            // PlayVideoActivity under the "url" extra, and the tap only acts while isClickEnabled
            // is true.
            containerView.findViewById<ImageView>(R.id.bot_rsp_video_imageview).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (isClickEnabled) {
                        val intent = Intent(context, PlayVideoActivity::class.java)
                        intent.putExtra("url", message.imageMessage.getUrl())
                        context?.startActivity(intent)
                    }
                }
            })
            containerView.findViewById<ImageView>(R.id.bot_rsp_video_imageview).loadImage(message.imageMessage.getUrl())

            // Video rows never end with a visible time; it is hidden after everything else is
            // bound.
            containerView.findViewById<TextView>(R.id.bot_rsp_video_msg_time).also {
                it.hideView()
            }
        }
    }

    inner class AudioViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(message: UserMessage) {
            // Uses the same start-of-run avatar rule as the video holder.
            if(!isConsecutiveAt(adapterPosition)){
                val profImageView = containerView.findViewById<ImageView>(R.id.bot_rsp_audio_message_profile)
                updateProfileImage(profImageView,chatBotConfig.botAvatarImageUrl,isConsecutiveAt(adapterPosition))
            }
            message.imageMessage?.let {
                it.getUrl()?.let { url ->
                    val s: List<String> = url.split("/")
                    val audioName = s.getOrNull(6) ?: containerView.context.getString(R.string.audio_no_name)
                    containerView.findViewById<TextView>(R.id.audio_name).text = audioName
                    // An enabled tap on the action button opens PlayVideoActivity with the audio
                    // URL under the "url" extra.
                    containerView.findViewById<ImageButton>(R.id.audio_action_button).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            if (isClickEnabled) {
                                val intent = Intent(context, PlayVideoActivity::class.java)
                                intent.putExtra("url", url)
                                context?.startActivity(intent)
                            }
                        }
                    })
                }
        }
            containerView.findViewById<TextView>(R.id.audio_name).typeface = FontUtils.loadTypeface(context, chatBotConfig.themeFont, chatBotConfig.fontWeight)
            // The audio bubble always gets the consecutive bot shape, whatever row is above it.
            applyBubbleStyle(containerView.findViewById<LinearLayout>(R.id.audio_view), "bot", "consecutive", chatBotConfig.defaultBackgroundColor)

        }

      /**
       * Makes the whole row tappable; while isClickEnabled is true, a tap opens PlayAudioActivity
       * with the given URL under the "url" extra.
       */
      fun bindView(url: String) {
        itemView.setOnClickListener {
          if (isClickEnabled) {
            val intent = Intent(context, PlayAudioActivity::class.java)
            intent.putExtra("url", url)
            context?.startActivity(intent)
          }
        }
      }
    }


    /**
     * Shows a horizontally scrolling card row with arrow buttons. scrollPosition, carouselIndex
     * and itemCountCached hold the first visible position, the last visible position and the card
     * count, all refreshed on each onScrolled callback and all starting at 0.
     */
    inner class ContinuousCarouselViewHolder(override val containerView: View, cS: CarouselActionListener?) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        var scrollPosition = 0
        var carouselIndex = 0
        var itemCountCached = 0

        init {
            // Overwrites the adapter-wide listener with the one this holder was built with;
            // onCreateViewHolder passes the adapter's own listener, so the value there stays the
            // same.
            listener = cS
        }

        fun bind(message: UserMessage) {
            val mCarouselData = message.carouselData
            mCarouselData?.let {
                // A new CarouselAdapter is made on every bind, so a recycled holder shows the
                // cards of the message now bound.
                val carouselAdapter = CarouselAdapter(context, mCarouselData,listener)

                if(!isConsecutiveAt(adapterPosition)){
                    val profImageView = containerView.findViewById<ImageView>(R.id.image_profile_carousel)
                    updateProfileImage(profImageView,chatBotConfig.botAvatarImageUrl,isConsecutiveAt(adapterPosition))
                }


                containerView.findViewById<RecyclerView>(R.id.bot_response_carousel_recycler_view).apply {
                    adapter = carouselAdapter
                    // A GridLayoutManager with one span and horizontal orientation lays the cards
                    // out as a single scrolling row.
                    val layoutManager = GridLayoutManager(this@MessageAdapter.context, 1)
                    setLayoutManager(layoutManager)
                    layoutManager.orientation = RecyclerView.HORIZONTAL
                    // Keeps track of the visible range so the arrows know where to scroll
                    addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            scrollPosition = layoutManager.findFirstVisibleItemPosition()
                            carouselIndex = layoutManager.findLastVisibleItemPosition()
                            itemCountCached = carouselAdapter.itemCount
                        }
                    })
                    containerView.findViewById<ImageView>(R.id.carousel_view_right_arrow).setOnClickListener {
                        // The right arrow scrolls to the card after the last visible one and stops
                        // at the final card. With 5 cards and cards 1–2 visible it scrolls to 3;
                        // with 3–4 visible, 4 < 4 fails and nothing happens.
                        if (carouselIndex < itemCountCached - 1) {
                            smoothScrollToPosition(carouselIndex + 1)
                        }
                    }
                    containerView.findViewById<ImageView>(R.id.carousel_view_left_arrow).setOnClickListener {
                        // The left arrow scrolls to the card before the first visible one; with
                        // first visible 0 it does nothing.
                        if (scrollPosition > 0) {
                            smoothScrollToPosition(scrollPosition - 1)
                        }
                    }
                    // The cast requires the carousel RecyclerView's parent to be a
                    // ConstraintLayout, or it throws ClassCastException. The 40dp start margin is
                    // set only on API 17 and up, where marginStart exists.
                    val lp = layoutParams as ConstraintLayout.LayoutParams
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        lp.marginStart = FontUtils.dpToPx(40)
                    }
                }
                containerView.findViewById<TextView>(R.id.bot_response_carousel_msg_time).apply { 
                    // The time is coloured, filled and given the typeface only when the layout
                    // left it VISIBLE.
                    if (this.visibility == View.VISIBLE) {
                        this.setTextColor(FontUtils.parseTextColor(chatBotConfig.themeColor2))
                        this.text = FontUtils.formatTimestamp(message.createdAt)
                        this.typeface = FontUtils.loadTypeface(this@MessageAdapter.context, chatBotConfig.themeFont, chatBotConfig.fontWeight)
                    }
                }
                
            }
        }
    }

    /**
     * Shows one card at a time. The RecyclerView width is taken from the style's width, a
     * LinearSnapHelper settles on a single card after each scroll, and itemIndex records that card
     * so the arrows step one card from it.
     */
    inner class SingleCarouselViewHolder(override val containerView: View, cS: CarouselActionListener?) : RecyclerView.ViewHolder(containerView), LayoutContainer {
        var scrollPosition = 0
        var carouselIndex = 0
        var itemCountCached = 0
        var itemIndex = 0
        var snapHelper: SnapHelper? = null

        init {
            listener = cS
        }

        fun bind(message: UserMessage) {
            if (message.carouselData != null) {
                containerView.findViewById<RecyclerView>(R.id.bot_response_carousel_recycler_view).apply {
                    // Reads the current params, sets their width, and assigns them back further
                    // down with this.layoutParams, which makes the view lay out again at the new
                    // width.
                    val layoutParams = layoutParams
                    val mCarouselData = message.carouselData
                    val style = mCarouselData.carousalStyleConfigModel
                    layoutParams.width = FontUtils.dpToPx(style.width)

                    val carouselAdapter = CarouselAdapter(this@MessageAdapter.context, message.carouselData,listener)

                    if(!isConsecutiveAt(adapterPosition)){
                        val profImageView = containerView.findViewById<ImageView>(R.id.image_profile_carousel)
                        updateProfileImage(profImageView,chatBotConfig.botAvatarImageUrl,isConsecutiveAt(adapterPosition))
                    }

                    this.layoutParams = layoutParams
                    // attachToRecyclerView throws IllegalStateException when an OnFlingListener is
                    // already set, which a recycled holder has from its previous bind, so the old
                    // one is cleared first.
                    onFlingListener = null
                    snapHelper = LinearSnapHelper()
                    snapHelper?.attachToRecyclerView(this)
                    adapter = carouselAdapter
                    val layoutManager = GridLayoutManager(this@MessageAdapter.context, 1)
                    setLayoutManager(layoutManager)
                    layoutManager.orientation = RecyclerView.HORIZONTAL
                    // Remembers which item the snap helper settled on
                    addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            super.onScrollStateChanged(recyclerView, newState)
                            // itemIndex changes only when scrolling comes to rest
                            // (SCROLL_STATE_IDLE), taking the position of the view the snap helper
                            // settled on; until then it stays 0.
                            itemCountCached = layoutManager.itemCount
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                val snapView = snapHelper?.findSnapView(layoutManager)
                                if (snapView != null) {
                                    itemIndex = layoutManager.getPosition(snapView)
                                }
                            }
                        }
                    })
                    containerView.findViewById<ImageView>(R.id.carousel_view_right_arrow).setOnClickListener {
                        // The arrows step one card from itemIndex, staying within 0 and itemCount
                        // - 1. With 4 cards and itemIndex 3 the right arrow does nothing; with
                        // itemIndex 0 the left arrow does nothing.
                        if (itemIndex < layoutManager.itemCount - 1) {
                            smoothScrollToPosition(itemIndex + 1)
                        }
                    }
                    containerView.findViewById<ImageView>(R.id.carousel_view_left_arrow).setOnClickListener {
                        if (itemIndex > 0) {
                            smoothScrollToPosition(itemIndex - 1)
                        }
                    }

                    val lp = layoutParams as ConstraintLayout.LayoutParams

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        lp.marginStart = FontUtils.dpToPx(40)
                    }
                }

                containerView.findViewById<TextView>(R.id.bot_response_carousel_msg_time).apply {
                    if (this.visibility == View.VISIBLE) {
                        this.setTextColor(FontUtils.parseTextColor(chatBotConfig.themeColor2))
                        this.text = FontUtils.formatTimestamp(message.createdAt)
                        this.typeface = FontUtils.loadTypeface(this@MessageAdapter.context, chatBotConfig.themeFont, chatBotConfig.fontWeight)
                    }
                }
            }
        }
    }

    private inner class WebViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * The bubble colour is defaultBackgroundColor, or "#F6F6F6" when that is empty, and the
         * same value drives the time text colour.
         */
        fun bind(message: UserMessage) {
            var mChatBubbleColor : String? = null
            if (!TextUtils.isEmpty(chatBotConfig.defaultBackgroundColor)) {
                mChatBubbleColor = chatBotConfig.defaultBackgroundColor
            } else {
                mChatBubbleColor = "#F6F6F6"
            }

            val webViewLink = containerView.findViewById<TextView>(R.id.text_message_body_web_view)
            // The link text is url_prefix_msg, underlined across its whole length; with no data or
            // no prefix the TextView gets an empty string. A tap opens WebViewActivity with
            // data.url under the "URL" extra, which is a different field from the shown text, and
            // this tap does not check isClickEnabled.
            val checkurl = message.botResponseWebView.data
            val url = checkurl?.url_prefix_msg
            val content = SpannableString(url ?: "")
            if (url != null) {
                content.setSpan(UnderlineSpan(), 0, url.length, 0)
            }
            webViewLink.text = content
            // Context.getColor needs API 23; below that the link keeps its layout text colour.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                context?.let {
                    webViewLink.setTextColor(it.getColor(R.color.colorBackButton))
                }
            }

            webViewLink.typeface = FontUtils.loadTypeface(context, chatBotConfig.themeFont, chatBotConfig.fontWeight)
            applyBubbleStyle(webViewLink, "bot", "single", mChatBubbleColor)
            webViewLink.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    val intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("URL", message.botResponseWebView.data?.url)
                    if (context != null) context.startActivity(intent)
                }
            })
            if(!isConsecutiveAt(adapterPosition)){
                val profImageView = containerView.findViewById<ImageView>(R.id.iv_profile_image_message)
                updateProfileImage(profImageView,chatBotConfig.botAvatarImageUrl,isConsecutiveAt(adapterPosition))
            }
            val time = containerView.findViewById<TextView>(R.id.text_message_time_web_view).apply {
                this.text = FontUtils.formatTimestamp(message.createdAt)
                this.setTextColor(FontUtils.parseTextColor(mChatBubbleColor))
                this.typeface = FontUtils.loadTypeface(this@MessageAdapter.context, chatBotConfig.themeFont, chatBotConfig.fontWeight)
            }
            }
        }

    /**
     * Drives the arrows of a snapping carousel through the RecyclerView and layout manager passed
     * to bindView. snapHelper is read but not set in this class; while it is null, snapPosition
     * stays -1 and the arrow taps find no snap view and do nothing.
     */
    inner class SnapCarouselViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      var firstVisiblePosition = -1
      var lastVisiblePosition = -1
      var snapPosition = -1
      var itemCount = 0
      var snapHelper: SnapHelper? = null

      fun bindView(
        message: UserMessage,
        recyclerView: RecyclerView,
        layoutManager: GridLayoutManager,
      ) {
        // Keeps the arrow visibility in step with the scroll position
        recyclerView.addOnScrollListener(
          object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
              recyclerView: RecyclerView,
              dx: Int,
              dy: Int,
            ) {
              // The three positions are reset to -1 and then read again on every scroll, so a
              // value from an earlier scroll never carries over.
              itemCount = layoutManager.itemCount
              firstVisiblePosition = -1
              lastVisiblePosition = -1
              snapPosition = -1
              firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
              lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
              if (snapHelper != null) {
                val snapView = snapHelper?.findSnapView(layoutManager)
                if (snapView != null) {
                  snapPosition = layoutManager.getPosition(snapView)
                }
              }
              // With no completely visible card, firstVisiblePosition is -1 and arrow visibility
              // is left unchanged. The right arrow is hidden when the fully visible range is
              // exactly two adjacent cards, for example first 3 and last 4. The left arrow shows
              // whenever the first fully visible card is not 0.
              if (firstVisiblePosition != -1) {
                if (firstVisiblePosition == lastVisiblePosition - 1) {
                  itemView.findViewById<ImageView>(R.id.carousel_view_right_arrow).visibility = View.GONE
                } else {
                  itemView.findViewById<ImageView>(R.id.carousel_view_right_arrow).showView()
                }
                if (firstVisiblePosition != 0) {
                  itemView.findViewById<ImageView>(R.id.carousel_view_left_arrow).showView()
                } else {
                  itemView.findViewById<ImageView>(R.id.carousel_view_left_arrow).hideView()
                }
              }
              super.onScrolled(recyclerView, dx, dy)
            }
          },
        )

        // Moves to the card after the snapped one
        itemView.findViewById<ImageView>(R.id.carousel_view_right_arrow).setOnClickListener {
          val carouselRecyclerView = itemView.findViewById<RecyclerView>(R.id.bot_response_carousel_recycler_view)
          // A tap acts only when the carousel RecyclerView has an OnFlingListener, which a
          // SnapHelper installs when attached, and only when a snap view is found.
          if (carouselRecyclerView.onFlingListener != null) {
            val snapView = snapHelper?.findSnapView(layoutManager)
            if (snapView != null) {
              var position = layoutManager.getPosition(snapView)
              // Advances unless the snapped position equals carousalCardModel.size; with 4 cards
              // and snapped position 2 it scrolls to 3.
              if (position != message.carouselData.carousalCardModel.size) {
                position++
                recyclerView.smoothScrollToPosition(position)
              }
            }
          }
        }

        // Moves to the card before the snapped one
        itemView.findViewById<ImageView>(R.id.carousel_view_left_arrow).setOnClickListener {
          val carouselRecyclerView = itemView.findViewById<RecyclerView>(R.id.bot_response_carousel_recycler_view)
          if (carouselRecyclerView.onFlingListener != null) {
            val snapView = snapHelper?.findSnapView(layoutManager)
            if (snapView != null) {
              var position = layoutManager.getPosition(snapView)
              // Steps back one card unless the snapped card is at position 0.
              if (position != 0) {
                position--
                recyclerView.smoothScrollToPosition(position)
              }
            }
          }
        }
      }
    }

    /**
     * Drives the arrows of a non-snapping carousel; the scroll listener and both arrow handlers
     * read completely visible positions from the given layout manager.
     */
    inner class CarouselViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      var firstVisiblePosition = -1
      var lastVisiblePosition = -1
      var itemCount = 0

      fun bindView(
        message: UserMessage,
        recyclerView: RecyclerView,
        layoutManager: GridLayoutManager,
      ) {
        // Keeps the arrow visibility in step with the visible cards
        recyclerView.addOnScrollListener(
          object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
              recyclerView: RecyclerView,
              dx: Int,
              dy: Int,
            ) {
              itemCount = layoutManager.itemCount
              firstVisiblePosition = -1
              lastVisiblePosition = -1
              firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
              lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
              if (lastVisiblePosition != -1 && firstVisiblePosition != -1) {
                // Arrows change only when both ends have a fully visible card. The right arrow
                // hides when the last fully visible card is the final item, and the left hides
                // when the first is 0. With 6 cards and cards 2–5 fully visible, only the left
                // arrow shows.
                if (lastVisiblePosition == itemCount - 1) {
                  itemView.findViewById<ImageView>(R.id.carousel_view_right_arrow).hideView()
                } else {
                  itemView.findViewById<ImageView>(R.id.carousel_view_right_arrow).showView()
                }
                if (firstVisiblePosition != 0) {
                  itemView.findViewById<ImageView>(R.id.carousel_view_left_arrow).showView()
                } else {
                  itemView.findViewById<ImageView>(R.id.carousel_view_left_arrow).hideView()
                }
              }
              super.onScrolled(recyclerView, dx, dy)
            }
          },
        )

        // Moves to the card after the last fully visible one
        itemView.findViewById<ImageView>(R.id.carousel_view_right_arrow).setOnClickListener {
          firstVisiblePosition = -1
          lastVisiblePosition = -1
          itemCount = layoutManager.itemCount
          lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
          // Scrolls to the card after the last fully visible one. It skips when no card is fully
          // visible or when that position equals the card count; with 6 cards and 2–4 fully
          // visible it scrolls to 5.
          if (lastVisiblePosition != -1) {
            if (lastVisiblePosition != message.carouselData.carousalCardModel.size) {
              recyclerView.smoothScrollToPosition(lastVisiblePosition + 1)
            }
          }
        }

        // Moves to the card before the first fully visible one
        itemView.findViewById<ImageView>(R.id.carousel_view_left_arrow).setOnClickListener {
          firstVisiblePosition = -1
          lastVisiblePosition = -1
          itemCount = layoutManager.itemCount
          firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
          // Scrolls to the card before the first fully visible one, skipping when that is -1 (no
          // card fully visible) or 0; with card 2 first fully visible it scrolls to 1.
          if (firstVisiblePosition != -1 && firstVisiblePosition != 0) {
            recyclerView.smoothScrollToPosition(firstVisiblePosition - 1)
          }
        }
      }
    }
}
