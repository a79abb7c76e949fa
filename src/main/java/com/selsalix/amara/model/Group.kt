/*
 * Generic named group with an optional image and a list of items of type T.
 */
package com.selsalix.amara.model

class Group<T>(
    val groupName: String,
    val groupImage: String?,
    val groupItems: List<T>
)
