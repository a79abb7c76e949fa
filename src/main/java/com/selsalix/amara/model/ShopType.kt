package com.selsalix.amara.model

/**
 * Gson matches these by exact constant name.
 */
enum class ShopType { EXP_CENTER, AUTHORIZED }
