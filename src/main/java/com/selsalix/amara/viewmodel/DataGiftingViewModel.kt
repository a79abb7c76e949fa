/*
 * Gives the data-gifting screen one stream that pairs the current balances with the friend list,
 * and exposes the friend and transfer network calls. The init block starts the first friend fetch
 * and combines homeViewModel.balancesSubject with friendsListSubject. As a result, dataToDisplay
 * emits only once both have a value, and again whenever either changes. Add, delete and fetch each
 * push their returned list into friendsListSubject, and that is how the screen refreshes.
 */
package com.selsalix.amara.viewmodel

import android.content.Context
import android.widget.Toast

import androidx.lifecycle.ViewModel

import com.selsalix.amara.api.AppService
import com.selsalix.amara.model.Balances
import com.selsalix.amara.model.DataGiftingFriend
import com.selsalix.amara.model.DataGiftingFriendRequest
import com.selsalix.amara.model.TransferDataOTPVerifyRequest
import com.selsalix.amara.model.TransferDataRequest
import com.selsalix.amara.model.TransferDataResponse
import com.selsalix.amara.utilities.createSubject

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject

class DataGiftingViewModel(val homeViewModel: HomeViewModel, val appService: AppService) : ViewModel() {
    val disposable = CompositeDisposable()
    /**
     * As a BehaviorSubject it keeps the latest pair, which onEditClick reads back.
     */
    private val _subject: BehaviorSubject<Pair<Balances, List<DataGiftingFriend>>> = createSubject()
    val dataToDisplay: Observable<Pair<Balances, List<DataGiftingFriend>>>
        get() = _subject
    private val friendsListSubject: BehaviorSubject<List<DataGiftingFriend>> = createSubject()

    init {
        fetchFriends()
        Observable.combineLatest(
            homeViewModel.balancesSubject,
            friendsListSubject,
            BiFunction<Balances, List<DataGiftingFriend>, Pair<Balances, List<DataGiftingFriend>>> { d1, d2 -> d1 to d2 })
            .subscribe { _subject.onNext(it) }.addTo(disposable)
    }

    override fun onCleared() {
        super.onCleared()
        disposable.clear()
    }

    fun fetchFriends() {
        // Errors are only printed, so a failed fetch leaves any earlier list in place.
        DataGiftingFriend.getAll(appService).subscribe(friendsListSubject::onNext, Throwable::printStackTrace)
            .addTo(disposable)
    }

    fun onEditClick() {
        // Re-emits the current pair unchanged so observers redraw. The !! requires that
        // combineLatest has already emitted.
        _subject.onNext(_subject.value!!)
    }

    /**
     * Nothing runs until the caller subscribes. The list it emits replaces the friend list and so
     * produces a new pair.
     */
    fun onDeleteClick(friend: DataGiftingFriend): Completable {
        return friend.delete(appService).doOnNext(friendsListSubject::onNext).ignoreElements()
    }

    fun addFriend(friend: DataGiftingFriendRequest): Completable {
        return friend.save(appService).doOnNext(friendsListSubject::onNext).ignoreElements()
    }

    fun giftData(friend: DataGiftingFriend, amount: Double, password: String): Observable<TransferDataResponse> {
        val request = TransferDataRequest(friend.simId.toString(), amount, password)
        return friend.giftData(appService, request)
    }

    fun verifyOTP(
        context: Context,
        transferDataOTPVerifyRequest: TransferDataOTPVerifyRequest
    ): Completable {
        // Shows the toast for each item the call emits, then drops the items and only completes.
        return appService.dataGiftingOTP(transferDataOTPVerifyRequest)
            .doOnNext { Toast.makeText(context, "OTP verification", Toast.LENGTH_SHORT).show() }.ignoreElements()

    }

    fun resendVerification(context: Context, transferDataResponse: TransferDataResponse): Completable {
        return appService.dataGiftingResendOTP(transferDataResponse)
            .doOnNext { }
            .ignoreElements()
    }
}
