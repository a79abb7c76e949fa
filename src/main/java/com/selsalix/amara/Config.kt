/*
 * Collects the service endpoints, merchant codes, keys and location request the app uses. Each
 * string is resolved once, when the object is first accessed. A system property set after that has
 * no effect, and only assigning the var changes the value.
 */
package com.selsalix.amara

import android.content.Context
import android.net.Uri

import com.google.android.gms.location.LocationRequest

/**
 * Endpoints and keys of the services the app talks to. Each is a setting: a JVM system property
 * "amara.<name>" overrides its default, and code may assign it. Every default points at this machine.
 */
object Config {
    private const val LOCAL = "http://127.0.0.1:8080/"

    /**
     * A property set to an empty string is non-null, so it replaces the default instead of falling
     * back to it.
     */
    private fun setting(name: String, default: String): String = System.getProperty("amara.$name") ?: default

    var defaultApiEndpoint = setting("defaultApiEndpoint", LOCAL)
    var getpayApiEndpoint = setting("getpayApiEndpoint", LOCAL)
    var rewardApiEndpoint = setting("rewardApiEndpoint", "http://127.0.0.1:8081/")
    var subappEndpoint = setting("subappEndpoint", LOCAL + "subapp")
    var okDollarEndPoint = setting("okDollarEndPoint", LOCAL + "okdollar/payment")
    var ongoEndpoint = setting("ongoEndpoint", LOCAL + "ongo/topup")

    var getpayMerchantCode = setting("getpayMerchantCode", "M0001")
    var otcMerchantCode = setting("otcMerchantCode", "OTC0001")
    var getpayOtcSecretKey = setting("getpayOtcSecretKey", "stub-otc-secret")
    var okDollarApiKey = setting("okDollarApiKey", "local-okdollar-api-key")
    var okDollarDestinationNumber = setting("okDollarDestinationNumber", "00959000000000")
    var okDollarEncryptionKey = setting("okDollarEncryptionKey", "0123456789abcdef")
    var okDollarIVectorKey = setting("okDollarIVectorKey", "fedcba9876543210")
    var secretKey = setting("secretKey", "local-2c2p-secret")
    var analyticsTrackingId = setting("analyticsTrackingId", "UA-LOCAL-1")

    /**
     * This is a getter, so each read builds a fresh high-accuracy request asking for updates every
     * 10,000 ms.
     */
    val locationRequest: LocationRequest
        get() = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(10_000)

    /**
     * The builder percent-encodes amount, so an amount of "1 000" is appended to the current
     * ongoEndpoint as amount=1%20000.
     */
    fun getOngoUrl(amount: String): String = Uri.parse(ongoEndpoint).buildUpon()
        .appendQueryParameter("amount", amount).build().toString()

    /**
     * With no stored msisdn, the header is still sent, with an empty value rather than left out.
     */
    fun getOngoHeaders(context: Context): Map<String, String> =
        mapOf("msisdn" to (Preferences.getMsisdn(context) ?: ""))
}
