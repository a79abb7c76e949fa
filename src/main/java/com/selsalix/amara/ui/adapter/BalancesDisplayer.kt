/*
 * Binds one list item that holds an offers slider and a balance panel, with a two-tab control
 * switching between them; the selected tab index is kept outside through getSelectedTabIndex and
 * setSelectedTabIndex. bind fills the slider, then picks colours, icons and texts from
 * balances.status, animates the usage arc and data figures through animateArcAndAmounts and
 * animateArc, and loads additional plans into a nested recycler. User actions leave either through
 * the constructor callbacks or as EventBus events. rotateIcon and the refresh click handler share
 * isRefreshing, so a second refresh cannot start while the icon is still spinning.
 */
package com.selsalix.amara.ui.adapter

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.RequestOptions
import com.glide.slider.library.SliderLayout
import com.glide.slider.library.indicators.PagerIndicator
import com.glide.slider.library.slidertypes.TextSliderView
import com.glide.slider.library.transformers.BaseTransformer
import com.hookedonplay.decoviewlib.DecoView
import com.hookedonplay.decoviewlib.charts.SeriesItem
import com.hookedonplay.decoviewlib.events.DecoEvent
import com.selsalix.amara.CurrentPlanAutoRenewEvent
import com.selsalix.amara.PlanBuyEvent
import com.selsalix.amara.PlanTopupEmergencyEvent
import com.selsalix.amara.PlanTopupEvent
import com.selsalix.amara.R
import com.selsalix.amara.model.Balances
import com.selsalix.amara.model.BasicOffer
import com.selsalix.amara.utilities.ProgressInterface
import com.selsalix.amara.utilities.animateFloatNumber
import com.selsalix.amara.utilities.dataToStringFromGB
import com.selsalix.amara.utilities.dateStartedToString
import com.selsalix.amara.utilities.gone
import com.selsalix.amara.utilities.millis
import com.selsalix.amara.utilities.px
import com.selsalix.amara.utilities.getScreenWidth
import com.selsalix.amara.utilities.moneyToString
import com.selsalix.amara.utilities.validityToString
import com.selsalix.amara.view.RoundTabLayout

import java.util.Locale

import kotlinx.android.synthetic.main.item_balance_offer.view.*

import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime

class BalancesDisplayer(val activity: Activity, val balances: Balances, private val customerType: String?, val onPlanRefreshClick: () -> Unit,
                        private val offerList: List<BasicOffer>, val onClickOffer: (BasicOffer) -> Unit, val getSelectedTabIndex: () -> Int, val setSelectedTabIndex: (Int) -> Unit, val setSlider: (SliderLayout) -> Unit) : ItemDisplayer, ProgressInterface {
    override val viewType: ViewType
        get() = ViewType.BALANCE_AND_OFFER
    /**
     * Stored by bind so that show() can spin the icon again; it stays null until bind has run.
     */
    var refreshIcon: ImageView? = null
    /**
     * Set to true by rotateIcon when a spin starts and reset when it ends; the refresh click
     * handler reads it to drop clicks made during the spin.
     */
    var isRefreshing = false
    var tabs: RoundTabLayout? = null

    /**
     * Does nothing before bind, because refreshIcon is still null then.
     */
    override fun show() {
        refreshIcon?.rotateIcon()
    }

    override fun bind(view: View) {
        // With no offers the balance tab (index 1) is forced and the whole tab card is hidden, so
        // changeLayout below shows only the balance card.
        if (offerList.isEmpty()) {
            setSelectedTabIndex(1)
            view.card_balance_offer_tab.visibility = View.GONE
        }
        // The old listener is cleared before the new one is attached, so a recycled view never
        // calls back into a previous displayer. changeLayout is then called directly, so the cards
        // match the stored index whether or not setSelected fires the listener.
        tabs = view.balance_offer_tab.apply {
            this.listener = null
            this.listener = getListener(view)
            setSelected(getSelectedTabIndex())
            changeLayout(view)
        }
        view.sliderOffer.also {
            setSlider(it)
        }
        // The slider height comes from the screen width minus 24 converted with px, so the
        // slider's height follows the screen width.
        val mWidth = activity.getScreenWidth() - "24".toInt().px
        val v: Number = mWidth.toFloat()
        v.let {
            (view.sliderOffer).apply {
                layoutParams.height = it.toInt()
                // Old slides are removed first because bind can run again on the same view;
                // without this the offers would pile up.
                removeAllSliders()
                stopCyclingWhenTouch(true)
                setCustomIndicator(customIndicator)
                startAutoCycle()
                // With a single offer the pager indicator is hidden and a transformer that does
                // nothing is used, so the lone slide is not animated.
                if (offerList.size == 1) {
                    setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    setPagerTransformer(false, object : BaseTransformer() {
                        override fun onTransform(page: View?, position: Float) {

                        }
                    })
                }
                val requestOption = RequestOptions().apply {
                    centerCrop()
                }
                // Each offer becomes one slide, and its click listener captures that offer so
                // onClickOffer receives the one that was tapped.
                for (x in offerList) {
                    TextSliderView(view.context).apply {
                        image(x.image)
                        setRequestOption(requestOption)
                        setProgressBarVisible(true)
                        setOnSliderClickListener {
                            onClickOffer(x)
                        }
                    }.also {
                        view.sliderOffer.addSlider(it)
                    }
                }
            }
        }
        refreshIcon = view.planRefreshedIcon
        val currentPlan = balances.currentPlan

        // The plan's own primary colour is used only when the status is not unlimitedAddon and a
        // current plan exists; otherwise the paused colour is used.
        val color = if (balances.status != Balances.Status.unlimitedAddon && currentPlan != null) {
            currentPlan.getPrimaryColor(view.context)
        } else {
            ContextCompat.getColor(view.context, R.color.pausedPlanPrimary)
        }
        val textColor = if (balances.status != Balances.Status.unlimitedAddon) {
            ContextCompat.getColor(view.context, android.R.color.black)
        } else {
            ContextCompat.getColor(view.context, R.color.pausedPlanPrimary)
        }
        // Example: a plan flagged unlimited with maxData 10 and remainingData 4 ends with
        // isUnlimited false, so the arc later shows 4 of 10. The unlimited icon is still shown,
        // because the icon branch below follows the original flag.
        var isUnlimited = currentPlan?.isUnlimited ?: false
        Log.e("isUnlimited", isUnlimited.toString())
        if (isUnlimited) {
            // still treated as unlimited only while the data figures are missing or -1
            if (currentPlan != null) {
                isUnlimited = currentPlan.maxData == null || currentPlan.remainingData == null || currentPlan.maxData == -1.0f || currentPlan.remainingData == -1.0f
            };view.planUnlimitedIcon.gone(false)
            view.planAmountContainer.gone(true)
        } else {
            view.planUnlimitedIcon.gone(true)
            view.planAmountContainer.gone(false)
        }
        // The warning icon is passed to gone for every status except suspended.
        view.planWarningIcon.gone(balances.status != Balances.Status.suspended)

        // Both unlimitedAddon and suspended use the paused dashed circle behind the arc.
        view.planArc.setBackgroundResource(when (balances.status) {
            Balances.Status.unlimitedAddon,
            Balances.Status.suspended -> R.drawable.dash_circle_paused
            else -> R.drawable.dash_circle
        })
        view.planTitle.setTextColor(textColor)
        view.planFirstDisclaimer.gone(balances.firstLevelDisclaimer == null)
        view.planFirstDisclaimer.text = balances.firstLevelDisclaimer
        // The disclaimers get the red style by default here; the zeroGB branch below replaces it
        // with the green style, so these lines must come first.
        view.planFirstDisclaimer.background = ContextCompat.getDrawable(view.context,R.drawable.bg_warning_balances_red)
        view.planFirstDisclaimer.setTextColor(ContextCompat.getColor(view.context, R.color.warningBackgroundRedStroke))
        view.planSecondDisclaimer.gone(balances.secondLevelDisclaimer == null)
        view.planSecondDisclaimer.text = balances.secondLevelDisclaimer
        view.planSecondDisclaimer.background = ContextCompat.getDrawable(view.context,R.drawable.bg_warning_balances_red)
        view.planSecondDisclaimer.setTextColor(ContextCompat.getColor(view.context, R.color.warningBackgroundRedStroke))
        // The auto-renew row is gone unless the plan is renewable and a current plan exists.
        view.planAutorenewContainer.gone(!balances.isRenewablePlan || balances.currentPlan == null)
        view.planArc.gone(balances.status == Balances.Status.limitedSpeed)
        view.planTotal.gone(balances.status == Balances.Status.payAsYouGo)
        view.planLimitedSpeedIcon.gone(balances.status != Balances.Status.limitedSpeed)
        view.planBuy.apply {
            text = view.resources.getString(R.string.plan_buy)
        }
        view.automaticPlanRenewalTitle.apply { text = view.resources.getString(R.string.plan_autorenew) }
        view.btnViewAllBalance.apply {
            text = view.resources.getString(R.string.view_all_balances)
        }
        view.planBalanceHeader.apply {
            text = view.resources.getString(R.string.plan_yourBalance)
        }
        view.planBalanceTopupEmergency.apply {
            text = view.resources.getString(R.string.plan_topUp_emergency)
        }
        view.planBalanceTopup.apply {
            text = view.resources.getString(R.string.plan_topUp)
        }

        when (customerType?.toLowerCase(Locale.ENGLISH)) {
            "premium" -> view.tvPremiumStatus.visibility = View.VISIBLE
        }
        // The active, unlimitedPlan, unlimitedAddon and zeroGB branches require currentPlan and
        // its validUntil to be non-null; zeroGB also needs remainingData, or the !! calls throw.
        when (balances.status) {
            Balances.Status.active,
            Balances.Status.unlimitedPlan,
            Balances.Status.unlimitedAddon -> {
                view.planTitle.text = balances.currentPlan!!.title
                view.planValid.text = balances.currentPlan!!.validUntil!!.validityToString(view.context)
                view.planAmount.setTextColor(textColor)
                animateArcAndAmounts(color, view.planArc, view.planAmount, view.planTotal, isUnlimited)

            }
            Balances.Status.zeroGB -> {
                view.planTitle.text = balances.currentPlan!!.title
                view.planValid.text = balances.currentPlan!!.validUntil!!.validityToString(view.context)
                view.planAmount.setTextColor(textColor)
                view.planAmount.text = balances.currentPlan!!.remainingData!!.dataToStringFromGB(view.planAmount.context)
                view.planTotal.text = null
                // Draws a full arc, 1 of 1, and does not scale it to the plan's data.
                view.planArc.animateArc(color, 0f, 1f, 1f)
                view.planSecondDisclaimer.background = ContextCompat.getDrawable(view.context, R.drawable.bg_warning_balances_green)
                view.planSecondDisclaimer.setTextColor(ContextCompat.getColor(view.context, R.color.warningBackgroundGreenStroke))
                view.planFirstDisclaimer.background = ContextCompat.getDrawable(view.context, R.drawable.bg_warning_balances_green)
                view.planFirstDisclaimer.setTextColor(ContextCompat.getColor(view.context, R.color.warningBackgroundGreenStroke))
            }
            Balances.Status.suspended -> {
                view.planTitle.text = view.context.getString(R.string.plan_suspended_title)
                // Suspended, pay-as-you-go and limited-speed statuses show the status start date
                // in place of a validity date.
                view.planValid.text = balances.statusStartDate.dateStartedToString(view.context)
                view.planAmount.text = null
                view.planTotal.text = null
            }
            Balances.Status.payAsYouGo -> {
                view.planTitle.text = view.context.getString(R.string.plan_payasyougo_title)
                view.planTotal.text = null
                view.planValid.text = balances.statusStartDate.dateStartedToString(view.context)

                view.planAmount.setTextColor(ContextCompat.getColor(view.context, android.R.color.black))
                view.planAmount.text = view.context.getString(R.string.plan_payasyougo_format_price, balances.payAsYouGoPrice)
            }
            Balances.Status.limitedSpeed -> {
                view.planTitle.text = view.context.getString(R.string.plan_limitedspeed_title)
                view.planTotal.text = null
                view.planValid.text = balances.statusStartDate.dateStartedToString(view.context)
                view.planAmount.setTextColor(ContextCompat.getColor(view.context, android.R.color.black))
                // Counts up from 0 to speedLimit and rounds each frame's value before formatting
                // it, so only whole speeds are shown.
                0f.animateFloatNumber(balances.speedLimit, view.planAmount) {
                    view.planAmount.text = view.context.getString(R.string.plan_limitedspeed_speed, Math.round(it))
                }
            }
        }
        view.planTotal.gone(view.planTotal.text == "")
        view.planBuy.setText(R.string.plan_buy)
        // The recycler is refilled on every bind; see setupAdapter.
        view.planRecycler.apply {
            setupAdapter(this)
        }
        view.planBuy.setOnClickListener { EventBus.getDefault().post(PlanBuyEvent()) }
        // The listener is removed before isChecked is set, so restoring the stored state does not
        // post a CurrentPlanAutoRenewEvent. autoRenew must be non-null here.
        view.planAutorenew.apply {
            setOnCheckedChangeListener(null)
            isChecked = balances.autoRenew!!
            setOnCheckedChangeListener(listener)
        }

        val refreshedAt = balances.refreshedAt
        // refreshedAt is formatted with a pattern taken from a string resource; see
        // setupRefreshText.
        setupRefreshText(refreshedAt, view.planRefreshed)
        view.planRefreshedContainer.setOnClickListener {
            // rotateIcon sets isRefreshing before onPlanRefreshClick runs, so repeated taps during
            // the two-second spin are ignored.
            if (!isRefreshing) {
                view.planRefreshedIcon.rotateIcon()
                onPlanRefreshClick()
            }
        }
        // A null balance leaves the text empty and does not show a formatted zero.
        view.planBalance.text = balances.currentBalance?.moneyToString(view.context)
        view.planWalletBalance.text = balances.walletBalance?.moneyToString(view.context)
        view.planBalanceTopup.setOnClickListener {
            EventBus.getDefault().post(PlanTopupEvent())
        }
        // The emergency top-up button is passed to gone only when showEmergency is exactly false;
        // a null value keeps it shown.
        view.planBalanceTopupEmergency.gone(!(balances.showEmergency != false))
        view.planBalanceTopupEmergency.setOnClickListener {
            val emergencyCreditPrice = balances.emergencyCreditPrice
            // The tap does nothing while there is no price. Otherwise this displayer goes with the
            // event as its ProgressInterface.
            if (emergencyCreditPrice != null) {
                EventBus.getDefault().post(PlanTopupEmergencyEvent(emergencyCreditPrice, this))
            }
        }
        // The expand button exists only when there are additional plans to list.
        if (balances.additionalPlans.isNotEmpty()) {
            view.btnViewAllBalance.visibility = View.VISIBLE
        } else {
            view.btnViewAllBalance.visibility = View.GONE
        }

        view.btnViewAllBalance.setOnClickListener {
            // The toggle reads the recycler's current visibility, not a stored flag, and swaps the
            // arrow to match the new state.
            if (view.planRecycler.isShown) {
                view.planRecycler.visibility = View.GONE
                view.btnViewAllBalance.setCompoundDrawablesWithIntrinsicBounds(null, null, view.resources.getDrawable(R.drawable.ic_arrow_down), null)
            } else {
                view.planRecycler.visibility = View.VISIBLE
                view.btnViewAllBalance.setCompoundDrawablesWithIntrinsicBounds(null, null, view.resources.getDrawable(R.drawable.ic_arrow_up), null)
            }
        }

    }

    /**
     * Does nothing when there is no current plan. An unlimitedPlan whose figures are missing or -1
     * gets a full arc and no amounts. In every other case remainingData and maxData must be
     * non-null. Example: remaining 4 and max 10 draw the arc to 40%, count planAmount up to 4, and
     * count the "out of" text in planTotal up to 10; both counters are driven through planAmount.
     */
    private fun animateArcAndAmounts(color: Int, arc: DecoView, planAmount: TextView, planTotal: TextView, isUnlimited: Boolean) {
        val data = balances.currentPlan
        if (data != null) {
            if (balances.status == Balances.Status.unlimitedPlan) {
                if (isUnlimited) {
                    arc.animateArc(color, 0f, 1f, 1f)
                } else {
                    arc.animateArc(color, 0f, data.remainingData!!, data.maxData!!)
                    0f.animateFloatNumber(data.remainingData!!, planAmount) {
                        planAmount.text = it.dataToStringFromGB(planAmount.context)
                    }
                    0f.animateFloatNumber(data.maxData!!, planAmount) {
                        planTotal.text = planAmount.context.getString(R.string.pack_left_outOf, it.dataToStringFromGB(planAmount.context))
                        planTotal.gone(false)
                    }
                }
            } else {
                arc.animateArc(color, 0f, data.remainingData!!, data.maxData!!)
                0f.animateFloatNumber(data.remainingData!!, planAmount) {
                    planAmount.text = it.dataToStringFromGB(planAmount.context)
                }
                0f.animateFloatNumber(data.maxData!!, planAmount) {
                    planTotal.text = planAmount.context.getString(R.string.pack_left_outOf, it.dataToStringFromGB(planAmount.context))
                    planTotal.gone(false)
                }
            }
        }
    }


    override fun hide() {

    }

    /**
     * rotation sets an absolute angle, so the end action resets it to 0; otherwise the next spin
     * would already be at 720 and would not move. One spin is two full turns over 2000 ms.
     */
    private fun ImageView.rotateIcon() {
        isRefreshing = true
        animate().rotation(360f * 2).withEndAction {
            isRefreshing = false
            rotation = 0f
        }.setDuration(2000).start()
    }

    private fun setupRefreshText(refreshedAt: Long, textView: TextView) {
        // refreshedAt goes through the millis extension into a Joda DateTime, which is formatted
        // with the pattern held in the format_planRefresh string.
        val refreshTime = DateTime(refreshedAt.millis).toString(textView.context.getString(R.string.format_planRefresh))
        textView.text = textView.context.getString(R.string.plan_refreshed, refreshTime)
    }


    private fun setupAdapter(planRecycler: RecyclerView) {
        // The same adapter instance is kept across binds and is cleared before it is refilled, so
        // rebinding replaces the rows and does not append to them.
        planRecycler.adapter = adapter
        adapter.clear()
        adapter.addAll(balances.additionalPlans.map {
            // Each additional plan is wrapped with two flags: whether the overall status is
            // unlimitedAddon and whether it is unlimitedPlan.
            PackSliderDisplayer(it, balances.status == Balances.Status.unlimitedAddon, balances.status == Balances.Status.unlimitedPlan)
        })

    }

    val adapter = DelegateAdapter()

    /**
     * Created lazily so it can refer to itself. It posts the current plan (which must be
     * non-null), the stored autoRenew value, the toggled button, this displayer and the listener
     * itself, so that whoever handles the event gets them all.
     */
    private val listener: CompoundButton.OnCheckedChangeListener by lazy { CompoundButton.OnCheckedChangeListener { buttonView,isChecked ->
        EventBus.getDefault().post(CurrentPlanAutoRenewEvent(balances.currentPlan!!, balances.autoRenew, buttonView, this, listener))
    } }

    /**
     * Earlier series are deleted so that rebinding does not stack arcs. A totalAmount of 0 or less
     * leaves the arc empty. Otherwise the series spans 0 to totalAmount, starts at oldAmount and
     * moves to newAmount over 2000 ms; for example 0, 1, 1 fills the circle.
     */
    private fun DecoView.animateArc(color: Int, oldAmount: Float, newAmount: Float, totalAmount: Float) {
        deleteAll()
        if(totalAmount > 0f){
            val index = addSeries(SeriesItem.Builder(color)
                    .setRange(0f, totalAmount, oldAmount)
                    .setLineWidth(8.px)
                    .setInterpolator(AccelerateInterpolator())
                    .build())
            addEvent(DecoEvent.Builder(newAmount)
                    .setIndex(index)
                    .setDuration(2000)
                    .build())
        }
    }

    /**
     * Only a new selection has an effect: the index is saved through the outer callback and the
     * cards are swapped. Deselect and reselect are ignored.
     */
    private fun getListener(view: View): RoundTabLayout.TabSelectListener {
        return object : RoundTabLayout.TabSelectListener {
            override fun onTabSelected(position: Int) {
                setSelectedTabIndex(position)
                changeLayout(view)
            }

            override fun onTabDeselected(position: Int) {

            }

            override fun onTabReselected(position: Int) {

            }

        }
    }

    private fun changeLayout(view: View) {
        // Index 0 shows the offers card; any other index shows the balance card.
        if (getSelectedTabIndex() == 0) {
            view.card_offer.visibility = View.VISIBLE
            view.card_balance.visibility = View.GONE
        } else {
            view.card_offer.visibility = View.GONE
            view.card_balance.visibility = View.VISIBLE
        }
    }
}
