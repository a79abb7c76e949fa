/*
 * Describes a purchasable package: its id, titles, price, duration, optional data limit and icon,
 * description and image.
 */
package com.selsalix.amara.model

class PackageItemInfo(val id: Long,
                      val title: String,
                      val subTitle: String,
                      val price: Double,
                      val duration: Long,
                      val dataLimit: Long?,
                      val description: String,
                      val icon: String?,
                      val image: String)
