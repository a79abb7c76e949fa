/*
 * Builds DataGiftingViewModel from the HomeViewModel and AppService given at construction, so the
 * view model gets both without a no-argument constructor.
 */
package com.selsalix.amara.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.selsalix.amara.api.AppService
import com.selsalix.amara.viewmodel.DataGiftingViewModel
import com.selsalix.amara.viewmodel.HomeViewModel

/**
 * Makes DataGiftingViewModel with the given home view model and service.
 */
class DataGiftingViewModelProviderFactory(private val homeViewModel: HomeViewModel, private val appService: AppService) :
    ViewModelProvider.Factory {
    /**
     * modelClass is never read, so callers must ask this factory only for DataGiftingViewModel,
     * since the result is cast to T unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = DataGiftingViewModel(homeViewModel, appService) as T
}
