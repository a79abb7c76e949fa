package com.selsalix.amara.model

/**
 * time is in seconds. amount is in GB for data and in money for balance.
 */
class Purchase(val time: Long, val title: String, val type: PurchaseType, val amount: Double) {

    /**
     * Gson matches these by exact constant name.
     */
    enum class PurchaseType { data, balance }
}
