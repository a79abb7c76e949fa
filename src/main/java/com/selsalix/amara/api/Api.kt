/*
 * Builds Retrofit clients of AppService against a base URL the caller gives, and each
 * getAppService call creates a new Retrofit and OkHttpClient. Every request passes through the
 * header interceptor, which adds JSON, language and device headers, plus an Authorization header
 * once a login is stored. RxErrorCallAdapterFactory routes call errors into one shared subject,
 * which others read through errorSubject. A 401 challenge becomes an UnauthorizedEvent on the
 * default EventBus.
 */
package com.selsalix.amara.api

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.selsalix.amara.Preferences
import com.selsalix.amara.model.LoginResponse
import com.selsalix.amara.utilities.UnauthorizedEvent
import com.selsalix.amara.utilities.logError

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request

import org.greenrobot.eventbus.EventBus

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object Api {

    private const val TIMEOUT = 30L
    /**
     * One subject serves every service built here. hide() keeps subscribers from emitting, and as
     * a PublishSubject it delivers only the errors raised after a subscriber joins.
     */
    private val _errorSubject: PublishSubject<ErrorResponse> = PublishSubject.create()
    val errorSubject: Observable<ErrorResponse> = _errorSubject.hide()

    val gSon: Gson by lazy { GsonBuilder().create() }

    fun getAppService(context: Context, api: String): AppService {
        return getRetrofit(context, api).create(AppService::class.java)
    }

    private fun getRetrofit(context: Context, api: String): Retrofit {
        val appContext: Context = context.applicationContext

        val builder = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gSon))
            .addCallAdapterFactory(
                RxErrorCallAdapterFactory(
                    RxJava2CallAdapterFactory.create(),
                    _errorSubject
                )
            )
            .client(getOkClient(context))
            .baseUrl(api)

        return builder.build()
    }

    private fun getOkClient(context: Context): OkHttpClient {

        // Connect, write and read each get their own 30-second limit.
        val builder: OkHttpClient.Builder =
            OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)

        builder.interceptors().add(getHeaderInterceptor(context))

        // OkHttp calls this on a 401 response. Returning null means no retry, so the caller still
        // gets the 401 after the event is posted, and the event is posted on each such response.
        builder.authenticator { _, _ ->
            EventBus.getDefault().post(UnauthorizedEvent())
            null
        }

        return builder.build()
    }

    private fun getHeaderInterceptor(context: Context): Interceptor {
        return Interceptor { chain ->
            val request = chain.request()

            val requestBuilder: Request.Builder = request.newBuilder()
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")

            logError(Api, "language " + Locale.getDefault().language)
            requestBuilder.header("language", Locale.getDefault().language)
            requestBuilder.header("deviceType", "android")

            // Preferences are read on every request, so a new or cleared login takes effect
            // without rebuilding the client. With no stored login, no Authorization header is
            // added.
            val loginResponse: LoginResponse? = Preferences.loginPref.getValue(context)
            loginResponse?.let {
                requestBuilder.addHeader("Authorization", it.authorization)
            }
            chain.proceed(requestBuilder.build())
        }
    }
}
