/*
 * Keeps user settings in the app's default SharedPreferences through paired setters and getters
 * that each open the store from the caller's context. Writes use apply(), so values are visible in
 * memory at once and reach disk later. The stored login response and login request body go through
 * separate lazily created wrappers. Two subjects let components publish login state changes.
 */
package com.selsalix.amara

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.selsalix.amara.model.Login
import com.selsalix.amara.model.LoginResponse
import com.selsalix.amara.utilities.LoginBodySharedPreference
import com.selsalix.amara.utilities.LoginSharedPreference

import io.reactivex.subjects.PublishSubject

object Preferences {
    private const val KEY_API = "api"
    private const val USER_AVAILABLE_POINTS: String = "available_points"
    private const val LANGUAGE = "language"
    private const val MSISDN = "msisdn"
    private const val NEW_USER = "new_user"
    private const val TUTORIAL_SEEN = "tutorial_seen"
    private const val ALREADYBIO = "already_bio"

    private const val LOGIN_BODY = "login_body"

    private const val LOGIN_RESPONSE = "login_response"
    private const val AUTHORIZATION = "authorization"
    private const val USER_ID = "user_id"
    private const val TEST_MODE = "test_mode"
    /**
     * Created on first access and keyed by login_response; onNewToken checks it for a non-null
     * value before uploading a token.
     */
    val loginPref: LoginSharedPreference<LoginResponse> by lazy {
       LoginSharedPreference<LoginResponse>(LOGIN_RESPONSE, LoginResponse::class.java)
    }
    val loginBodyPref: LoginBodySharedPreference<Login>  by lazy {
       LoginBodySharedPreference<Login>(LOGIN_BODY, Login::class.java)
    }
     /**
      * PublishSubject replays nothing, so only subscribers attached before an emission receive it.
      */
     val loggedInSubject: PublishSubject<Boolean> = PublishSubject.create()
     val loggedInBodySubject: PublishSubject<Boolean> = PublishSubject.create()
    private const val PREV_CHAT_USER: String = "previous_chat_user"

    private fun Context.getSharedPreferences(): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(this)


    fun setCurrentLocale(context: Context, api: String) {
        context.getSharedPreferences().edit().putString(LANGUAGE,api ).apply()

    }
    fun getCurrentLocale(context: Context): String? {
        // The default BuildConfig.LOCALES.last() is computed on every call, even when a language
        // is stored.
        return context.getSharedPreferences().getString(LANGUAGE, BuildConfig.LOCALES.last())

    }
    fun setMsisdn(context: Context, msisdn: String?) {
        // Passing null removes the key, so getMsisdn then returns null.
        context.getSharedPreferences().edit().putString(MSISDN, msisdn).apply()
    }

    fun getMsisdn(context: Context): String? =
        context.getSharedPreferences().getString(MSISDN, null)

    fun setNewUser(context: Context, isNewUser: Boolean) {
        context.getSharedPreferences().edit().putBoolean(NEW_USER, isNewUser).apply()
    }

    fun isNewUser(context: Context): Boolean {
        return context.getSharedPreferences().getBoolean(NEW_USER, false)
    }

    fun setTutorialSeen(context: Context, isSeen: Boolean) {
        context.getSharedPreferences().edit().putBoolean(TUTORIAL_SEEN, isSeen).apply()
    }

    fun isTutorialSeen(context: Context): Boolean {
        return context.getSharedPreferences().getBoolean(TUTORIAL_SEEN, false)
    }
    fun isAlreadyBio(context: Context): Boolean {
        return getAlreadyBio(context)
    }
    fun setAlreadyBio(context: Context, alreadyBio: Boolean) {
        context.getSharedPreferences().edit().putBoolean(ALREADYBIO, alreadyBio).apply()
    }

    private fun getAlreadyBio(context: Context) =
        context.getSharedPreferences().getBoolean(ALREADYBIO, false)

    /**
     * True only while a phone number is stored and the new-user flag is set; after
     * setMsisdn(context, null) it is false whatever the flag.
     */
    fun isResumingRegistration(context: Context) = getMsisdn(context) != null && isNewUser(context)

    fun setAvailablePoints(context: Context, point: Double) {
        // Stored as a Float, so precision is lost: 0.1 comes back from getAvailablePoints as about
        // 0.10000000149.
        context.getSharedPreferences().edit().putFloat(USER_AVAILABLE_POINTS, point.toFloat()).apply()
    }

    /**
     * Never returns null despite the type; -1.0 means no value was stored.
     */
    fun getAvailablePoints(context: Context): Double? =
        context.getSharedPreferences().getFloat(USER_AVAILABLE_POINTS, -1f).toDouble()

    fun setNewChatUser(context: Context, user_id: String?) {
        // Writes the key that getPrevChatUser reads; null removes it.
        context.getSharedPreferences().edit().putString(PREV_CHAT_USER, user_id).apply()
    }
    fun getPrevChatUser(context: Context) =
        context.getSharedPreferences().getString(PREV_CHAT_USER,null)


}
