/*
 * Builds RegistrationViewModel from the AppService given at construction.
 */
package com.selsalix.amara.viewmodel.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.selsalix.amara.api.AppService
import com.selsalix.amara.viewmodel.RegistrationViewModel

/**
 * Makes RegistrationViewModel with the given service.
 */
class RegistrationViewModelProviderFactory(private val appService: AppService) : ViewModelProvider.Factory {
    /**
     * modelClass is never read, so this factory serves only requests for RegistrationViewModel;
     * the cast to T is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = RegistrationViewModel(appService) as T
}
