/*
 * Builds request signatures and formatted values for a payment service. generateSign serialises
 * any object with Gson, null fields included, and flattens its top-level keys into a key=value
 * query string. It then computes an HMAC-SHA1 over that string with the configured secret and
 * returns the digest as lowercase hex. The other two helpers make a timestamped trade-number
 * suffix and a zero-padded amount string.
 */
package com.selsalix.amara.utilities

import android.annotation.SuppressLint

import com.google.gson.GsonBuilder
import com.selsalix.amara.Config

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object GetPayServiceUtils {
    fun generateSign(jsonObject: Any): String {
        val jsonObjectString = getJsonFromObject(jsonObject)
        val queryStr = getQueryStr(jsonObjectString)
        val byteArray = getByteArray(queryStr)
        return bytesToHex(byteArray)
    }
    
    private fun getJsonFromObject(obj: Any): String {
        val jsonObject = GsonBuilder().serializeNulls().create().toJson(obj)
        return jsonObject
    }

    private fun getQueryStr(unParsedString: String): String {
        val queryStr = StringBuilder()
        val jsonObject = JSONObject(unParsedString)
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next().toString()
            // Keys whose value is an empty string are left out of the signed string, and the
            // iterator's key order decides the signature.
            if (jsonObject[key] != "") {
                queryStr.append(key)
                queryStr.append("=")
                queryStr.append(jsonObject[key])
                if (keys.hasNext()) {
                    queryStr.append("&")
                }
            }
        }
        return queryStr.toString()
    }

    private fun getByteArray(queryString: String): ByteArray {
        // A SHA-1 HMAC is 20 bytes, so generateSign returns 40 hex characters.
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(Config.getpayOtcSecretKey.toByteArray(), mac.algorithm))
        return mac.doFinal(queryString.toByteArray())
    }


    private fun bytesToHex(hashInBytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in hashInBytes) {
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }

    @SuppressLint("SimpleDateFormat", "WeekBasedYear")
    fun generateTradeNoExtension(): String {
        /*
        * merTradeNo extension: the word ANDROID followed by a timestamp
        * in the format ANDROID+(ssyymmMMhhdd)
        * */
        val mydate = Date()
        // Every field in this pattern is two zero-padded digits, so the part after ANDROID is
        // always 12 digits.
        val timeStampFormat = SimpleDateFormat("ssyymmMMhhdd", Locale.ENGLISH)
        val extension = timeStampFormat.format(mydate)
        return "ANDROID$extension"

    }
    /**
     * Appends two zeros, then left-pads with zeros to 12 characters: "150" becomes "15000" and
     * then "000000015000"; input that already gives 12 or more characters is returned unpadded.
     */
    fun convertAmountFormat(amount : String) : String {

        var AmountString = "$amount"+"00"


        if(AmountString.length < 12) {

            var dummyString = ""
            AmountString =  "$amount"+"00"

            for (digits in 0 .. (12 - AmountString.length) - 1) {

                dummyString = "0"+dummyString
            }

            dummyString = dummyString + AmountString

            AmountString = dummyString




        }


        return AmountString
    }

}
