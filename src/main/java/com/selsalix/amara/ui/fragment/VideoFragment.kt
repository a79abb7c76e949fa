/*
 * Plays a video from a URI held in the fragment arguments, with caption text under it and a
 * toolbar title picked by where the video came from. getInstance packs the URI, text and source
 * name into arguments. onCreate reads the source to set the toolbar, and onViewCreated wires a
 * MediaController to the VideoView and loads the URI. The video starts by itself once prepared,
 * and taps toggle pause and resume through the shared stopPosition field. onStop ends playback.
 */
package com.selsalix.amara.ui.fragment

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.MediaController
import android.widget.VideoView
import com.selsalix.amara.R
import com.selsalix.amara.model.Notification
import com.selsalix.amara.view.FontAwareTextView
import kotlinx.android.synthetic.main.fragment_video.*

class VideoFragment : BaseFragment() {
    override val layoutId: Int
        get() {
            return R.layout.fragment_video
        }
    // Playback position in milliseconds saved when a tap pauses, read back by seekTo when the next
    // tap resumes.
    private var stopPosition = 0
    companion object {

        private const val URI_KEY = "video_uri"
        private const val TEXT_KEY = "video_text"
        private const val SOURCE_KEY = "source"
        /**
         * Source is stored as its name, so it must be a Notification.Source constant name or
         * onCreate's valueOf throws; a null source is allowed.
         */
        fun getInstance(videoUri: String, text: String?, source: String?): VideoFragment {
            val fragment = VideoFragment()

            val bundle = Bundle()
            bundle.putString(URI_KEY, videoUri)
            bundle.putString(TEXT_KEY, text)
            bundle.putString(SOURCE_KEY, source)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing or null source stays null here and falls through to the promotion title below.
        val source: Notification.Source? = arguments!!.getString(SOURCE_KEY)?.let {
            Notification.Source.valueOf(it)
        }
        // Only NOTIFICATION switches the title; null or any other source keeps the promotion
        // string.
        var text = R.string.more_promotion
        if (source == Notification.Source.NOTIFICATION)
            text = R.string.more_notifications
        setToolbarItems(R.drawable.ic_up_arrow, text, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val videoUri = arguments!!.getString(URI_KEY)
        // Bundle.getString with a default also returns "" when the stored text was null, so a null
        // caption shows as empty.
        val text = arguments!!.getString(TEXT_KEY, "")
        val mediaController = MediaController(activity!!)
        mediaController.setAnchorView(videoView)
        mediaController.setMediaPlayer(videoView)

        // Only spaces are escaped, e.g. "my clip.mp4" becomes "my%20clip.mp4"; a missing URI
        // argument throws here through the !! operator.
        val video = Uri.parse(videoUri!!.replace(" ", "%20"))
        videoText.text = text
        videoView.setMediaController(mediaController)
        videoView.setVideoURI(video)
        videoView.requestFocus()
        // Starting inside the prepared callback makes playback begin automatically once the media
        // is ready.
        videoView.setOnPreparedListener {

            videoView.start()

        }
        videoView.setOnClickListener {

            // A tap while playing records the position before pausing, and a tap while paused
            // resumes and jumps back to that position.
            if (videoView.isPlaying) {
                stopPosition = videoView.currentPosition //stopPosition is an int
                videoView.pause()
            } else {
                videoView.resume()
                videoView.seekTo(stopPosition)

            }

        }
    }

    override fun onStop() {
        // Stops playback and releases the player before the base class handles the stop.
        videoView.stopPlayback()
        super.onStop()
    }

    fun <T : View> T.afterMeasured(f: T.() -> Unit) {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (measuredWidth > 0 && measuredHeight > 0) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    f()
                }
            }
        })
    }
}
