/*
 * Loads FAQ answers and support info from AppService and republishes them on subjects that
 * observers of this view model read.
 */
package com.selsalix.amara.viewmodel

import androidx.lifecycle.ViewModel
import com.selsalix.amara.api.AppService
import com.selsalix.amara.model.FaqItem
import com.selsalix.amara.model.SupportInfo
import com.selsalix.amara.utilities.createSubject
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class SupportViewModel : ViewModel() {
    val faqSubject = createSubject<List<FaqItem>>()
    val helpInfoSubject = createSubject<SupportInfo>()

    fun fetchFaqAnswers(services: AppService): Completable {
        return services.getFaqAnswers()
                .doOnNext { faqSubject.onNext(it) }
                .ignoreElements()
    }

    /**
     * Unlike fetchFaqAnswers, this keeps the value in the stream, so the subscriber receives the
     * info directly as well as through helpInfoSubject.
     */
    fun fetchHelpInfo(services: AppService): Observable<SupportInfo> {
        return services.getHelpInfo()
                .doOnNext {
                    helpInfoSubject.onNext(it)
                }
    }
}
