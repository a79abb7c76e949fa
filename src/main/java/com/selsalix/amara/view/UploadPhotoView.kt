/*
 * Shows a card where the user can attach one photo from the camera or the gallery, and remove it
 * again. Taps are passed to an OnUploadListener together with the size limit and a callback. The
 * Uri that comes back goes through setPhoto, which keeps the image and the remove button in step.
 */
package com.selsalix.amara.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.cardview.widget.CardView

import com.selsalix.amara.R
import com.selsalix.amara.utilities.gone
import com.squareup.picasso.Picasso

class UploadPhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    CardView(context, attrs, defStyle) {

    /**
     * Read once from the styled attributes and passed unchanged to every camera and gallery
     * request. It is 540 when the attribute is not set.
     */
    private val imageMaxSize: Int
    /**
     * setPhoto keeps this in step with the displayed image. Assigning it directly does not change
     * what is shown.
     */
    var uri: Uri? = null
    /**
     * Stays null until setUploadListener is called. Until then camera and gallery taps do nothing,
     * and remove only clears the view.
     */
    private var uploadListener: OnUploadListener? = null

    interface OnUploadListener {
        /**
         * Implementations return the chosen Uri, or null, through callback, and the view then
         * shows it with setPhoto.
         */
        fun openCamera(imageMaxSize: Int, callback: (Uri?) -> Unit)
        fun openGallery(imageMaxSize: Int, callback: (Uri?) -> Unit)
        fun onPhotoRemoved()
    }

    init {
        View.inflate(context, R.layout.upload_photo_view, this)

        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.UploadPhotoView,
            0, 0
        ).apply {
            // Styleable index 1 holds the label text, index 0 the maximum image size
            val labelText = getString(1)
            imageMaxSize = getInt(0, 540)
            findViewById<FontAwareTextView>(R.id.uploadPhotoLabel).text = labelText
            findViewById<LinearLayout>(R.id.uploadPhotoTake).setOnClickListener {
                uploadListener?.openCamera(imageMaxSize) {
                    setPhoto(it)
                }
            }
            findViewById<LinearLayout>(R.id.uploadPhotoGallery).setOnClickListener {
                uploadListener?.openGallery(imageMaxSize) {
                    setPhoto(it)
                }
            }
            // Clears first, so the listener already sees uri as null when onPhotoRemoved runs.
            findViewById<ImageView>(R.id.uploadPhotoRemove).setOnClickListener {
                setPhoto(null)
                uploadListener?.onPhotoRemoved()
            }
        }
    }

    /**
     * Null hides the remove button and blanks the image. A non-null Uri shows the button and loads
     * the image asynchronously with Picasso.
     */
    fun setPhoto(uri: Uri?) {
        this.uri = uri

        if (uri == null) {
            findViewById<ImageView>(R.id.uploadPhotoRemove).gone(true)
            findViewById<ImageView>(R.id.uploadPhotoImage).setImageDrawable(null)

        } else {
            findViewById<ImageView>(R.id.uploadPhotoRemove).gone(false)
            Picasso.get().load(uri).into(findViewById<ImageView>(R.id.uploadPhotoImage))
        }
    }

    fun setTexts(labelText: String, takePhotoText: String, galleryText: String) {
        findViewById<FontAwareTextView>(R.id.uploadPhotoGalleryText).text = galleryText
        findViewById<FontAwareTextView>(R.id.uploadPhotoTakeText).text = takePhotoText
        findViewById<FontAwareTextView>(R.id.uploadPhotoLabel).text = labelText
    }

    fun setUploadListener(uploadListener: OnUploadListener) {
        this.uploadListener = uploadListener
    }
}
