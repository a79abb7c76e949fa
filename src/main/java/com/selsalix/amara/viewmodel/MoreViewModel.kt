/*
 * Fetches compatible devices, brands and company info from AppService and pushes each value into
 * its subject for screens to observe. Each fetch subscribes at once and returns the Disposable, so
 * the request starts on the call and the caller disposes it to cancel.
 */
package com.selsalix.amara.viewmodel

import androidx.lifecycle.ViewModel

import com.selsalix.amara.api.AppService
import com.selsalix.amara.model.BrandCompatibility
import com.selsalix.amara.model.CompanyInfo
import com.selsalix.amara.model.CompatibleDevice
import com.selsalix.amara.utilities.createSubject

import io.reactivex.disposables.Disposable

class MoreViewModel : ViewModel() {

    val deviceCompatibilitySubject = createSubject<List<CompatibleDevice>>()
    val brandCompatibilitySubject = createSubject<List<BrandCompatibility>>()
    val companyInfoSubject = createSubject<CompanyInfo>()

    /**
     * Errors only print a stack trace and never reach deviceCompatibilitySubject, so on failure
     * observers simply get no new list.
     */
    fun fetchCompatibleDevices(services: AppService, brandId: Long): Disposable {
        return services.getCompatibleDevices(brandId)
                .doOnNext(deviceCompatibilitySubject::onNext)
                .ignoreElements()
                .subscribe({}, Throwable::printStackTrace)
    }

    fun fetchCompatibleBrands(services: AppService): Disposable {
        return services.getBrands()
                .doOnNext(brandCompatibilitySubject::onNext)
                .ignoreElements()
                .subscribe({}, Throwable::printStackTrace)
    }

    fun fetchCompanyInfo(services: AppService): Disposable {
        return services.getCompanyInfo()
                .doOnNext(companyInfoSubject::onNext)
                .ignoreElements()
                .subscribe({}, Throwable::printStackTrace)
    }
}
