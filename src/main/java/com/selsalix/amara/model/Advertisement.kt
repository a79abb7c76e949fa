/*
 * Advertisement data with id, image and texts, plus a url that may be null.
 */
package com.selsalix.amara.model

class Advertisement constructor(
    val id: Long,
    val image: String,
    val title: String,
    val subtitle: String,
    val url: String?
)
