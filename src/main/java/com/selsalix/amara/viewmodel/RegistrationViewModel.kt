/*
 * Collects a customer's registration data in mutable fields and turns it into AppService requests,
 * each returned as a Completable that discards the response body. Callers set the relevant fields,
 * then call a step method; most methods read those fields when called, not when the Completable is
 * subscribed. Document upload loads images from URIs, compresses them to JPEG and pairs them as
 * multipart parts before one upload call. Verification and password steps save the server response
 * to Preferences.loginPref.
 */
package com.selsalix.amara.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import androidx.lifecycle.ViewModel

import com.selsalix.amara.Preferences
import com.selsalix.amara.api.AppService
import com.selsalix.amara.model.RegistrationInfo
import com.selsalix.amara.model.RegistrationPassword
import com.selsalix.amara.model.RegistrationSendVerification
import com.selsalix.amara.model.RegistrationValidation
import com.selsalix.amara.model.RegistrationVerify
import com.selsalix.amara.model.ResendVerification
import com.selsalix.amara.model.VerifyUser
import com.selsalix.amara.utilities.uriToBitmapObservable

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

import java.io.ByteArrayOutputStream

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class RegistrationViewModel(val appService: AppService) : ViewModel() {
    var customerId: String = ""
    var puk: String = ""
    var isForeign: Boolean = false
    var birthDateTime: DateTime = DateTime.now(DateTimeZone.UTC)
    /**
     * sendInfo sends only dateOfBirth, and birthDateTime is not read by any method here, so
     * callers must set dateOfBirth themselves.
     */
    var dateOfBirth: Long = 0L
    var phoneNumber: String = ""
    var email: String = ""
    var isViber: Boolean = true
    var isWhatsApp: Boolean = true
    var isWeChat: Boolean = true
    var verificationCode: String = ""
    var password: String = ""
    var repeatPassword: String = ""
    var passportDocUri: Uri? = null
    var frontDocUri: Uri? = null
    var backDocUri: Uri? = null

    /**
     * The request object is built from the current field values at call time, so later field
     * changes do not affect an already returned Completable.
     */
    fun sendInfo(): Completable {
        return appService.sendCustomerInfo(
            RegistrationInfo(
                customerId,
                dateOfBirth,
                phoneNumber,
                email,
                isViber,
                isWhatsApp,
                isWeChat
            )
        ).ignoreElements()
    }

    fun verifyCode(): Completable {
        return appService.verifyCode(RegistrationVerify(customerId, verificationCode))
            .ignoreElements()
    }

    /**
     * Sends the stored phoneNumber rather than any value entered on the verify step.
     */
    fun resendValidationCode(): Completable {
        return appService.sendVerificationCode(RegistrationSendVerification(customerId, phoneNumber))
            .ignoreElements()
    }

    private fun getDocumentRequestObservable(
        front: MultipartBody.Part?,
        back: MultipartBody.Part?
    ): Observable<ResponseBody> {
        // The customer id travels as a plain-text form part named msisdn; front and back may be
        // null and are passed on unchanged.
        val id = MultipartBody.Part.createFormData(
            "msisdn",
            null,
            RequestBody.create(MediaType.parse("text/plain"), customerId)
        )
        return appService.uploadDocuments(id, isForeign, front, back)
    }

    private fun doRegistration(
        customerId: MultipartBody.Part?
    ): Observable<ResponseBody> {
        // Every text part here is built from the reg_ fields, which must be filled before
        // sendRegistrationImg runs.
        val Msisdn = MultipartBody.Part.createFormData(
            "Msisdn",
            null,
            RequestBody.create(MediaType.parse("text/plain"), reg_customerId)
        )
        val Puk = MultipartBody.Part.createFormData(
            "Puk",
            null,
            RequestBody.create(MediaType.parse("text/plain"), reg_puk)
        )
        val PhoneNumber = MultipartBody.Part.createFormData(
            "PhoneNumber",
            null,
            RequestBody.create(MediaType.parse("text/plain"), reg_phoneNo)
        )
        val Name = MultipartBody.Part.createFormData(
            "Name",
            null,
            RequestBody.create(MediaType.parse("text/plain"), reg_fullName)
        )

        // Both hooks only log; doOnError does not consume the error, so subscribers still receive
        // it.
        return appService.register(Msisdn, Puk, PhoneNumber, Name)
            .doOnNext { response ->
                Log.i("RegResponse", response.toString())
            }.doOnError {
                Log.i("Error", it.message.toString())
            }
    }

    var reg_customerId = ""
    var reg_puk = ""
    var reg_fullName = ""
    var reg_phoneNo = ""
    var reg_NRCimg: Uri? = null
    /**
     * Sends only the four text parts; no image part is attached.
     */
    fun sendRegistrationImg(context: Context): Completable {
        return doRegistration(null).ignoreElements()
    }

    fun sendDocuments(context: Context): Completable {
        // A missing URI becomes a wrapper holding a null part rather than an empty observable, so
        // combineLatest below still gets one item from every source and emits.
        val passportObservable = (if (passportDocUri != null)
            uriToBitmapObservable(context, passportDocUri!!)
                .flatMap { bitmapToMultipartData("firstFile", "photo.jpeg", it) }
                .map { MultiPartWrapper(it) }
        else null) ?: Observable.just(MultiPartWrapper(null))
        // Passport and front images share the key firstFile, which is safe because only one of
        // them is sent on either branch.
        val frontObservable = (if (frontDocUri != null)
            uriToBitmapObservable(context, frontDocUri!!)
                .flatMap { bitmapToMultipartData("firstFile", "photo1.jpeg", it) }
                .map { MultiPartWrapper(it) }
        else null) ?: Observable.just(MultiPartWrapper(null))
        val backObservable = (if (backDocUri != null)
            uriToBitmapObservable(context, backDocUri!!)
                .flatMap { bitmapToMultipartData("secondFile", "photo2.jpeg", it) }
                .map { MultiPartWrapper(it) }
        else null) ?: Observable.just(MultiPartWrapper(null))

        // Foreign customers upload only the passport; others upload both sides of the ID
        val combinedObservable = if (isForeign) {
            // Each source emits at most once, so combineLatest yields one Pair and therefore one
            // upload request; an error loading any bitmap fails the whole Completable.
            Observables.combineLatest(passportObservable, Observable.just(MultiPartWrapper(null)))
        } else {
            Observables.combineLatest(frontObservable, backObservable)
        }
        return combinedObservable
            .flatMap { getDocumentRequestObservable(it.first.part, it.second.part) }
            .ignoreElements()
    }

    /**
     * Deferred until subscription; the full JPEG at quality 100 is held in memory as a byte array
     * before being wrapped in a request body.
     */
    private fun bitmapToMultipartData(
        multiPartKey: String,
        fileName: String,
        bitmap: Bitmap
    ): Observable<MultipartBody.Part> {
        return Observable.create<MultipartBody.Part> { emitter ->
            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            val data = bos.toByteArray()
            val multiPartData = MultipartBody.Part.createFormData(
                multiPartKey,
                fileName,
                RequestBody.create(MediaType.parse("image/jpeg"), data)
            )
            bos.close()
            emitter.onNext(multiPartData)
            emitter.onComplete()
        }
    }

    /**
     * RxJava 2 rejects null items, so an absent part is wrapped here to pass through the stream.
     */
    class MultiPartWrapper(val part: MultipartBody.Part?)

    /**
     * These fields feed verifyUser and resendVerification only; they are separate from customerId
     * and phoneNumber.
     */
    var ver_Msisdn = ""
    var ver_code = ""
    var ver_PhoneNo = ""

    fun verifyUser(context: Context): Completable {
        return appService.verifyUser(VerifyUser(ver_Msisdn, ver_code, ver_PhoneNo))
            .doOnNext { response ->
                Log.i(
                    "Responses",
                    "${response.loginName}${response.shouldChangePassword}"
                )
                // The response is stored as login state as soon as it arrives, before the
                // Completable completes.
                Preferences.loginPref.setValue(context, response, true)
            }.ignoreElements()
    }

    fun resendVerification(): Completable {
        return appService.resendVerification(ResendVerification(ver_Msisdn, ver_PhoneNo))
            .ignoreElements()
    }

    /**
     * Uses customerId and puk, the same fields later read by sendInfo and verifyCode.
     */
    fun validateCustomerIdPuk(): Completable {
        return appService.validateRegistration(RegistrationValidation(customerId, puk))
            .ignoreElements()
    }

    /**
     * On success the response is stored in loginPref exactly as verifyUser does, so whichever step
     * completes last decides the saved login state.
     */
    fun sendPasswords(context: Context): Completable {
        return appService.setRegistrationPassword(
            RegistrationPassword(
                customerId,
                password,
                repeatPassword
            )
        )
            .doOnNext { response -> Preferences.loginPref.setValue(context, response, true) }
            .ignoreElements()
    }
}
