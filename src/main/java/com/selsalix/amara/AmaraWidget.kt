/*
 * Renders an account balance home-screen widget. onUpdate attaches an open-app click intent to
 * each placed widget and pushes that layout. It then requests balances through the app's Api
 * service when a login preference is stored, or shows the error state at once. A successful
 * response goes to setupItem, which chooses texts by plan status, and a failed one goes to
 * showError; all visible text is drawn into bitmaps by drawText and set on image views, with
 * strings resolved in the stored locale by getLocaleStringResource. Request subscriptions collect
 * in one CompositeDisposable, which onDeleted and onDisabled clear.
 */
package com.selsalix.amara

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import android.widget.RemoteViews
import com.selsalix.amara.api.Api
import com.selsalix.amara.model.Balances
import com.selsalix.amara.ui.activity.MainActivity
import com.selsalix.amara.utilities.dataToStringFromGB
import com.selsalix.amara.utilities.millis
import com.selsalix.amara.utilities.moneyToString
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Period

open class AmaraWidget : AppWidgetProvider() {

    /**
     * Holds the balance subscriptions started by getPlans so they can be disposed together.
     * clear() disposes them but leaves the container usable for later requests.
     */
    val disposable = CompositeDisposable()

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("navigation_home", "navigation_home")
        // One PendingIntent with request code 0 serves every widget id. FLAG_UPDATE_CURRENT
        // replaces the extras of a matching existing intent, and FLAG_IMMUTABLE stops senders from
        // altering it.
        val openApp = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        for (appWidgetId in appWidgetIds) {
            // Each id gets its own RemoteViews, because each widget is filled separately when its
            // own response arrives.
            val widgetView = RemoteViews(context.packageName, R.layout.amara_widget)
            widgetView.setOnClickPendingIntent(R.id.widgetWrapperHome, openApp)
            // Every placed widget is updated. The clickable layout is pushed before loading, so
            // it is tappable while balances load.
            appWidgetManager.updateAppWidget(appWidgetId, widgetView)
            // A stored login preference decides whether a request is made. Either path uses the
            // locale string from Preferences.getCurrentLocale.
            if (Preferences.loginPref.getValue(context) != null) {
                getPlans(context, appWidgetManager, appWidgetId, widgetView)
            } else {
                showError(
                    context, appWidgetManager, appWidgetId, widgetView, Locale(
                        Preferences.getCurrentLocale(
                            context
                        )
                    )
                )
            }
        }
    }


    /**
     * Requests balances for one widget id. No scheduler is set here, so the thread that runs the
     * callbacks is whatever getBalances is set up with. Each subscription is added to disposable
     * and leaves it only when the container is cleared.
     */
    private fun getPlans(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        remoteViews: RemoteViews
    ) {
        val defaultApiEndpoint = Config.defaultApiEndpoint
        // On success or error the same views, still carrying the click intent, are filled.
        Api.getAppService(context, defaultApiEndpoint).getBalances().subscribe({ balance ->
            setupItem(
                balance,
                context,
                appWidgetManager,
                appWidgetId,
                Locale(Preferences.getCurrentLocale(context)),
                remoteViews
            )
        }) {
            showError(
                context, appWidgetManager, appWidgetId, remoteViews, Locale(
                    Preferences.getCurrentLocale(
                        context
                    )
                )
            )
        }.addTo(disposable)

    }

    /**
     * Clears every stored subscription, not just those of the removed ids, so pending requests for
     * other placed widgets are dropped as well.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        disposable.clear()
    }


    /**
     * Runs when the last instance of the widget is removed, and drops any requests still pending.
     */
    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        disposable.clear()
    }


    /**
     * Switches the layout to its error state by showing the error wrapper and removing the content
     * wrapper. The localized message is drawn at 18 sp converted by getPx, with 10 px of width
     * slack. The whole RemoteViews is then pushed for the id.
     */
    fun showError(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        remoteViews: RemoteViews,
        locale: Locale
    ) {
        remoteViews.setViewVisibility(R.id.errorWraper, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.widgetWrapper, View.GONE)
        val text = getLocaleStringResource(locale, R.string.widget_errorLoading, context)
        val width = getPx(18, context)
        val errorBitmap = drawText(text, width, 10)
        remoteViews.setImageViewBitmap(R.id.errorTextImage, errorBitmap)
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
    }

    /**
     * Converts sp to pixels through scaledDensity, which includes the user's font scale. For
     * example, 18 sp at a scaledDensity of 2.5 gives 45f. Callers pass the result to drawText as
     * the text size.
     */
    fun getPx(inSp: Int, context: Context): Float {
        val r = context.resources
        return inSp * r.displayMetrics.scaledDensity
    }


    /**
     * Fills the layout from one Balances response and pushes it. Text sizes of 8, 10 and 12 sp are
     * computed once, and the balance label is drawn for every status. The when branch then sets
     * the title, validity, data amount, balance and data label images by status. An unmatched
     * status goes to showError, after which the warning icon is still set and the views are pushed
     * again.
     */
    fun setupItem(
        balances: Balances,
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        locale: Locale,
        widgetView: RemoteViews
    ) {
        val normalWidth = getPx(8, context)
        val normalBoldWidth = getPx(10, context)
        val normalLargeWidth = getPx(12, context)
        getLocaleStringResource(locale, R.string.widget_balance_label, context)
        // Fills the views that carry the click intent, with the error state hidden and the
        // content shown.
        widgetView.setViewVisibility(R.id.errorWraper, View.GONE)
        widgetView.setViewVisibility(R.id.widgetWrapper, View.VISIBLE)

        val balanceLabelBMW = drawText(
            getLocaleStringResource(
                locale,
                R.string.widget_balance_label,
                context
            ),
            normalWidth,
            10
        )
        widgetView.setImageViewBitmap(R.id.balanceLabel, balanceLabelBMW)

        when (balances.status) {

            // These three statuses need currentPlan to be present. The plan supplies the title,
            // the end time and the remaining data.
            Balances.Status.active, Balances.Status.unlimitedAddon, Balances.Status.unlimitedPlan -> {

                val currentPlan = balances.currentPlan!!

                val titleBitmap = drawText(currentPlan.title, normalBoldWidth, 2)
                widgetView.setImageViewBitmap(R.id.widgetPlanNameImage, titleBitmap)

                // Produces a relative phrase built from the valid or expired template, filled with
                // days and hours, or with hours and minutes.
                val validityStr = validityToStringWidget(
                    balances.currentPlan!!.validUntil,
                    context,
                    locale
                )
                val validityBMW = drawText(validityStr, normalWidth, 5)
                widgetView.setImageViewBitmap(R.id.widgetPlanExpireImage, validityBMW)

                // A negative remaining amount marks an unlimited pack
                if (balances.currentPlan!!.remainingData != null && balances.currentPlan!!.remainingData!! < 0) {
                    val unlimitedText =
                        getLocaleStringResource(locale, R.string.pack_unlimited, context)
                    val unlimitedBMW = drawText(unlimitedText, normalBoldWidth, 8)
                    widgetView.setImageViewBitmap(R.id.dataAmountImage, unlimitedBMW)
                } else {
                    // Zero or positive remaining data is formatted as an amount by
                    // dataToStringFromGB.
                    val dataText = dataToStringFromGB(balances.currentPlan!!.remainingData!!, context)
                    val dataBMW = drawText(dataText, normalBoldWidth, 8)
                    widgetView.setImageViewBitmap(R.id.dataAmountImage, dataBMW)
                }
                // The money balance is shown for every matched status, from currentBalance.
                val balanceText = moneyToString(balances.currentBalance, context)
                val balanceBMW = drawText(balanceText, normalBoldWidth, 8)
                widgetView.setImageViewBitmap(R.id.balanceAmountImage, balanceBMW)

                val dataLabel =
                    getLocaleStringResource(locale, R.string.plan_info_label_data, context)
                val dataLabelBMW = drawText(dataLabel, normalWidth, 5)
                widgetView.setImageViewBitmap(R.id.dataLabelImage, dataLabelBMW)
            }
            // No plan is read in this branch. The title comes from resources, and the date line
            // shows when the status began, taken from statusStartDate.
            Balances.Status.payAsYouGo -> {

                val titleText =
                    getLocaleStringResource(locale, R.string.plan_payasyougo_title, context)
                val titleBMW = drawText(titleText, normalLargeWidth, 2)
                widgetView.setImageViewBitmap(R.id.widgetPlanNameImage, titleBMW)

                val validityText = dateStartedToStringWidget(
                    balances.statusStartDate, context, locale
                )
                val validityBMW = drawText(validityText, normalWidth, 5)
                widgetView.setImageViewBitmap(R.id.widgetPlanExpireImage, validityBMW)

                // No data amount is shown for pay-as-you-go
                val dataText = " "
                val dataBMW = drawText(dataText, normalBoldWidth, 8)
                widgetView.setImageViewBitmap(R.id.dataAmountImage, dataBMW)

                val balanceText = moneyToString(balances.currentBalance, context)
                val balanceBMW = drawText(balanceText, normalBoldWidth, 8)
                widgetView.setImageViewBitmap(R.id.balanceAmountImage, balanceBMW)

                // The data amount and its label are both drawn as blanks, so the slots keep an
                // image but show no text.
                val dataLabel = " "
                val dataLabelBMW = drawText(dataLabel, normalWidth, 5)
                widgetView.setImageViewBitmap(R.id.dataLabelImage, dataLabelBMW)

            }

            // Laid out like suspended: the date line gives the status start date and the data
            // amount is a formatted zero. Only the title resource differs.
            Balances.Status.limitedSpeed -> {

                val titleText =
                    getLocaleStringResource(locale, R.string.plan_limitedspeed_title, context)
                val titleBMW = drawText(titleText, normalLargeWidth, 3)
                widgetView.setImageViewBitmap(R.id.widgetPlanNameImage, titleBMW)


                val validityText = dateStartedToStringWidget(
                    balances.statusStartDate, context, locale
                )
                val validityBMW = drawText(validityText, normalWidth, 5)
                widgetView.setImageViewBitmap(R.id.widgetPlanExpireImage, validityBMW)

                // Zero is formatted through the same helper as real amounts, so it matches their
                // units and style.
                val zeroData = dataToStringFromGB(0f, context)
                val dataBMW = drawText(zeroData, normalBoldWidth, 8)
                widgetView.setImageViewBitmap(R.id.dataAmountImage, dataBMW)

                val balanceText = moneyToString(balances.currentBalance, context)
                val balanceBMW = drawText(balanceText, normalBoldWidth, 8)
                widgetView.setImageViewBitmap(R.id.balanceAmountImage, balanceBMW)

                val dataLabel =
                    getLocaleStringResource(locale, R.string.plan_info_label_data, context)
                val dataLabelBMW = drawText(dataLabel, normalWidth, 5)
                widgetView.setImageViewBitmap(R.id.dataLabelImage, dataLabelBMW)

            }

            Balances.Status.suspended -> {

                val titleText =
                    getLocaleStringResource(locale, R.string.plan_suspended_title, context)
                val titleBMW = drawText(titleText, normalLargeWidth, 3)
                widgetView.setImageViewBitmap(R.id.widgetPlanNameImage, titleBMW)


                val validityText = dateStartedToStringWidget(
                    balances.statusStartDate, context, locale
                )
                val validityBMW = drawText(validityText, normalWidth, 5)
                widgetView.setImageViewBitmap(R.id.widgetPlanExpireImage, validityBMW)

                val zeroData = dataToStringFromGB(0f, context)
                val dataBMW = drawText(zeroData, normalBoldWidth, 8)
                widgetView.setImageViewBitmap(R.id.dataAmountImage, dataBMW)

                val balanceText = moneyToString(balances.currentBalance, context)
                val balanceBMW = drawText(balanceText, normalBoldWidth, 8)
                widgetView.setImageViewBitmap(R.id.balanceAmountImage, balanceBMW)

                val dataLabel =
                    getLocaleStringResource(locale, R.string.plan_info_label_data, context)
                val dataLabelBMW = drawText(dataLabel, normalWidth, 5)
                widgetView.setImageViewBitmap(R.id.dataLabelImage, dataLabelBMW)

            }

            else -> {
                // showError pushes the views once. Execution then continues below the when and
                // pushes them a second time with the warning icon set.
                showError(context, appWidgetManager, appWidgetId, widgetView, Locale(
                    Preferences.getCurrentLocale(
                        context
                    )
                ))
            }
        }

        // The warning icon follows showEmergency for every status, including the error path.
        if (balances.showEmergency) {
            widgetView.setViewVisibility(R.id.warningIcon, View.VISIBLE)
        } else {
            widgetView.setViewVisibility(R.id.warningIcon, View.GONE)
        }

        appWidgetManager.updateAppWidget(appWidgetId, widgetView)
    }

    /**
     * Renders one string as white, anti-aliased text on a transparent bitmap. The width is the
     * measured text width plus plusWidth pixels of slack; for example, text measuring 120 px with
     * a plusWidth of 8 gives a 128 px bitmap. StaticLayout wraps at that width, and the bitmap
     * takes the layout's total height, so any wrapped lines make it taller. ARGB_4444 stores 16
     * bits per pixel.
     */
    fun drawText(
        text: String,
        textSize: Float,
        plusWidth: Int
    ): Bitmap {
        val textWidth = getTextWidth(text, textSize)
        val width: Int = textWidth + plusWidth

        // Initialize the paint and set a bunch of options
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)
        textPaint.style = Paint.Style.FILL
        textPaint.color = Color.WHITE
        textPaint.textSize = textSize

        // Initialize the layout
        val staticLayout = StaticLayout(
            text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false
        )
        val height = staticLayout.height

        // Create a bitmap to utilize our existing stored bitmap logic
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(bitmap)

        // This is where draw the text itself
        canvas.drawColor(Color.TRANSPARENT)
        canvas.drawBitmap(bitmap, (0 * 2f), (0 * 2f), null)
        canvas.save()
        canvas.translate(0f, 0f)
        staticLayout.draw(canvas)
        canvas.restore()

        return bitmap

    }

    /**
     * Measures the tight pixel bounds of the glyphs with a plain Paint at the given size. Spaces
     * leave no ink, so a single space measures about 0 and its bitmap width is mostly plusWidth.
     */
    fun getTextWidth(text: String, textSize: Float): Int {
        val textPaint = Paint()
        textPaint.textSize = textSize
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        return bounds.width()
    }

    /**
     * Reads a string in the requested locale without changing the app's own configuration. The
     * configuration is copied, its locale is set, and a configuration context is created just for
     * this lookup. getText can carry styling, which toString drops.
     */
    fun getLocaleStringResource(requestedLocale: Locale, resourceId: Int, context: Context): String {
        val result: String
        val config = Configuration(context.resources.configuration)
        config.setLocale(requestedLocale)
        result = context.createConfigurationContext(config).getText(resourceId).toString()
        return result
    }

    /**
     * Builds the relative phrase for a plan's end time. Period and Duration always run from the
     * earlier instant to the later one, so both are non-negative whether the plan is valid or
     * expired. Whole days come from the Duration, and hours and minutes from the Period fields.
     * Examples: 2 days 5 hours gives day text, ", " and hour text; 3 hours 20 minutes gives hour
     * and minute text; 45 minutes gives minute text only.
     */
    fun validityToStringWidget(validUntil: Long, context: Context, locale: Locale): String {
        val validDate = DateTime(validUntil.millis)
        val nowDate = DateTime.now()
        var validityFormat = ""
        val validity: Period
        val validityDuration: org.joda.time.Duration
        if (validDate.isAfterNow) {
            validity = Period(nowDate, validDate)
            validityDuration = Duration(nowDate, validDate)
        } else {
            validity = Period(validDate, nowDate)
            validityDuration = Duration(validDate, nowDate)
        }

        if (validityDuration.standardDays > 0)
            validityFormat = daysToStringWidget(validityDuration.standardDays, context, locale) + ", " + hoursToStringWidget(
                validity.hours,
                context,
                locale
            )
        else if (validity.hours > 0) validityFormat = hoursToStringWidget(validity.hours, context, locale) + ", " + minutesToStringWidget(
            validity.minutes,
            context,
            locale
        )
        else validityFormat = minutesToStringWidget(validity.minutes, context, locale)
        // isAfterNow is read again to choose between the valid and expired templates, and the
        // chosen template is filled with the phrase.
        val validityStringFormat = getLocaleStringResource(
            locale, if (validDate.isAfterNow)
                R.string.validity_valid else R.string.validity_expired, context
        )
        return String.format(Locale("en"), validityStringFormat, validityFormat)
    }

    /**
     * Formats the date a status began. The date pattern and the template are read from the
     * context's current resources, not through getLocaleStringResource. Month and day names use
     * English symbols.
     */
    fun dateStartedToStringWidget(time: Long, context: Context, locale: Locale): String {
        val dateStyle = SimpleDateFormat(context.getString(R.string.plan_limitedspeed_format), Locale("en"))
        val dateString = dateStyle.format(Date(time.millis))
        return String.format(
            Locale("en"), context.getString(
                R.string
                    .plan_limitedspeed_start
            ), dateString
        )
    }

    /**
     * The singular resource is chosen only when amount is exactly 1, so 0 and 2 both take the
     * plural. hoursToStringWidget and minutesToStringWidget use the same rule. The template comes
     * from the requested locale but is filled under Locale("en"), so the number is written in
     * Western digits.
     */
    fun daysToStringWidget(amount: Long, context: Context, locale: Locale): String {
        val stringFormat = getLocaleStringResource(
            locale, if (amount == 1L) R.string.validity_day else
                R.string.validity_days, context
        )
        return String.format(Locale("en"), stringFormat, amount)
    }

    fun hoursToStringWidget(amount: Int, context: Context, locale: Locale): String {
        val stringFormat = getLocaleStringResource(
            locale, if (amount == 1) R.string.validity_hour else R
                .string.validity_hours, context
        )
        return String.format(Locale("en"), stringFormat, amount)
    }

    fun minutesToStringWidget(amount: Int, context: Context, locale: Locale): String {
        val stringFormat = getLocaleStringResource(
            locale, if (amount == 1) R.string.validity_minute else
                R.string
                    .validity_minutes, context
        )
        return String.format(Locale("en"), stringFormat, amount)
    }


}
