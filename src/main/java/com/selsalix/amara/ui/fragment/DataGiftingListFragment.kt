/*
 * Shows a list screen for gifting data to friends, built from a balance row, an edit-mode label,
 * one row per friend and, outside edit mode, an add-new row, all held in one DelegateAdapter. The
 * view model is asked to fetch friends once the view exists. Its dataToDisplay stream is
 * subscribed in onResume and again on a language change, and each emission is a balances/friends
 * pair. That pair either replaces the list with an unlimited-plan error or is handed to display.
 * Friend rows and the edit label call back into the fragment, and every subscription is added to
 * the inherited disposable.
 */
package com.selsalix.amara.ui.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.R
import com.selsalix.amara.model.Balances
import com.selsalix.amara.model.DataGiftingFriend
import com.selsalix.amara.ui.adapter.DataGiftingAddNewItem
import com.selsalix.amara.ui.adapter.DataGiftingBalanceItem
import com.selsalix.amara.ui.adapter.DataGiftingEditLabel
import com.selsalix.amara.ui.adapter.DataGiftingFriendItem
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.NoDataDisplayer
import com.selsalix.amara.utilities.TrackerUtils
import com.selsalix.amara.utilities.attachProgressInterface
import com.selsalix.amara.viewmodel.DataGiftingViewModel
import com.selsalix.amara.viewmodel.HomeViewModel
import com.selsalix.amara.viewmodel.factory.DataGiftingViewModelProviderFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import java.util.Locale

class DataGiftingListFragment : BaseFragment() {
    /**
     * Read by display each time rows are built; in the shown code it is changed only by
     * onEditClick, including after a successful delete.
     */
    private var inEditMode: Boolean = false
    override val trackerScreenName: TrackerUtils.ScreenName = TrackerUtils.ScreenName.DATA_GIFTING

    override val layoutId: Int = R.layout.fragment_data_gifting_list
    private val adapter: DelegateAdapter = DelegateAdapter()
    /**
     * Both view models come from the activity's provider, so this instance is shared across the
     * activity; first access is in onViewCreated, and activity!! throws if the fragment is
     * detached then.
     */
    private val viewModel: DataGiftingViewModel by lazy {
        val homeViewModel = ViewModelProviders.of(activity!!)[HomeViewModel::class.java]
        ViewModelProviders.of(activity!!, DataGiftingViewModelProviderFactory(homeViewModel, appService))[DataGiftingViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarItems(R.drawable.ic_up_arrow, R.string.more_dataGifting, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.dataGiftingListRecyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.dataGiftingListRecyclerView).layoutManager = LinearLayoutManager(context)
        viewModel.fetchFriends()


    }

    override fun onResume() {
        super.onResume()
        // A new subscription is made on every resume and kept in disposable alongside earlier
        // ones.
        viewModel.dataToDisplay
                .attachProgressInterface(this)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    when {
                        it.first.status == Balances.Status.unlimitedPlan -> {
                            showError()
                        }
                        else -> {
                            // Clearing first makes display take its empty-adapter branch, so every
                            // resume rebuilds all rows from scratch.
                            adapter.clear()
                            display(it)
                        }
                    }
                }, {
                    it.printStackTrace()
                })
                .addTo(disposable)
    }

    override fun onStart() {
        super.onStart()
    }

    private fun showError() {
        adapter.clear()
        adapter += NoDataDisplayer(R.string.api_ErrorMessage_unlimitedPlanError)
    }

    private fun display(data: Pair<Balances, List<DataGiftingFriend>>) {
        val (balances, friends) = data
        // The in-place branch requires a balance item and an edit label to already be present,
        // because both casts fail on a null firstOrNull result.
        if (!adapter.isEmpty()) {
            (adapter.firstOrNull { it is DataGiftingBalanceItem } as DataGiftingBalanceItem).also {
                // The balance row is swapped only when the new balances differ, and the
                // replacement goes back to position 0 so it stays on top.
                if (it.balances != balances) {
                    adapter.remove(it)
                    adapter.add(0, DataGiftingBalanceItem(balances))
                }
            }
            (adapter.firstOrNull { it is DataGiftingEditLabel } as DataGiftingEditLabel)
                    .also {
                        it.inEditMode = inEditMode
                    }.also {
                        adapter.notifyItemChanged(it)
                    }
            // Friend rows and any add-new row are removed and then re-appended at the end, keeping
            // the order balance, label, friends, add-new.
            adapter.removeAll(adapter.filter { it is DataGiftingFriendItem })
            adapter.firstOrNull { it is DataGiftingAddNewItem }?.let {
                adapter.removeAll(adapter.filter { adaptee ->
                    adaptee is DataGiftingAddNewItem
                })
            }
            adapter.addAll(adapter.size, friends.map {
                DataGiftingFriendItem(inEditMode, it, this::onDeleteClick, this::onFriendSelected)
            })
            // The add-new row is left out while editing, so removing it above and not re-adding it
            // hides it in edit mode.
            if (!inEditMode) {
                adapter.add(adapter.size, DataGiftingAddNewItem(this::onClickAddNew))
            }
        } else {
            // Fresh build order matters because the in-place branch later looks items up by type
            // and appends after them.
            adapter.add(DataGiftingBalanceItem(balances))
            adapter.add(DataGiftingEditLabel(inEditMode, this::onEditClick))
            adapter.addAll(friends.map {
                DataGiftingFriendItem(inEditMode, it, this::onDeleteClick, this::onFriendSelected)
            })
            if (!inEditMode) {
                adapter.add(DataGiftingAddNewItem(this::onClickAddNew))
            }
        }

    }

    fun onDeleteClick(friend: DataGiftingFriend) {
        context!!.also {
            AlertDialog.Builder(it)
                    .also { builder ->
                        builder.setTitle(R.string.more_dataGifting_confirmation_title)
                        builder.setMessage(it.getString(R.string.dataTransfer_removeContact_confirmMessage))
                        builder.setNegativeButton(R.string.general_cancel) { _, _ ->

                        }
                        builder.setPositiveButton(R.string.dataTransfer_removeContact_positiveButton) { _, _ ->

                        }
                    }.create().apply {
                        // Replace the default click handling so the dialog stays open until deletion completes
                        setOnShowListener {
                            getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                                // On success, edit mode is set back on and the dialog closes; on
                                // failure only the stack trace is printed and the dialog stays
                                // open for another try.
                                viewModel.onDeleteClick(friend)
                                        .attachProgressInterface(this@DataGiftingListFragment)
                                        .subscribe({
                                            onEditClick(true)
                                            this.dismiss()
                                        }, {
                                            it.printStackTrace()
                                        }).addTo(disposable)
                            }
                        }
                    }.show()
        }

    }

    fun onFriendSelected(friend: DataGiftingFriend) {
        navigateToGiftDataToFriend(friend)
    }

    fun onClickAddNew() {
        navigateToAddFriend()
    }

    /**
     * Both branches make the same view-model call; only the stored flag differs, and display reads
     * that flag on the next emission.
     */
    fun onEditClick(newEditMode: Boolean) {
        inEditMode = newEditMode
        when (newEditMode) {
            true -> {
                viewModel.onEditClick()

            }
            else -> {
                viewModel.onEditClick()
            }
        }
    }

    override fun onLanguageChanged(newLocale: Locale) {
        super.onLanguageChanged(newLocale)
        // Unlike onResume this does not clear the adapter, so when rows already exist display
        // updates them in place instead of rebuilding.
        viewModel.dataToDisplay
                .attachProgressInterface(this)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    when {
                        // The unlimited-plan status wins over any friends data, replacing the
                        // whole list with a single error row.
                        it.first.status == Balances.Status.unlimitedPlan -> {
                            showError()
                        }
                        else -> {
                            display(it)
                        }
                    }
                }, {
                    it.printStackTrace()
                })
                .addTo(disposable)
    }
}
