/*
 * Holds one subject per home-screen data feed and offers fetch methods that pull each feed from
 * AppService and push every emitted value into its subject. The fetch, login and password methods
 * return cold Completables or an Observable, so no request runs until the caller subscribes, and
 * errors reach that subscriber rather than the subjects. Login and password changes also write the
 * stored login record through Preferences.loginPref.
 */
package com.selsalix.amara.viewmodel

import android.content.Context

import androidx.lifecycle.ViewModel

import com.selsalix.amara.Preferences
import com.selsalix.amara.api.AppService
import com.selsalix.amara.model.AccountBlockStatus
import com.selsalix.amara.model.Advertisement
import com.selsalix.amara.model.Autorenew
import com.selsalix.amara.model.Balances
import com.selsalix.amara.model.BasicOffer
import com.selsalix.amara.model.Carousel
import com.selsalix.amara.model.ChangePassword
import com.selsalix.amara.model.LocationAgreement
import com.selsalix.amara.model.Login
import com.selsalix.amara.model.LoginResponse
import com.selsalix.amara.model.NewNotificationCounts
import com.selsalix.amara.model.ReferralStatus
import com.selsalix.amara.utilities.createSubject

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import okhttp3.ResponseBody

class HomeViewModel : ViewModel() {

    val balancesSubject = createSubject<Balances>()
    /**
     * BehaviorSubject keeps the latest value and replays it to each new subscriber, so a view that
     * subscribes after a fetch still receives the last offers.
     */
    val basicOfferSubject = BehaviorSubject.create<List<BasicOffer>>()
    val specialOffersSubject = createSubject<List<Carousel>>()
    val onlyYouOffersSubject = createSubject<List<Carousel>>()
    val generalOffersSubject = createSubject<List<Carousel>>()
    val advertisementSubject = BehaviorSubject.create<List<Advertisement>>()
    val newNotiCountSubject = BehaviorSubject.create<NewNotificationCounts>()
    val referralStatusSubject = BehaviorSubject.create<ReferralStatus>()
    val locationAgreementSubject = BehaviorSubject.create<LocationAgreement>()
    val accountBlockStatusSubject = createSubject<AccountBlockStatus>()

    /**
     * doOnNext pushes each value into the subject as a side effect, and ignoreElements then drops
     * the values, so the caller only sees completion or the request error.
     */
    fun fetchBalances(services: AppService): Completable {
        return services.getBalances()
                .doOnNext(balancesSubject::onNext)
                .ignoreElements()
    }

    fun fetchBasicOffer(services: AppService): Completable {
        return services.getBasicOffers()
                .doOnNext(basicOfferSubject::onNext)
                .ignoreElements()
    }

    fun fetchOnlyYouOffers(services: AppService): Completable {
        return services.getOnlyYouOffers()
                .doOnNext(onlyYouOffersSubject::onNext).ignoreElements()
    }

    fun fetchGeneralOffers(services: AppService): Completable {
        return services.getGeneralOffers()
                .doOnNext(generalOffersSubject::onNext).ignoreElements()
    }

    fun fetchSpecialOffers(services: AppService): Completable {
        return services.getSpecialOffers()
                .doOnNext(specialOffersSubject::onNext).ignoreElements()
    }

    fun fetchAdvertisement(services: AppService): Completable {
        return services.getAdvertisement()
                .doOnNext(advertisementSubject::onNext).ignoreElements()
    }

    fun fetchReferralStatus(services: AppService): Completable {
        return services.getReferralInfo()
                .doOnNext(referralStatusSubject::onNext).ignoreElements()
    }

    fun getLocationAgreement(services: AppService): Completable {
        return services.getLocationAgreement()
                .doOnNext(locationAgreementSubject::onNext).ignoreElements()
    }

    fun fetchNewNotiCount(services: AppService): Completable {
        return services.getNewNotiCount().doOnNext(newNotiCountSubject::onNext).ignoreElements()
    }

    /**
     * Each login response is stored through loginPref before completion is signalled, so a
     * subscriber reacting to completion can already read the saved record.
     */
    fun login(services: AppService, body: Login, context: Context) =
            services.login(body)
                    .doOnNext { Preferences.loginPref.setValue(context, it, true) }
                    .ignoreElements()!!

    /**
     * Sends the same request as login, but the response is discarded and nothing is written to
     * preferences.
     */
    fun bioRegLogin(services: AppService, body: Login, context: Context) =
            services.login(body)
                    .ignoreElements()!!

    fun setAutoRenew(services: AppService, autoRenew: Autorenew) =
            services.setAutoRenewal(autoRenew).ignoreElements()!!

    fun emergencyCredit(services: AppService) =
            services.emergencyCredit("").ignoreElements()!!

    /**
     * Returns the Observable so the caller gets the response body. The local flag is cleared only
     * when a response arrives, so a failed request leaves the stored record unchanged.
     */
    fun changeFirstTimePassword(services: AppService, body: ChangePassword, context: Context): Observable<ResponseBody> = services.changeFirstTimePassword(body)
            .doOnNext { setLocalShouldChangePasswordFalse(context) }

    /**
     * If no record is stored, the cast yields null and nothing happens. Otherwise the record is
     * rebuilt with its authorization and loginName kept and its second field set to false, then
     * written back.
     */
    fun setLocalShouldChangePasswordFalse(context: Context) {
        (Preferences.loginPref.getValue(context) as LoginResponse?)?.let {
            val loginResponse = LoginResponse(it.authorization, false, it.loginName)
            Preferences.loginPref.setValue(context, loginResponse, false)
        }
    }

    fun checkAccountBlockStatus(services: AppService): Completable {
        return services.checkAccountBlockStatus()
                .doOnNext(accountBlockStatusSubject::onNext)
                .ignoreElements()
    }

}
