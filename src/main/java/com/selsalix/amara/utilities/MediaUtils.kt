/*
 * Wraps blocking or callback-based media loading in RxJava types and builds app notifications from
 * push payloads. Frame extraction and Picasso loads emit one bitmap and then complete, or else
 * fail. The notification builders choose a payload key, which decides whether a message counts as
 * a notification or a promotion, then parse its JSON with the app's Gson into a Notification. The
 * extension forms only forward to the plain functions.
 */
package com.selsalix.amara.utilities

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.util.Log
import android.widget.ImageView

import com.selsalix.amara.api.Api
import com.selsalix.amara.model.Notification
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target

import io.reactivex.Completable
import io.reactivex.Observable

fun retrieveVideoFrameFromVideo(videoPath: String?): Observable<Bitmap> {
    // Runs synchronously on whichever thread subscribes, and the retriever is released in finally
    // whatever the outcome.
    return Observable.create<Bitmap> { emitter ->
        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(videoPath, HashMap())

            // Fall back to the frame at 3000 microseconds if no default frame is available
            val videoFrame = mediaMetadataRetriever.frameAtTime
                    ?: mediaMetadataRetriever.getFrameAtTime(3000)
                    ?: throw Throwable("videoFrame is a NULL pointer for url: $videoPath")

            emitter.onNext(videoFrame)
            emitter.onComplete()

        } catch (e: Exception) {
            e.printStackTrace()
            emitter.onError(e)
        } finally {
            mediaMetadataRetriever.release()
        }
    }

}

/**
 * Without a different JVM name this extension would compile to the same static signature as the
 * function above.
 */
@JvmName("retrieveVideoFrameFromVideoOf")
fun String?.retrieveVideoFrameFromVideo(): Observable<Bitmap> = retrieveVideoFrameFromVideo(this)

fun RequestCreator.rxFetch(): Observable<Bitmap> {
    return Observable.create<Bitmap> { emitter ->
        val target = object : Target {
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        emitter.onError(Throwable("failed to load bitmap"))
                    }

                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        if (bitmap != null) {
                            emitter.onNext(bitmap)
                            emitter.onComplete()
                        } else {
                            emitter.onError(Throwable("Loaded null bitmap"))
                        }
                    }

                }
        // The loader holds its target weakly, so the emitter keeps it reachable until disposal
        emitter.setCancellable { Picasso.get().cancelRequest(target) }
        // The load starts only after setCancellable, so a disposal during loading still cancels
        // the request.
        this@rxFetch.into(target)
    }

}

/**
 * Completes once the image is set on the view; any failure becomes an error with a fixed message.
 */
fun  RequestCreator.rxFetch(imageView: ImageView): Completable {
    return Completable.create { emitter ->
        this@rxFetch
                .into(imageView, object : com.squareup.picasso.Callback {
                    override fun onSuccess() {
                        emitter.onComplete()
                    }

                    override fun onError(e: Exception?) {
                        emitter.onError(Throwable("failed to load bitmap"))
                    }

                })
    }

}

fun tryBuildAppNotification(bundle : Bundle) : Pair<Notification.Source, Notification?>{
    // actemplateparams takes precedence and marks a NOTIFICATION; otherwise selfcareparams is used
    // as a PROMOTION, and if that is also absent the Notification is null.
    return if (bundle.getString("actemplateparams") != null)
        Notification.Source.NOTIFICATION to tryBuildAppNotification(bundle.getString("actemplateparams"))
    else {
        Notification.Source.PROMOTION to tryBuildAppNotification(bundle.getString("selfcareparams"))
    }
}

/**
 * Renamed for the same reason: the Bundle extension would clash with the Bundle function above.
 */
@JvmName("tryBuildAppNotificationOf")
fun Bundle.tryBuildAppNotification(): Pair<Notification.Source, Notification?> = tryBuildAppNotification(this)

fun tryBuildAppNotification(remoteMessage: String?) : Notification? {
    // A null payload gives null; malformed JSON is not caught here and reaches the caller.
    return if (remoteMessage != null) {
        Api.gSon
                .fromJson(remoteMessage, Notification.RemoteMessage::class.java)
                .toNotification()
    } else null
}

fun tryBuildAppNotification(data: Map<String, String>): Pair<Notification.Source, Notification?> {
        // Same key precedence as the Bundle variant, applied to a push message's data map.
        return  if (data["actemplateparams"] != null)
            Notification.Source.NOTIFICATION to  tryBuildAppNotification(data["actemplateparams"])
        else {
            Log.d("Testing", data["selfcareparams"].toString())
            Notification.Source.PROMOTION to tryBuildAppNotification(data["selfcareparams"])
        }
}

@JvmName("tryBuildAppNotificationOf")
fun Map<String, String>.tryBuildAppNotification(): Pair<Notification.Source, Notification?> = tryBuildAppNotification(this)
