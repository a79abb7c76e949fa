/*
 * Wraps another Retrofit call adapter so every Observable it returns subscribes on the IO
 * scheduler and emits on the Android main thread. It also parses the error bodies of failed HTTP
 * calls and publishes them on a shared ErrorResponse subject. isResponse decides where a failure
 * shows up: as an unsuccessful Response item, or as an HttpException error.
 */
package com.selsalix.amara.api

import com.google.gson.JsonParseException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Response

class RxErrorCallAdapter<R>(
    private val mDelegate: CallAdapter<R, Any>,
    private val isResponse: Boolean,
    private val errorSubject: PublishSubject<ErrorResponse>
) : CallAdapter<R, Any> {

    override fun responseType(): Type = mDelegate.responseType()

    override fun adapt(call: Call<R>): Any {
        if (isResponse) {
            // Response-typed streams deliver non-2xx replies as items rather than errors, so the
            // error body is read in doOnNext.
            return (mDelegate.adapt(call) as Observable<Response<Any>>)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { response ->
                    if (!response.isSuccessful) {
                        // Reading string() consumes the body, which leaves it empty for any later
                        // reader.
                        response.errorBody()?.let { sendErrorEvent(it.string()) }
                    }
                }
                .doOnError {
                }
                .doOnComplete {
                }
        } else {
            // Here a non-2xx status arrives as an HttpException; doOnError only observes it, so
            // subscribers still receive the error.
            return (mDelegate.adapt(call) as Observable<Any>)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { }
                .doOnError { throwable ->
                    if (throwable is HttpException) {
                        (throwable as HttpException).response()!!.errorBody()?.let { sendErrorEvent(it.string()) }
                    }
                }
                .doOnComplete {
                }
        }
    }

    fun sendErrorEvent(body: String) {
        // Gson returns null for an empty body, and then nothing is published.
        // A body that is not valid JSON is not published either.
        val errorResponse = try {
            Api.gSon.fromJson(body, ErrorResponse::class.java)
        } catch (e: JsonParseException) {
            null
        }
        errorResponse?.let { errorSubject.onNext(it) }
    }
}
