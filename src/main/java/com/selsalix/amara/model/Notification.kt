/*
 * Models an app notification and converts incoming push payloads into it. RemoteMessage reads its
 * media fields from the x-media-type and x-media-url keys.
 */
package com.selsalix.amara.model

import com.google.gson.annotations.SerializedName

class Notification(val time: Long, var isNew: Boolean = false, val text: String, val uri: String?,
                   val mediaType: Type?,
                   val mediaUrl: String?) {

    enum class Type { image, video, link }

    class RemoteMessage (private val msg: String?,
                         @SerializedName("x-media-type") val type: Type,
                         @SerializedName("x-media-url") val mediaUrl: String?,
                         val time: Long = System.currentTimeMillis()) {

        /**
         * Returns null when the payload has no message. Otherwise it builds a Notification with
         * isNew left false and uri set to null.
         */
        fun toNotification() : Notification? = if (msg != null) Notification(time, text = msg, uri = null, mediaType = type, mediaUrl = mediaUrl) else null

    }

    enum class Source { NOTIFICATION, PROMOTION }


}
