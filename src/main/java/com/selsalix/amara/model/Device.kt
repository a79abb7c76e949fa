/*
 * Device listing entry holding id, title, price and icon.
 */
package com.selsalix.amara.model

class Device constructor(val id: Long, val title: String, val price: Double, val icon: String)
