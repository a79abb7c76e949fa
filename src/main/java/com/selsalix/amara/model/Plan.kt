/*
 * Summarizes a plan item: its price, duration, optional data limit, icon and cover image.
 */
package com.selsalix.amara.model

class Plan (val id: Long,
            val title: String,
            val price: Double,
            val duration: Long,
            val dataLimit: Double?,
            val icon: String?,
            val isPlan: Boolean,
            val coverImage: String)
