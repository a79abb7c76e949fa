/*
 * Binds the home screen registration card. Its two buttons go through setHideKeyboardClickListener
 * to the registration and demo callbacks, and the title, description and button labels are read
 * from string resources. It keeps a CompositeDisposable that each bind clears before rewiring.
 */
package com.selsalix.amara.ui.adapter

import android.view.View
import com.selsalix.amara.R
import com.selsalix.amara.utilities.setHideKeyboardClickListener
import com.selsalix.amara.view.FontAwareTextView
import com.selsalix.amara.view.RippleButton
import io.reactivex.disposables.CompositeDisposable

class RegistrationDisplayer(
    private val onRegistrationClicked: () -> Unit,
    private val onDemoClicked: () -> Unit
) : ItemDisplayer {

    /**
     * Public and mutable; the clear() at the start of each bind disposes anything added so far but
     * keeps the container usable for later additions.
     */
    var disposable = CompositeDisposable()

    override val viewType: ViewType
        get() = ViewType.REGISTRATION

    override fun bind(view: View) {
        disposable.clear()
        view.findViewById<RippleButton>(R.id.registrationButton).setHideKeyboardClickListener {
            onRegistrationClicked()
        }
        view.findViewById<RippleButton>(R.id.registrationDemo).setHideKeyboardClickListener {
            onDemoClicked()
        }
        view.findViewById<FontAwareTextView>(R.id.registrationTitle).text = view.resources.getString(R.string.home_registration_title)
        view.findViewById<FontAwareTextView>(R.id.registrationDescription).text = view.resources.getString(R.string.home_registration_description)
        view.findViewById<RippleButton>(R.id.registrationDemo).text = view.resources.getString(R.string.login_demo)
        // The registration button's label is set as a hint rather than as text, unlike the demo
        // button above.
        view.findViewById<RippleButton>(R.id.registrationButton).hint = view.resources.getString(R.string.home_registration_button)
    }

}
