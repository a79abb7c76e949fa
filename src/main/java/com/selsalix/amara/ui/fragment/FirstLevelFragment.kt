/*
 * Provides a base for top-level fragments that stack child fragments in one container and rebuild
 * their list adapter when the user logs in. While started, it listens to the login stream and
 * calls adapterRefresh whenever true arrives. Subclasses build their list headers with
 * getHeaderDisplayers. Logout goes through a confirmation, and the logout row is then handed, with
 * a progress row, to the adapter's replaceOnSuccess.
 */
package com.selsalix.amara.ui.fragment

import android.util.Log

import com.selsalix.amara.Preferences
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.ui.adapter.BigHeaderDisplayer
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.FlagDisplayer
import com.selsalix.amara.ui.adapter.ItemDisplayer
import com.selsalix.amara.ui.adapter.LogoDisplayer
import com.selsalix.amara.ui.adapter.LogoutDisplayer
import com.selsalix.amara.ui.adapter.ProgressDisplayer
import com.selsalix.amara.utilities.clearBackStack
import com.selsalix.amara.utilities.FragmentAnimation

import io.reactivex.Completable
import io.reactivex.rxkotlin.addTo

import myanmar.ananda.selfcare.R

abstract class FirstLevelFragment : BaseFragment() {

    /**
     * The base refresh only clears the child back stack; subclasses may override it to add their
     * own work.
     */
    open fun refresh() {
        clearBackStack()
    }

    override fun onStart() {
        super.onStart()
        // Only true emissions trigger adapterRefresh and false is ignored; the subscription joins
        // disposable so it is released with the fragment's other subscriptions.
        Preferences.loggedInSubject.subscribe({
            if(it) adapterRefresh()
        }, {
            Log.e("Login error", it.localizedMessage)
        }).addTo(disposable)
    }

    abstract fun adapterRefresh()

    /**
     * Returns false when the child back stack is empty, so the caller can handle Back itself.
     */
    fun onBackPressed(): Boolean {
        return childFragmentManager.popBackStackImmediate()
    }

    fun setActivityState(state: MainActivity.State) {
        ((activity as? MainActivity)?.setState(state))
    }

    /**
     * Returns the child added last, or this fragment when there are no children.
     */
    fun getTopFragment(): BaseFragment {
        return childFragmentManager.fragments.lastOrNull() as BaseFragment? ?: this
    }

    fun showFragment(fragment: BaseFragment, animation: FragmentAnimation? = null, replace: Boolean = false, addToBackStack: Boolean = true) {
        childFragmentManager.beginTransaction().apply {
            // The same enter and exit animations are reused for the pop transition.
            if(animation != null) setCustomAnimations(animation.enter, animation.exit, animation.enter, animation.exit)
            if(addToBackStack) addToBackStack(fragment.toString())
            if(replace) replace(R.id.baseFragmentContainer, fragment).commit()
            else add(R.id.baseFragmentContainer, fragment).commit()
        }
    }

    /**
     * When logged in, returns a header and a logout row. When logged out with withFlag, it adds
     * the logo and flag straight to the adapter and returns an empty list. Otherwise it returns
     * only LogoDisplayer(1). It also returns an empty list when there is no context.
     */
    protected fun getHeaderDisplayers(headerTestRes: Int, withFlag: Boolean, adapter: DelegateAdapter): List<ItemDisplayer> {
        val secondDisplayers = mutableListOf<ItemDisplayer>()
        context?.let {
            if(Preferences.loginPref.getValue(it) != null) {
                secondDisplayers.add(BigHeaderDisplayer(it.getString(headerTestRes)))
                secondDisplayers.add(LogoutDisplayer {
                    onLogoutClicked(adapter)
                })
            } else {
                if(withFlag) {
                    adapter.add(LogoDisplayer())
                    adapter.add(FlagDisplayer(::flagChangeRefresh))
                } else {
                    secondDisplayers.add(LogoDisplayer(1))
                }
            }
        }
        return secondDisplayers
    }

    private fun onLogoutClicked(adapter: DelegateAdapter) {
        showLogoutConfirmation {
            showLogoutProgress(it, adapter)
        }
    }

    private fun showLogoutProgress(logoutCompletable: Completable, adapter: DelegateAdapter) {
        context?.let {
            // indexOfFirst gives -1 when there is no logout row; takeIf drops that case, so
            // nothing is replaced.
            adapter.indexOfFirst { it is LogoutDisplayer }.takeIf { it >= 0 }?.let { index ->
                adapter.replaceOnSuccess(index, ProgressDisplayer(), logoutCompletable)
            }
        }
    }
}
