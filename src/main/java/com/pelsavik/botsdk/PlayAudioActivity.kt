/*
 * Plays a single audio file, whose location arrives as the "url" intent extra, with one play/pause
 * button, a seek bar and an elapsed/total time label. The MediaPlayer is built and prepared
 * synchronously on the first play press and reused afterwards. The button's tag holds the current
 * drawable id and doubles as the play/pause state. A Handler polls the player every 500 ms to move
 * the seek bar, and the seek bar listener turns each progress value into the time label and
 * detects the end of the track. The player pauses on pause, restarts on resume only if the tag
 * says playing, and is released on destroy.
 */
package com.pelsavik.botsdk

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.pelsavik.botsdk.util.hideView
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class PlayAudioActivity : AppCompatActivity() {

    /**
     * Null until the first successful play press. onDestroy releases it and sets it back to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val handler = Handler()

    /**
     * Kept as one instance so the same object can be posted repeatedly and removed in onDestroy.
     */
    private val progressRunnable = Runnable { updateProgress() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.pelsavik_play_audio_activity)
        setSupportActionBar(findViewById(R.id.audio_toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        val url = intent.getStringExtra("url")

        findViewById<TextView>(R.id.tv_audio_name).text = url?.split("/")?.getOrNull(6)
                ?: getString(R.string.audio_no_name)

        // Millisecond counts are formatted as a Date in GMT so the hours field starts at zero. For
        // example, 75000 ms becomes "00:01:15" regardless of the device time zone.
        val dateFormat = SimpleDateFormat("HH:mm:ss").apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }

        findViewById<SeekBar>(R.id.sb_audio_progress)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                            seekBar: SeekBar?,
                            progress: Int,
                            fromUser: Boolean
                    ) {
                        // Progress is in milliseconds because the max is set to the duration. Only
                        // user drags seek, since programmatic updates from updateProgress and
                        // resetControls also land here.
                        if (fromUser) {
                            mediaPlayer?.seekTo(progress)
                        }

                        // Progress exactly equal to the duration marks the end of the track. The
                        // controls reset to play and the label shows zero elapsed over the total.
                        if (mediaPlayer != null && progress == mediaPlayer?.duration) {
                            resetControls()
                            findViewById<TextView>(R.id.tv_audio_time).text = "00:00:00" +
                                    " / " + dateFormat.format(mediaPlayer?.duration?.toLong()?.let {
                                Date(
                                        it
                                )
                            })
                            return
                        }

                        // Otherwise the label shows elapsed over total, e.g. progress 30000 of
                        // 180000 gives "00:00:30 / 00:03:00".
                        if (mediaPlayer != null) {
                            val total = mediaPlayer!!.duration
                            val currentDuration = progress
                            val playedTime = dateFormat
                                    .format(currentDuration.toLong().let {
                                        Date(
                                                it
                                        )
                                    })
                            val totalTime = dateFormat
                                    .format(total.toLong().let { Date(it) })
                            findViewById<TextView>(R.id.tv_audio_time).text =
                                    "$playedTime / $totalTime"
                        }
                    }


                    override fun onStartTrackingTouch(seekBar: SeekBar?) {

                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {

                    }

                })

        findViewById<ImageButton>(R.id.btn_audio_action).setOnClickListener {

            // A missing tag counts as the play icon, so the first press always takes the play
            // branch.
            when (findViewById<ImageButton>(R.id.btn_audio_action).tag
                    ?: R.drawable.ic_play_arrow_black_24dp) {
                R.drawable.ic_play_arrow_black_24dp -> {
                    if (url!!.isNotEmpty()) {
                        try {

                            // The player is created only once. Later play presses just resume the
                            // existing one from its current position.
                            if (mediaPlayer == null) {
                                val player = MediaPlayer().apply {
                                    setOnCompletionListener { resetControls() }
                                    // If setting the source or preparing throws, the half-built
                                    // player is released before the exception reaches the catch
                                    // blocks below. mediaPlayer then stays null and the next press
                                    // tries again.
                                    try {
                                        setDataSource(url)
                                        prepare()
                                    } catch (e: Exception) {
                                        release()
                                        throw e
                                    }
                                    Log.e("Audio", "Performing prepare()")
                                }

                                // The seek bar range equals the duration in milliseconds, which is
                                // what lets onProgressChanged compare progress with duration.
                                findViewById<SeekBar>(R.id.sb_audio_progress).max = player.duration
                                mediaPlayer = player
                            }

                            // The icon and tag switch to pause only after start returns. On a
                            // caught exception the button stays in play state.
                            mediaPlayer?.start()

                            findViewById<ImageButton>(R.id.btn_audio_action)
                                    .setImageResource(R.drawable.ic_pause_black_24dp)

                            findViewById<ImageButton>(R.id.btn_audio_action).tag =
                                    R.drawable.ic_pause_black_24dp

                        } catch (e: IOException) {
                            Log.e("Audio", "prepare() IO error $e")
                            e.printStackTrace()
                            Toast.makeText(this, getString(R.string.audio_file_error), Toast.LENGTH_LONG).show()
                        } catch (e: IllegalStateException) {
                            Log.e("Audio", "prepare() Illegal State error $e")
                            Toast.makeText(this, getString(R.string.audio_file_error), Toast.LENGTH_LONG).show()
                        }
                    } else
                        Toast.makeText(this,
                                getString(R.string.audio_file_error),
                                Toast.LENGTH_LONG).show()
                }
                // Pausing keeps the position, so the next play press resumes rather than restarts.
                R.drawable.ic_pause_black_24dp -> {
                    mediaPlayer?.pause()
                    findViewById<ImageButton>(R.id.btn_audio_action)
                            .setImageResource(R.drawable.ic_play_arrow_black_24dp)

                    findViewById<ImageButton>(R.id.btn_audio_action).tag =
                            R.drawable.ic_play_arrow_black_24dp
                }
            }
        }

        mediaPlayer?.setOnPreparedListener { mp ->
            if (mp != null && mp == mediaPlayer) {
                Log.e("Audio", "Prepared")
                mp.start()
                findViewById<View>(R.id.pb_audio_progress).hideView()
            }
        }

        // Starts the 500 ms polling loop. Progress stays at 0 until a player exists.
        updateProgress()

        mediaPlayer?.setOnCompletionListener {
            resetControls()
        }
    }

    /**
     * Returns the button to play state and moves the seek bar to 0 without seeking the player.
     * Setting progress fires onProgressChanged, which redraws the label as "00:00:00 / total".
     */
    private fun resetControls() {
        findViewById<ImageButton>(R.id.btn_audio_action)
                .setImageResource(R.drawable.ic_play_arrow_black_24dp)
        findViewById<ImageButton>(R.id.btn_audio_action).tag =
                R.drawable.ic_play_arrow_black_24dp
        findViewById<SeekBar>(R.id.sb_audio_progress).progress = 0
    }

    // Mirrors the playback position on the seek bar and polls again every 500 ms.
    private fun updateProgress() {
        // A null player reports position 0. Each write fires onProgressChanged with fromUser
        // false, which updates the label but does not seek.
        findViewById<SeekBar>(R.id.sb_audio_progress).progress = mediaPlayer?.currentPosition ?: 0
        handler.postDelayed(progressRunnable, 500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping and releasing free the player. Clearing the field turns later safe calls into
        // no-ops.
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        // Removing the callbacks stops the runnable from touching views of the destroyed activity.
        handler.removeCallbacks(progressRunnable)
        finish()
    }

    override fun onPause() {
        super.onPause()
        mediaPlayer?.pause()
    }

    override fun onResume() {
        super.onResume()
        // The tag still says pause only if audio was playing before onPause, so playback restarts
        // only in that case. updateProgress then posts the poll again.
        if (findViewById<ImageButton>(R.id.btn_audio_action).tag == R.drawable.ic_pause_black_24dp) {
            mediaPlayer?.start()
        }
        updateProgress()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed()
        return true
    }
}
