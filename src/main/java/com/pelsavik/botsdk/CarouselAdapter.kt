/*
 * Binds a list of carousel cards to RecyclerView items, filling title, subtitle, image, gradient
 * background and a column of generated button views for each card. Card data and the optional
 * style settings come from one CarouselData given at construction, and fonts come from the shared
 * ChatBotConfig. Taps on a card's title, image or subtitle go through handleCardClick, which opens
 * the card's default link or falls back to its single button. Button taps go through
 * handleButtonClick, which dials, opens a browser or hands the button to the
 * CarouselActionListener, depending on its type.
 */
package com.pelsavik.botsdk

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelsavik.botsdk.models.CarousalCardModel
import com.pelsavik.botsdk.models.CarousalStyleConfigModel
import com.pelsavik.botsdk.models.CarouselButton
import com.pelsavik.botsdk.models.CarouselData
import com.pelsavik.botsdk.ui.ChatBotConfig
import com.pelsavik.botsdk.util.FontUtils
import com.pelsavik.botsdk.util.hideView
import com.pelsavik.botsdk.util.inflate
import com.pelsavik.botsdk.util.loadImage
import com.pelsavik.botsdk.util.showView
import com.pelsavik.botsdk.util.toColor
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.pelsavik_carousel_items.*
import kotlinx.android.synthetic.main.pelsavik_carousel_items.view.*

internal class CarouselAdapter(
    private val context: Context?,
    carouselDataModel: CarouselData,
    private var listener: CarouselActionListener?
) : RecyclerView.Adapter<CarouselAdapter.ItemViewHolder>() {

    // A null card list gives an empty carousel, since getItemCount then reports 0.
    private var cards: List<CarousalCardModel>? = carouselDataModel.carousalCardModel
    // Holds the style settings shared by every card; when it is null, bind uses start alignment
    // and shows all borders.
    private val styleConfig: CarousalStyleConfigModel? = carouselDataModel.carousalStyleConfigModel
    private val config: ChatBotConfig = ChatBotConfig.getInstance()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val listItemReview = parent.inflate(R.layout.pelsavik_carousel_items, false)
        return ItemViewHolder(listItemReview)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(cards?.get(position))
    }

    override fun getItemCount(): Int {
        return cards?.size ?: 0
    }

    internal inner class ItemViewHolder(override val containerView: View) :
        RecyclerView.ViewHolder(containerView), LayoutContainer {
        /**
         * Captured when the holder is created, before any bind, so a recycled holder can get back
         * the layout's own background after showing a gradient card.
         */
        private val defaultBackground = containerView.background
        fun bind(item: CarousalCardModel?) {
            val image: String? = item?.imageUrl
            carousel_item_title.text = item?.title
            // The title font is applied only while the title view is visible.
            if (itemView.carousel_item_title.visibility == View.VISIBLE)
                itemView.carousel_item_title.typeface =
                    FontUtils.getTypeface(context,
                        config.themeFont, config.fontWeight)
            // The subtitle is shown further down in this method whenever the card has one.
            if (!TextUtils.isEmpty(item?.subtitle))
                carousel_item_subtitle.typeface =
                    FontUtils.getTypeface(context,
                        config.themeFont, config.fontWeight)
            itemView.carousel_item_title.setOnClickListener(View.OnClickListener {
                handleCardClick(item)
            })
            // The gradient is applied only when both colours are present. Otherwise the layout's
            // original background is restored.
            if (!TextUtils.isEmpty(item?.gradientTopColor) && !TextUtils.isEmpty(item?.gradientBottomColor)) {
                val topColor = item?.gradientTopColor
                val bottomColor = item?.gradientBottomColor
                // The first colour is drawn at the top and the second at the bottom.
                val gradientColor = intArrayOf(topColor?.toColor()!!, bottomColor?.toColor()!!)
                val gradient = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    gradientColor
                )
                // View.setBackground exists only from API 16, so older devices keep whatever
                // background the view already has.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    itemView.background = gradient
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                itemView.background = defaultBackground
            }
            carousel_item_image.setOnClickListener(View.OnClickListener {
                handleCardClick(item)
            })
            if (!TextUtils.isEmpty(item?.subtitle)) {
                carousel_item_subtitle.showView()
                border_subtitle.showView()
                carousel_item_subtitle.setOnClickListener(View.OnClickListener {
                    handleCardClick(
                        item
                    )
                })
                carousel_item_subtitle.text = item?.subtitle
            } else {
                carousel_item_subtitle.hideView()
                border_subtitle.hideView()
            }
            // Holders are reused, so buttons from the previously bound card must be cleared before
            // this card's buttons are added.
            carousel_item_button_layout.removeAllViews()
            if (item?.buttons != null) {
                if (item.buttons?.size!! > 0) {
                    for (i in 0 until item.buttons.size) {
                        val button = item.buttons[i]
                        val buttonLayout = TextView(context)
                        val layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            FontUtils.convertDpToPx(context, 40)
                        )
                        buttonLayout.layoutParams = layoutParams
                        buttonLayout.text = button.title
                        buttonLayout.textSize = 12f
                        // Text colour, font and textAlignment are set only from API 17, where
                        // textAlignment exists. Centring by gravity below applies on every level.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            buttonLayout.setTextColor(
                                ContextCompat.getColor(
                                    context!!,
                                    R.color.colorDefault
                                )
                            )
                            if (!TextUtils.isEmpty(config.themeFont)) {
                                buttonLayout.typeface =
                                    FontUtils.getTypeface(context, config.themeFont,
                                        config.fontWeight)
                            }
                            buttonLayout.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        }
                        buttonLayout.gravity = Gravity.CENTER
                        buttonLayout.setOnClickListener {
                            handleButtonClick(
                                button
                            )
                        }
                        carousel_item_button_layout.addView(buttonLayout)
                    }
                }
            }
            // Any alignment other than "center" or "left" leaves the text gravity as it was.
            if (styleConfig != null) {
                if (!TextUtils.isEmpty(styleConfig.alignment)) {
                    if (styleConfig.alignment == "center") {
                        carousel_item_title.gravity = Gravity.CENTER
                        carousel_item_subtitle.gravity = Gravity.CENTER
                    } else if (styleConfig.alignment == "left") {
                        carousel_item_title.gravity = Gravity.START
                        carousel_item_subtitle.gravity = Gravity.START
                    }
                }
                // With a width of 0 neither the card width nor the borders are touched here, so
                // the border visibility set earlier stays.
                if (styleConfig.width !=0){
                    if (!TextUtils.isEmpty(styleConfig.type)) {
                        if (styleConfig.type == "seamless") {
                            // The style width is given in dp, so a width of 200 makes each card
                            // 200dp wide.
                            val layoutParams = itemView.layoutParams
                            layoutParams.width = FontUtils.convertDpToPx(styleConfig.width)
                            itemView.layoutParams = layoutParams
                            applyImageLayout(
                                carousel_item_image,
                                border_title,
                                border_subtitle,
                                border_image
                            )
                        } else {
                            // This also shows the subtitle border hidden above for a card without
                            // a subtitle.
                            border_title.showView();
                            border_subtitle.showView();
                            border_image.showView();
                        } }
                }
            } else {
                carousel_item_title.gravity = Gravity.START
                carousel_item_subtitle.gravity = Gravity.START
                border_title.showView()
                border_subtitle.showView()
                border_image.showView()
            }
            // A card without an image URL loads nothing into the image view.
            if (image != null) {
                carousel_item_image.loadImage(image)
            }

        }
    }

    // Requires styleConfig and its width to be non-null; it is called only from the "seamless"
    // branch of bind, where styleConfig has already been checked.
    private fun applyImageLayout(
        imageView: ImageView,
        titleBorder: View,
        subTitleBorder: View,
        footer: View
    ) {
        titleBorder.visibility = View.GONE
        subTitleBorder.visibility = View.GONE
        footer.visibility = View.GONE

        // The image gets 80% of the card width, so a style width of 200 gives a 160dp wide image
        // with its natural height.
        val layoutParams = LinearLayout.LayoutParams(
            FontUtils.convertDpToPx((styleConfig?.width!! * 0.8).toInt()),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        imageView.layoutParams = layoutParams
        // Reading the params back before setting gravity keeps the new width and height while
        // centring the image.
        val linearLayoutParams = imageView.layoutParams as LinearLayout.LayoutParams
        linearLayoutParams.gravity = Gravity.CENTER
        imageView.layoutParams = linearLayoutParams
    }

    // A default action takes precedence over buttons. A card with no default action and zero or
    // several buttons does nothing when tapped.
    private fun handleCardClick(item: CarousalCardModel?) {
        if (!TextUtils.isEmpty(item?.defaultAction)) {
            var url: String? = item?.defaultAction
            // guessUrl adds a scheme when the stored action has none, so a bare host still parses
            // into a viewable Uri.
            url = URLUtil.guessUrl(url)
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // When the adapter was given no context, the tap is dropped without an error.
            context?.startActivity(intent)
        } else if (item?.buttons?.size == 1) {
            handleButtonClick(item.buttons[0])
        }
    }

    private fun handleButtonClick(button: CarouselButton) {
        // Button types other than the three below are ignored.
        when (button.type) {
            "phone_number" -> {
                Log.d(TAG, "Phone number : " + button.url)
                // The dial Uri is built from the payload as is, not from the url that is logged
                // above.
                if (TextUtils.isEmpty(button.payload)) return
                val dialIntent = Intent(Intent.ACTION_DIAL)
                dialIntent.data = Uri.parse(button.payload)
                context?.startActivity(dialIntent)
            }
            "web_url" -> {
                Log.d(TAG, "WEB URL : " + button.url)
                if (TextUtils.isEmpty(button.url)) return

                val url: String = button.url
                // A URL carrying this marker closes the chat instead of opening a page
                if(url.contains("sdk.pelsavik.close")){
                    // The listener must be set for this button, since it is dereferenced with !!.
                    listener!!.onCarouselButtonClick(button)
                } else {
                    val target = if (!url.startsWith("http://") && !url.startsWith("https://")) "http://$url" else url
                    val intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(target))
                    context?.startActivity(intent)
                }
            }
            "postback" -> {
                Log.d(TAG, "POSTBACK : " + button.payload)
                // The title, type and payload are passed on to the listener rather than handled
                // here.
                listener!!.onOptionSelected(button.title, button.type, button.payload)
            }
        }
    }

    companion object {
        /**
         * Log tag used for the debug lines written by handleButtonClick.
         */
        private val TAG = "c"
    }
}
