/*
 * Shows a date picker dialog, optionally followed by a time picker, and exposes the user's choice
 * as an RxJava Observable of Joda DateTime. The public entry chains the date dialog into the time
 * dialog with flatMap, so the time dialog opens only after a date is set, and it starts from that
 * date at midnight. The button labels on each dialog are looked up in the locale stored in
 * Preferences rather than in the context's current locale.
 */
package com.selsalix.amara.utilities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import io.reactivex.Observable
import java.util.Calendar
import java.util.Locale
import org.joda.time.DateTime

object MyDateUtils {

    fun getDateTimeObservable(
        initTime: DateTime,
        context: Context,
        withTime: Boolean
    ): Observable<DateTime> {
        // With time, each emitted date is fed into a new time-picker Observable. Without it, the
        // result holds midnight of the chosen day.
        return if (withTime) {
            getDatePickerObservable(initTime, context).flatMap { getTimePickerObservable(it, context) }
        } else {
            getDatePickerObservable(initTime, context)
        }
    }

    private fun getDatePickerObservable(initTime: DateTime, context: Context): Observable<DateTime> {
        return Observable.create { emitter ->
            val okBtn = getLocaleStringResource(Locale(Preferences.getCurrentLocale(context)), R.string.general_ok, context)
            val cancelBtn = getLocaleStringResource(Locale(Preferences.getCurrentLocale(context)), R.string.general_cancel, context)

            // Android's picker counts months from 0 while Joda counts from 1, hence the -1 here
            // and the +1 below: March is shown as 2 and stored back as 3. The time of day is reset
            // to 0 ms.
            val datePickerDialog = DatePickerDialog(context, DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                val time = initTime.toMutableDateTime()
                    .year().set(year)
                    .monthOfYear().set(month + 1)
                    .dayOfMonth().set(dayOfMonth)
                    .millisOfDay().set(0).toDateTime()
                // Emits only while the picker view is still shown.
                if (view.isShown) {
                    emitter.onNext(time)
                }
            }, initTime.year().get(), initTime.monthOfYear().get() - 1, initTime.dayOfMonth().get())

            // The dialog itself is passed as the click listener, so the buttons keep the dialog's
            // built-in set and cancel handling.
            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, okBtn, datePickerDialog)
            datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelBtn, datePickerDialog)
            // The latest selectable moment is one second before the dialog is built, so future
            // dates cannot be picked.
            datePickerDialog.datePicker.maxDate = Calendar.getInstance().timeInMillis - 1000
            datePickerDialog.show()
        }
    }

    private fun getLocaleStringResource(requestedLocale: Locale, resourceId: Int, context: Context): String {
        val result: String
        // The configuration is copied before its locale is changed, so the context's own resources
        // stay untouched.
        val config = Configuration(context.resources.configuration)
        config.setLocale(requestedLocale)
        result = context.createConfigurationContext(config).resources.getString(resourceId)
        return result
    }

    private fun getTimePickerObservable(initTime: DateTime, context: Context): Observable<DateTime> {
        // These labels are resolved when this Observable is built, which happens inside the
        // flatMap after a date is chosen.
        val okBtn = getLocaleStringResource(Locale(Preferences.getCurrentLocale(context)), R.string.general_ok, context)
        val cancelBtn = getLocaleStringResource(Locale(Preferences.getCurrentLocale(context)), R.string.general_cancel, context)
        // Only the hour and minute are replaced. The other fields come from initTime, which is
        // midnight when it comes from the date picker. The final true argument selects 24-hour
        // display.
        return Observable.create { emitter ->
            val timePickerDialog = TimePickerDialog(context, TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                emitter.onNext(
                    (initTime.toMutableDateTime()
                        .hourOfDay().set(hourOfDay))
                        .minuteOfHour().set(minute).toDateTime()
                )
            }, initTime.hourOfDay().get(), initTime.minuteOfHour().get(), true)

            timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, okBtn, timePickerDialog)
            timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelBtn, timePickerDialog)
            timePickerDialog.show()
        }
    }
}
