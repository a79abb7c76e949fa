/*
 * Offer card data: id, title, subtitle, image and the Plan it carries.
 */
package com.selsalix.amara.model

class BasicOffer constructor(
    val id: Int,
    val title: String,
    val subtitle: String,
    val image: String,
    val plan: Plan
)
