/*
 * Loads lookup lists and the user's profile, then sends edits of that profile back to the server.
 * The server copy lives in profileSubject and an editable copy in newProfileSubject, and every
 * fetched profile is copied into the editable one. fetchProfile must succeed first, because
 * uploadProfileInfo, isPhoneNumberSame and sendProfileVerificationCode all read the subjects'
 * latest values. updateProfile uploads the NRC image before the profile only when the fetched
 * profile says none is on file. Edits such as setPin publish a new Profile instead of changing the
 * current one.
 */
package com.selsalix.amara.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.selsalix.amara.api.AppService
import com.selsalix.amara.model.Occupation
import com.selsalix.amara.model.PaymentChannel
import com.selsalix.amara.model.Profile
import com.selsalix.amara.model.ProfileNotifications
import com.selsalix.amara.model.Township
import com.selsalix.amara.utilities.uriToBitmapObservable
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import java.io.ByteArrayOutputStream
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ProfileViewModel : ViewModel() {

    /**
     * Holds the profile as last fetched; isPhoneNumberSame compares the edited copy against it.
     */
    val profileSubject: BehaviorSubject<Profile> = BehaviorSubject.create()

    val notificationsSubject: BehaviorSubject<ProfileNotifications> = BehaviorSubject.create()

    /**
     * Edited copy; each profileSubject emission overwrites it, so refetching discards unsaved
     * edits.
     */
    var newProfileSubject: BehaviorSubject<Profile> = BehaviorSubject.create()

    var occupationList: List<Occupation> = emptyList()

    var townshipList: List<Township> = emptyList()

    var paymentChannelList: List<PaymentChannel> = emptyList()

    /**
     * Taken from the fetched profile; decides whether updateProfile must upload imgNRC first.
     */
    var isUploadedNRC: Boolean = false

    /**
     * Starts as Uri.EMPTY, which updateProfile treats the same as null, meaning no image was
     * picked.
     */
    var imgNRC: Uri? = Uri.EMPTY

    init {
        profileSubject.subscribe {
            newProfileSubject.onNext(it)
        }
    }

    /**
     * The requests run one after another, each list stored before the next call; if one fails, the
     * later lists stay unassigned and the Completable errors.
     */
    fun fetchProfile(services: AppService): Completable {
        return services.getOccupation()
            .flatMap {
                occupationList = it
                services.getTownship()
            }
            .flatMap {
                townshipList = it
                services.getPaymentChannel()
            }
            .flatMap {
                paymentChannelList = it
                services.getProfile()
            }
            .doOnNext {
                // The flag is set before the profile is published, so code reacting to
                // profileSubject sees a matching isUploadedNRC.
                isUploadedNRC = it.isUploadedNRC
                profileSubject.onNext(it)
            }.ignoreElements()
    }

    fun updateProfile(services: AppService, context: Context): Completable {
        // Example: with isUploadedNRC false and imgNRC still Uri.EMPTY, this errors with no
        // network call; with a picked image, the NRC upload must complete before the profile is
        // sent.
        if (isUploadedNRC) {
            return uploadProfileInfo(services)
        } else if (imgNRC == null || imgNRC == Uri.EMPTY) {
            return Completable.error(Throwable("No Image Founded!"))
        } else {
            return uploadNRC(services, context)
                .andThen(uploadProfileInfo(services))
        }
    }

    private fun uploadNRC(services: AppService, context: Context): Completable {
        // Decodes the picked image, re-encodes it as JPEG under the part name "firstFile" and
        // passes the wrapped part to the upload call.
        return imgNRC.let { imageUri ->
            when (imageUri) {
                null -> Observable.just(RegistrationViewModel.MultiPartWrapper(null))
                else -> uriToBitmapObservable(context, imageUri)
                    .flatMap { bitmapToMultipartData("firstFile", "photo.jpeg", it) }
                    .map { RegistrationViewModel.MultiPartWrapper(it) }
            }
        }.flatMap {
            services.uploadNRC(it.part)
        }.ignoreElements()
    }

    private fun uploadProfileInfo(services: AppService): Completable {
        // take(1) sends only the current edited profile and completes; without it the subject
        // never completes and neither would this.
        return newProfileSubject.take(1)
            .flatMap {
                services.updateProfile(it)
            }.ignoreElements()

    }

    fun isPhoneNumberSame(): Observable<Boolean> {
        // combineLatest emits only once both subjects hold a value, so nothing arrives before a
        // profile is fetched.
        return Observables.combineLatest(profileSubject, newProfileSubject)
            .take(1)
            .map {
                it.first.phoneNumber == it.second.phoneNumber
            }
    }

    fun sendProfileVerificationCode(services: AppService): Completable {
        return newProfileSubject.take(1)
            .flatMap { services.sendProfileVerificationCode(it) }
            .ignoreElements()
    }


    fun setPin(pin: CharSequence?) {
        // BehaviorSubject replays its latest value, so the pin is applied right away; if no
        // profile has arrived yet, it is applied to the first one that does.
        newProfileSubject.take(1)
            .subscribe { profile ->
                newProfileSubject.onNext(
                    Profile(
                        profile.phoneNumber,
                        profile.email,
                        profile.streetName,
                        profile.houseNo,
                        profile.fullName,
                        pin?.toString(),
                        profile.ward,
                        profile.gender,
                        profile.dateOfBirth,
                        profile.township,
                        profile.occupation,
                        profile.address,
                        profile.viberNumber,
                        profile.isAgreed,
                        profile.preferredPayment
                    )
                )
            }
    }

    private fun bitmapToMultipartData(
        name: String,
        fileName: String,
        bitmap: Bitmap
    ): Observable<MultipartBody.Part> {
        return Observable.create { emitter ->
            val stream = ByteArrayOutputStream()
            // The whole image is compressed at quality 100 into memory before the request body is
            // built.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val bs = stream.toByteArray()
            val body = RequestBody.create(MediaType.parse("image/jpeg"), bs)
            val multipartBody =
                MultipartBody.Part.createFormData(name, fileName, body)
            stream.close()
            emitter.onNext(multipartBody)
            emitter.onComplete()
        }
    }
}
