/*
 * Shows the device contacts that have phone numbers, lets the user tick some of them and sends all
 * their numbers as a referral invite. The view is set up first, then contacts load once the
 * READ_CONTACTS permission is granted. Loading runs on an io thread, fills the shared contacts
 * list and then emits true on contactSubject. Each emission is mapped into a fresh list of
 * displayers for the adapter. The send button is enabled only while a contact is selected, opens a
 * confirm dialog, and on confirm posts the selected numbers.
 */
package com.selsalix.amara.ui.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selsalix.amara.R
import com.selsalix.amara.model.ReferralContacts
import com.selsalix.amara.ui.adapter.ContactDisplayer
import com.selsalix.amara.ui.adapter.DelegateAdapter
import com.selsalix.amara.ui.adapter.ItemDisplayer
import com.selsalix.amara.view.RippleButton
import com.selsalix.amara.viewmodel.HomeViewModel
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class SelectContactsFragment : BaseFragment() {

    override val layoutId = R.layout.fragment_select_contacts
    override val isResizable = true
    /**
     * Request code that onRequestPermissionsResult matches to tell this permission request apart
     * from others.
     */
    private val readContactRequest = 13

    private val adapter = DelegateAdapter(lifecycle = lifecycle)
    /**
     * Appended to by getContactList and never cleared here; read when building displayers,
     * enabling the button and collecting numbers to send.
     */
    private val contacts = ArrayList<Contact>()
    /**
     * Being a BehaviorSubject, it replays its latest value to a new subscriber, so a rebuilt list
     * gets the already loaded contacts without querying again. It emits true after a load and
     * false when permission is refused.
     */
    private val contactSubject = BehaviorSubject.create<Boolean>()

    private val homeViewModel by lazy {
        ViewModelProviders.of(activity!!).get(HomeViewModel::class.java)
    }

    /**
     * selected starts false; onCheckChange and sendInvitation read it to decide the button state
     * and which numbers to send.
     */
    class Contact(
            var contactID: String,
            var name: String,
            var numbers: List<String>,
            var selected: Boolean = false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = resources.getString(R.string.referral_title_select_contacts)
        this.setToolbarItems(R.drawable.ic_up_arrow, title)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup Adapter
        requireView().findViewById<RecyclerView>(R.id.contactRecycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.contactRecycler).layoutManager = LinearLayoutManager(context)

        // Bind list
        setupList()

        // Data Action
        requireView().findViewById<RippleButton>(R.id.btnSendInvite).setOnClickListener { askConfirmInvite() }

        // Check, Request for permission
        if (contacts.isEmpty()) {
            if (!checkContactPermission()) {
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), readContactRequest)
            } else {
                showContact()
            }
        }
    }

    // MARK: - Setup Action
    private fun setupList() {
        // Runs before any data arrives, so the send button starts disabled while no contact is
        // selected.
        onCheckChange()
        adapter.clear()
        // Given the mapped stream rather than a fixed list, so each value on contactSubject yields
        // a new set of rows.
        adapter.addAll(getContactDisplayerSubject())
    }

    private fun showContact() {

        // There is no observeOn, so doOnComplete and the displayer mapping it triggers run on the
        // io thread.
        getContactList()
                .subscribeOn(Schedulers.io())
                .doOnComplete {
                    contactSubject.onNext(true)
                }
                .subscribe({}, {
                    it.printStackTrace()
                })
    }

    private fun getContactList(): Completable {

        return Completable.fromAction {

            // Checked again inside the action; without permission it completes having added
            // nothing, and true is still emitted, giving an empty list.
            if (checkContactPermission()) {

                val cr = context?.contentResolver
                val cur = cr?.query(
                        ContactsContract.Contacts.CONTENT_URI,
                        null,
                        null,
                        null,
                        "UPPER(display_name) ASC")
                if (cur != null) {
                    while (cur.moveToNext()) {
                        val contactID = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                        val hasActualPhoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                        val name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                        // HAS_PHONE_NUMBER is read as text, and either "1" or "true" counts; for
                        // example "0" skips the contact without a second query.
                        if (hasActualPhoneNumber == "1" || java.lang.Boolean.parseBoolean(hasActualPhoneNumber)) {
                            // A second query for each contact, limited to rows whose contact ID
                            // matches, gathers every number it has.
                            val numberCursor = cr.query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactID,
                                    null,
                                    null
                            )
                            if (numberCursor != null) {
                                val numberList = ArrayList<String>()
                                while (numberCursor.moveToNext()) {
                                    numberList.add(numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))
                                }
                                // Added whenever the number cursor is non-null, even if it
                                // returned no rows and numberList stays empty.
                                contacts.add(Contact(contactID, name, numberList))
                            }
                            numberCursor?.close()
                        }
                    }
                }
                cur?.close()
            }
        }
    }

    private fun getContactDisplayerSubject(): Observable<List<ItemDisplayer>> {

        return contactSubject.map {
            val displayList = ArrayList<ItemDisplayer>()
            contacts.map {
                // Each row gets onCheckChange as its callback so the button state is recomputed
                // after a toggle.
                displayList.add(ContactDisplayer(it) { onCheckChange() })
            }
            displayList
        }
    }

    // MARK: - On Data Action
    private fun onCheckChange() {

        // Enabled if at least one contact is selected.
        val hasSelected = contacts.firstOrNull { it.selected }
        requireView().findViewById<RippleButton>(R.id.btnSendInvite).isEnabled = hasSelected != null
    }

    private fun askConfirmInvite() {

        var body = context!!.getString(R.string.referral_invitation_confirm_body)
        // If the referral status carries expireIn, the body switches to the variant that includes
        // that value.
        homeViewModel.referralStatusSubject.value?.expireIn?.let {
            body = context!!.getString(R.string.referral_invitation_confirm_body_with_exp, it)
        }

        val title = context!!.getString(R.string.referral_invitation_confirm_title)
        val confirmText = context!!.getString(R.string.referral_button_invitation_confirm_send)
        val cancelText = context!!.getString(R.string.general_cancel)

        // sendInvitation runs only on confirm; cancel passes null, so it just closes the dialog.
        this.showConfirmDialog(
                title,
                body,
                confirmText,
                cancelText,
                ::sendInvitation,
                null
        )
    }

    private fun sendInvitation() {
        // Flattens the numbers of the selected contacts; a selected contact with two numbers and
        // an unselected one with one number give a list of two.
        var numberList = ArrayList<String>()
        contacts.map { contact ->
            if (contact.selected) {
                contact.numbers.map { number ->
                    numberList.add(number)
                }
            }
        }
        val referralContact = ReferralContacts(numberList)
        // A non-empty passed list shows success with its size and goes back; an empty one shows
        // failure; an error shows the error dialog. The subscription is added to disposable.
        appService.sendReferralInvite(referralContact).subscribe({
            if (it.passed.isNotEmpty()) {
                val message = getString(R.string.referral_invitation_success, it.passed.size)
                showSuccessDialog(message) {
                    navigateBack()
                }
            } else {
                val message = getString(R.string.referral_invitation_fail)
                showFailureDialog(message)
            }
        }, {
            it.printStackTrace()
            val message = getString(R.string.referral_invitation_error)
            showFailureDialog(message)
        }).addTo(disposable)
    }

    // MARK: - Permission
    private fun checkContactPermission(): Boolean {
        // Below Android M permissions are granted at install time, so true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.checkSelfPermission(context!!, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray) {

        // If request is cancelled, the result arrays are empty.
        if (requestCode == readContactRequest && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            showContact()
        } else {
            contactSubject.onNext(false)
        }
    }
}
