/*
 * Shows one image full size, loaded with Picasso, with a caption under it. getInstance stores the
 * image URI, caption and source name in the arguments. onCreate uses the source to pick the
 * toolbar title, and onViewCreated loads the image. A progress view stays visible until Picasso
 * reports success or failure.
 */
package com.selsalix.amara.ui.fragment

import android.os.Bundle
import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.model.Notification
import com.selsalix.amara.utilities.gone
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_photo.*

class PhotoFragment : BaseFragment() {

    companion object {

        private const val URI_KEY = "image_uri"
        private const val TEXT_KEY = "image_text"
        private const val SOURCE_KEY = "source"

        /**
         * Text and source may be null; source must be a Notification.Source name, because onCreate
         * passes it to valueOf.
         */
        fun getInstance(imageUri: String, text: String?, source: String?) = PhotoFragment().apply {
            val bundle = Bundle().apply {
                putString(URI_KEY, imageUri)
                putString(TEXT_KEY, text)
                putString(SOURCE_KEY, source)
            }
            arguments = bundle
        }
    }

    override val layoutId: Int
        get() = R.layout.fragment_photo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing source gives null and so the promotion title; a name that is not a Source
        // constant makes valueOf throw.
        val source = arguments!!.getString(SOURCE_KEY)?.let(Notification.Source::valueOf)
        val title = if (source == Notification.Source.NOTIFICATION) R.string.more_notifications
        else R.string.more_promotion
        setToolbarItems(R.drawable.ic_up_arrow, title, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imageUri = arguments!!.getString(URI_KEY)
        // getString with a default returns the empty string both when the key is absent and when
        // getInstance stored a null text.
        val imageText = arguments!!.getString(TEXT_KEY, "")

        photoText.text = imageText
        // gone(false) shows the spinner; both callbacks hide it, so a failed load doesn't leave it
        // spinning.
        fullPhotoProgress.gone(false)

        Picasso.get()
                .load(imageUri)
                .into(fullPhoto, object : Callback {

                    override fun onSuccess() {
                        fullPhotoProgress.gone(true)
                    }

                    override fun onError(e: Exception?) {
                        fullPhotoProgress.gone(true)
                    }
                })
    }
}
