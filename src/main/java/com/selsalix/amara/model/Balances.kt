/*
 * Gson model of an account snapshot: balances, plan status, timestamps, speed and price limits,
 * disclaimers, and the main and additional data packs. SerializedName binds each field to its JSON
 * key, including hyphenated keys that cannot be Kotlin names. Only autoRenew is mutable. Nullable
 * types mark the emergency credit price, the disclaimers and currentPlan as values that callers
 * must null-check.
 */
package com.selsalix.amara.model

import com.google.gson.annotations.SerializedName

class Balances constructor(
    @SerializedName("autorenew") var autoRenew: Boolean,
    @SerializedName("showEmergency") val showEmergency: Boolean,
    @SerializedName("emergencyCreditPrice") val emergencyCreditPrice: Double?,
    @SerializedName("current_balance") val currentBalance: Double,
    @SerializedName("wallet_balance") val walletBalance: Double,
    @SerializedName("refreshed_at") val refreshedAt: Long,
    @SerializedName("status") val status: Status,
    @SerializedName("status_start_date") val statusStartDate: Long,
    @SerializedName("speed_limit") val speedLimit: Float,
    @SerializedName("payAsYouGo_price") val payAsYouGoPrice: Float,
    @SerializedName("account-expire-date") val accountExpireDate: Long,
    @SerializedName("first-level-disclaimer") val firstLevelDisclaimer: String?,
    @SerializedName("second-level-disclaimer") val secondLevelDisclaimer: String?,
    @SerializedName("new-notifications") val newNotifications: Int,
    @SerializedName("isRenewablePlan") val isRenewablePlan: Boolean,
    @SerializedName("isSubapp") val isSubapp: Boolean,
    @SerializedName("main_data_pack") val currentPlan: MainDataPack?,
    @SerializedName("data_packs") val additionalPlans: List<DataPack>
) {

    /**
     * Gson matches status strings to these constants by their exact names, so renaming a constant
     * changes which JSON value it accepts.
     */
    enum class Status {
        active,
        payAsYouGo,
        limitedSpeed,
        unlimitedPlan,
        unlimitedAddon,
        suspended,
        zeroGB
    }
}
