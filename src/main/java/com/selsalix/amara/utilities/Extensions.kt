/*
 * Collects top-level helpers and extension functions used across the app. They cover RxJava
 * operators that drive a ProgressInterface or a SwipeRefreshLayout while a stream runs,
 * observables that validate form fields as the user types, and formatters that turn data amounts,
 * money, dates and remaining time into strings from string resources. The rest are view, scroll,
 * keyboard, animation, WebView and location conveniences. Many helpers come as a plain function
 * plus an @JvmName extension that forwards to it, so both call styles share one implementation.
 * Time inputs are in seconds and go through the millis property before reaching SimpleDateFormat
 * or Joda-Time, and the formatters pass an English locale, so digits and separators do not follow
 * the device locale.
 */
package com.selsalix.amara.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.MapView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import com.selsalix.amara.Preferences
import com.selsalix.amara.R
import com.selsalix.amara.api.Api
import com.selsalix.amara.model.LatLong
import com.selsalix.amara.ui.adapter.ViewType
import com.selsalix.amara.ui.fragment.FirstLevelFragment
import com.selsalix.amara.view.FloatingLabelEditText
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.ReplaySubject
import java.net.NetworkInterface
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Period

/** Run the action with this cast to the type if this is of that type,
 * examples
 * val stringResult = character.letInstance<String> { text ->
 *    "This string is from a character: $text"
 *  }
 * val numberResult = character.letInstance<Int> { Integer ->
 *     "This integer is from a character: $Integer"
 * }
 * Please know that if the character is not a string or a int, the return value will be a null
 **/
inline fun <reified T> Any.letInstance(action: (T) -> Any?): Any? {
    // The reified type makes this is-check real at runtime. A null result can mean either that the
    // type did not match or that the action itself returned null.
    return if (this is T) {
        action(this)
    } else {
        null
    }
}

/**
 * Returns this cast to T when it is a T, else null. For example 5.ifInstance<Int>() gives 5, while
 * 5.ifInstance<String>() gives null.
 */
inline fun <reified T> Any.ifInstance(): T? {
    return if (this is T) {
        this
    } else {
        null
    }
}

/** Used for handling the progress view when doing one time observables */
fun Completable.withProgress(progressInterface: ProgressInterface): Completable {
    // show runs when a subscriber attaches. doOnTerminate fires on both completion and error, so
    // an error also hides the progress, not only a normal completion.
    return doOnSubscribe {
        progressInterface.show()
    }
        .doOnComplete {
            progressInterface.hide()
        }
        .doOnTerminate {
            progressInterface.hide()
        }
}

/** Show the progress using a swipe refresh widget */
fun <T> Observable<T>.withProgress(
    refresh: SwipeRefreshLayout,
    disposable: CompositeDisposable?
): Observable<T> {

    // This subject is a one-shot signal that mirrors the source. Its own subscription, made right
    // here, drives the refresh spinner on the main thread.
    val subject = BehaviorSubject.create<T>()

    // doOnSubscribe sits after subscribeOn, so it runs during the subscribe call below. The
    // spinner therefore turns on as soon as withProgress is called, not when the returned
    // Observable is subscribed.
    val subDisposable = subject
        .subscribeOn(AndroidSchedulers.mainThread())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe {
            refresh.isRefreshing = true
        }
        .doOnError {
            refresh.isRefreshing = false
        }
        .doOnComplete {
            refresh.isRefreshing = false
        }
        .doOnDispose {
            refresh.isRefreshing = false
        }
        .subscribe({}, Throwable::printStackTrace)

    // Adding to the caller's CompositeDisposable lets a screen clear the spinner subscription
    // along with its other work. With null, only the dispose hook on the returned stream releases
    // it.
    disposable?.also {
        subDisposable.addTo(disposable)
    }

    // The first item from the source completes the subject, which stops the spinner. Later items
    // pass through unchanged but no longer affect the spinner.
    return doOnNext {
        subject.onNext(it)
        subject.onComplete()
    }.doOnError {
        // An error is forwarded into the subject only while the subject is still open, so an error
        // arriving after the first value leaves it alone.
        if (!subject.hasComplete()) subject.onError(it)
    }.doOnDispose {
        // Disposing the returned stream also disposes the spinner subscription, whose doOnDispose
        // turns the spinner off.
        subDisposable.dispose()
    }
}

/** Split the range into the given amount of evenly spaced values, the last one always being the end of the range */
fun ClosedRange<Double>.steps(amountOfSteps: Int): List<Double> {
    // The gap is the range width divided by amountOfSteps - 1. For 0.0..1.0 with 5 steps it is
    // 0.25, giving 0.0, 0.25, 0.5, 0.75 and 1.0.
    val list = step((endInclusive - start) / (amountOfSteps - 1)).toMutableList()
    // Floating-point sums can land slightly under the end, or slightly over it so that step drops
    // that value. Either way the last element is overwritten with endInclusive.
    if (list.last() < endInclusive) {
        list[list.lastIndex] = endInclusive
    }
    return list
}

/** Values from the start of the range up to its end, increasing by step */
fun ClosedRange<Double>.step(step: Double): Iterable<Double> {
    // Non-finite ends or a step of zero or less throw IllegalArgumentException before any value is
    // produced.
    require(start.isFinite())
    require(endInclusive.isFinite())
    require(step > 0.0) { "Step must be positive, was: $step." }
    // Lazily adds step to the previous value, starting at start, and stops before the first value
    // above endInclusive. When start is already greater than the end, only start is produced.
    val sequence = generateSequence(start) { previous ->
        if (previous == Double.POSITIVE_INFINITY) return@generateSequence null
        val next = previous + step
        if (next > endInclusive) null else next
    }
    return sequence.asIterable()
}

/**
 * Uses the same spinner wiring as the Observable version, but it is driven by the Completable's
 * completion or error instead of a first value.
 */
fun Completable.withProgress(
    refresh: SwipeRefreshLayout,
    disposable: CompositeDisposable?
): Completable {

    // The element type is Any because this subject is only ever completed or errored from the
    // source.
    val subject = BehaviorSubject.create<Any>()

    val subDisposable = subject
        .subscribeOn(AndroidSchedulers.mainThread())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe {
            refresh.isRefreshing = true
        }
        .doOnError {
            refresh.isRefreshing = false
        }
        .doOnNext {
            refresh.isRefreshing = false
        }
        .doOnComplete {
            refresh.isRefreshing = false
        }
        .doOnTerminate {
            refresh.isRefreshing = false
        }
        .doOnDispose {
            refresh.isRefreshing = false
        }
        .subscribe({}, Throwable::printStackTrace)

    disposable?.also {
        subDisposable.addTo(disposable)
    }

    // Completion and error of the source are forwarded into the subject. That terminates the
    // spinner subscription and sets isRefreshing to false.
    return doOnComplete {
        subject.onComplete()
    }.doOnError {
        subject.onError(it)
    }.doOnDispose {
        subDisposable.dispose()
    }
}

/** this will let you subscribe to a textview to make sure all textviews are filled
 * with a true or false depending on if there is information on all fields */
fun areNotEmptyObservable(vararg fields: FloatingLabelEditText): Observable<Boolean> {
    // Looks up the inner TextInputEditText of each FloatingLabelEditText by id. textChanges emits
    // the current text on subscribe, so combineLatest emits right away and then once per edit in
    // any field. The result is true when no field is blank, so whitespace-only text counts as
    // empty.
    return Observable.combineLatest(fields.map { field ->
        RxTextView.textChanges(field.findViewById<TextInputEditText>(R.id.floatingLabelEditText))
    }, { textChanged ->
        textChanged.filterIsInstance<CharSequence>().none { it.isBlank() }
    })
}

/**
 * The vararg function and this array extension both compile to a static method taking
 * FloatingLabelEditText[]. The JvmName keeps their JVM signatures apart.
 */
@JvmName("areNotEmptyObservableOf")
fun Array<FloatingLabelEditText>.areNotEmptyObservable(): Observable<Boolean> = areNotEmptyObservable(*this)

/**
 * Runs the same blank check on plain EditText fields, observed directly.
 */
fun areNotEmptyObservable(vararg fields: EditText): Observable<Boolean> {
    return Observable.combineLatest(fields.map { field ->
        RxTextView.textChanges(field)
    }, { textChanged ->
        textChanged.filterIsInstance<CharSequence>().none { it.isBlank() }
    })
}

/**
 * Emits true only when the latest value of every source is true. Nothing is emitted until each
 * source has emitted at least once.
 */
fun combineBooleanObservables(vararg items :Observable<Boolean>):Observable<Boolean>{
    return Observable.combineLatest(items, {
        it.filterIsInstance<Boolean>().all { it }
    })
}


/**
 * Checks a date typed as yyyy-MM-dd one keystroke at a time and inserts the dashes itself.
 * event.before() == 0 means text was added rather than deleted, so no dash is re-added while the
 * user backspaces. It sets or clears the field error to match the result, and lengths other than
 * 4, 7 and 10 count as valid.
 */
fun validDateObservable(
    event: TextViewTextChangeEvent,
    input: FloatingLabelEditText
): Boolean {

    var valid = true

    val cal = Calendar.getInstance()

    val text = event.text().toString()

    val year = cal.get(Calendar.YEAR)

    when {
        // Typing 2019 (when it lies between 1900 and the current year) turns the text into "2019-"
        // and moves the cursor to its end.
        text.length == 4 && event.before() == 0 -> {
            // validate year between 1900 and the current year
            if (text.toInt() in 1900..year) {
                (text + "-").also {
                    input.setText(it)
                    input.setSelection(it.length)
                }
            } else {
                valid = false
            }
        }
        text.length == 7 && event.before() == 0 -> {
            // validate month
            val input2 = text.substring(5)
            // Characters 5 and 6 are the month, the part after "yyyy-". For example "2019-05"
            // becomes "2019-05-".
            if (input2.toInt() in 1..12) {
                (text + "-").also {
                    input.setText(it)
                    input.setSelection(it.length)
                }
            } else {
                valid = false
            }
        }
        text.length == 10 -> {
            // validate day of month
            val input3 = text.substring(8)
            // Characters 8 and 9 are the day, checked against 1..31 whatever the month.
            if (input3.toInt() in 1..31) {
                valid = true
            } else {
                valid = false
            }
        }
    }

    // The error is shown or cleared on every call, so fixing the text removes an earlier error.
    if (!valid) {
        input.error = input.resources.getString(R.string.error_invalid_date)
    } else {
        input.error = null
    }

    return valid
}

@Deprecated("don't use this please", ReplaceWith("BehaviorSubject.create<T>()", "io.reactivex.subjects.BehaviorSubject"))
fun <T> createSubject(): BehaviorSubject<T> {
    // A BehaviorSubject created this way has no initial value, so subscribers get nothing until
    // the first onNext.
    val sub = BehaviorSubject.create<T>()
    return sub
}


/**
 * Amounts of 1024 MB or more are shown in GB with two decimals, smaller ones in whole MB. For
 * example 1536 gives "1.50" in the GB format and 512 gives "512" in the MB format. The number is
 * formatted first and then inserted as a string into the resource format.
 */
fun dataToStringFromMB(amount: Long, context: Context): String {
    return if (amount >= 1024) {
        String.format(
            Locale("en"),
            context.getString(R.string.format_data_gb),
            Formatter().format(Locale("en"), "%.2f", amount / 1024f)
                .toString()
        )
    } else {
        String.format(
            Locale("en"),
            context.getString(R.string.format_data_mb),
            Formatter().format(Locale("en"), "%.0f", amount.toFloat())
                .toString()
        )
    }
}

/**
 * Converts GB to MB by multiplying by 1024 and rounding, then reuses the MB formatter. For example
 * 0.5f becomes 512 and is shown in MB, and 1.5f becomes 1536 and is shown as 1.50 GB.
 */
fun dataToStringFromGB(amount: Float, context: Context): String {
    val gigsToMegs = ((amount * 1024).roundToLong())
    return dataToStringFromMB(gigsToMegs, context)
}

/**
 * The extension and the plain function would both compile to a static (float, Context) method, and
 * the JvmName separates them.
 */
@JvmName("dataToStringFromGBOf")
fun Float.dataToStringFromGB(context: Context): String = dataToStringFromGB(this, context)


/**
 * seconds is a Unix time in seconds. The millis property multiplies it by 1000 before it reaches
 * Date.
 */
fun dateToString(format: String, seconds: Long): String {
    val sdf = SimpleDateFormat(format, Locale("en"))
    val dateTime = seconds.millis
    return sdf.format(Date(dateTime))
}

@JvmName("dateToStringOf")
fun String.dateToString(seconds: Long): String = dateToString(this, seconds)

/**
 * Zero is shown as 0.00. Any other amount is rounded to a whole number with comma grouping, using
 * DecimalFormat's default half-even rounding. For example 1234567.8 gives 1,234,568, which is then
 * placed in the currency format string.
 */
fun moneyToString(amount: Double, context: Context): String {
    val formatter = (NumberFormat.getNumberInstance(Locale("en")) as DecimalFormat)
    if (amount == 0.00) {
        formatter.applyPattern("0.00")
    } else {
        formatter.applyPattern("#,###,###")
    }
    val formatted = formatter.format(amount).toString()
    return String.format(
        Locale("en"),
        context.getString(R.string.format_currency),
        formatted
    )
}

@JvmName("moneyToStringOf")
infix fun Double.moneyToString(context: Context): String = moneyToString(this, context)

/**
 * The singular resource is used only for exactly 1, and the plural one for every other amount,
 * including 0. The amount itself is the format argument.
 */
fun daysToString(amount: Long, context: Context): String {
    val id =
        if (amount == 1L) {
            R.string.validity_day
        } else {
            R.string.validity_days
        }

    return String.format(
        Locale("en"),
        context.getString(id),
        amount
    )
}

/**
 * Chooses the singular or plural resource with the same rule as daysToString, applied to hours.
 */
fun hoursToString(amount: Int, context: Context): String {
    val id =
        if (amount == 1) {
            R.string.validity_hour
        } else {
            R.string.validity_hours
        }

    return String.format(
        Locale("en"),
        context.getString(id),
        amount
    )
}

/**
 * Chooses the singular or plural resource with the same rule as daysToString, applied to minutes.
 */
fun minutesToString(amount: Int, context: Context): String {
    val id =
        if (amount == 1) {
            R.string.validity_minute
        } else {
            R.string.validity_minutes
        }

    return String.format(
        Locale("en"),
        context.getString(id),
        amount
    )
}

/**
 * Sets the pool capacity to zero for each ViewType ordinal, so detached holders of those view
 * types are discarded instead of reused. The pool is keyed by view type id, so this only covers
 * adapters whose view types are ViewType ordinals.
 */
fun RecyclerView.removeRecyclingForAllViewTypes() {
    ViewType.values().forEach {
        recycledViewPool.setMaxRecycledViews(it.ordinal, 0)
    }
}

/**
 * time is in seconds. Both the date pattern and the sentence it is inserted into come from string
 * resources.
 */
fun dateStartedToString(time: Long, context: Context): String {
    val sdf = SimpleDateFormat(context.getString(R.string.plan_limitedspeed_format), Locale("en"))
    val dateTime = time.millis
    val dateStr = sdf.format(Date(dateTime))
    return String.format(
        Locale("en"),
        context.getString(R.string.plan_limitedspeed_start),
        dateStr
    )
}

@JvmName("dateStartedToStringOf")
fun Long.dateStartedToString(context: Context): String = dateStartedToString(this, context)

/**
 * Describes how far time (in seconds) is from now, without a sign. Period splits the gap into
 * fields, while Duration gives whole days, so the day count is not cut off at a month. For example
 * 3 days 5 hours gives days and hours, or only days when trim is true. 2 hours 30 minutes gives
 * hours and minutes, and anything under an hour gives only minutes.
 */
fun expiresToString(time: Long, context: Context, trim: Boolean): String {
    val dateTime = time.millis
    val expired = DateTime(dateTime)
    val now = DateTime.now()
    // The earlier instant always goes first, so Period and Duration come out non-negative for both
    // past and future times.
    val period = if (expired.isAfterNow) {
        Period(now, expired)
    } else {
        Period(expired, now)
    }
    val duration = if (expired.isAfterNow) {
        Duration(
            now,
            expired
        )
    } else {
        Duration(
            expired,
            now
        )
    }
    var result: String
    when {
        duration.standardDays > 0 -> {
            val days = daysToString(duration.standardDays, context)
            val hours = hoursToString(period.hours, context)
            result = if (trim) days else days + ", " + hours
        }
        // period.hours is only the hours field of the gap. For example 26 hours already took the
        // first branch as 1 day, with 2 shown as the hours part.
        period.hours > 0 -> {
            val hours = hoursToString(period.hours, context)
            val minutes = minutesToString(period.minutes, context)
            result = if (trim) hours else hours + ", " + minutes
        }
        else -> {
            result = minutesToString(period.minutes, context)
        }
    }
    return result
}

/**
 * Builds the same days, hours and minutes text as expiresToString without trimming. It then wraps
 * that text in the valid or the expired string, depending on whether validUntil (in seconds) is
 * still in the future.
 */
fun validityToString(validUntil: Long, context: Context): String {
    val validUntilDate = validUntil.millis
    val expired = DateTime(validUntilDate)
    val now = DateTime.now()
    val period = if (expired.isAfterNow) {
        Period(now, expired)
    } else {
        Period(expired, now)
    }
    val duration = if (expired.isAfterNow) {
        Duration(
            now,
            expired
        )
    } else {
        Duration(
            expired,
            now
        )
    }
    val timeStr = when {
        duration.standardDays > 0 -> {
            val days = daysToString(duration.standardDays, context)
            val hours = hoursToString(period.hours, context)
            "$days, $hours"
        }
        period.hours > 0 -> {
            val hours = hoursToString(period.hours, context)
            val minutes = minutesToString(period.minutes, context)
            "$hours, $minutes"
        }
        else -> {
            minutesToString(period.minutes, context)
        }
    }
    // The same isAfterNow test that ordered the Period arguments also picks the wording here.
    val id =
        if (expired.isAfterNow) {
            R.string.validity_valid
        } else {
            R.string.validity_expired
        }
    return String.format(Locale("en"), context.getString(id), timeStr)
}

@JvmName("validityToStringOf")
fun Long.validityToString(context: Context): String = validityToString(this, context)

fun Context.showToast(resId: Int) {
    Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}

/**
 * Kotlin's toString on a null String? yields the text "null", so a null message still shows a
 * toast.
 */
fun Context.showToast(msg: String?) {
    Toast.makeText(this, msg.toString(), Toast.LENGTH_SHORT).show()
}

/**
 * Pops once for each entry counted when the block runs on the UI thread. popBackStack is
 * asynchronous, so the pops take effect after this returns. When the fragment has no activity,
 * nothing happens.
 */
fun FirstLevelFragment.clearBackStack() {
    activity?.runOnUiThread {
        repeat(childFragmentManager.backStackEntryCount) {
            childFragmentManager.popBackStack()
        }
    }
}

//Get direct view children of viewgroup
fun ViewGroup.children(): List<View> =
    (0 until childCount).map {
        // Returns only direct children, in child index order, with no recursion.
        getChildAt(it)
    }

/**
 * Recursively walks the view tree, disabling every descendant while paused and enabling it
 * otherwise. TextView subclasses such as Button and EditText get the paused color or plain black.
 * Nested groups are both toggled themselves and descended into.
 */
fun ViewGroup.colorPause(isPaused: Boolean) {
    children().forEach {
        it.isEnabled = !isPaused
        if (it is TextView) {
            it.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (isPaused) R.color.pausedPlanPrimary else android.R.color.black
                )
            )
        }
        if (it is ViewGroup) {
            it.colorPause(isPaused)
        }
    }
}

//Extension Property to get total pixels from dp
val Int.px: Float
    get() = this * Resources.getSystem().displayMetrics.density

/**
 * Builds a GradientDrawable background and, when asked, wraps it in a RippleDrawable tinted with
 * the theme's colorControlHighlight. When radii is given, it sets a separate radius for each
 * corner, overriding the single radius. A borderColor of 0 means no stroke. With
 * backgroundColorEnd the fill is a left-to-right gradient; without it the same color is set twice,
 * which gives a flat fill.
 */
fun View.setRippleBackground(
    backgroundColor: Int,
    backgroundColorEnd: Int? = null,
    radius: Float,
    showRipple: Boolean = false,
    isBorderless: Boolean = false,
    borderColor: Int = 0,
    borderWidth: Int = 1.px.toInt(),
    radii: FloatArray? = null
) {
    val shape = GradientDrawable()
    shape.cornerRadius = radius
    radii?.let {
        shape.cornerRadii = radii
    }
    if (borderColor != 0) {
        shape.setStroke(
            borderWidth,
            borderColor
        )
    }
    backgroundColorEnd?.let {
        shape.orientation = GradientDrawable.Orientation.LEFT_RIGHT
        shape.colors = intArrayOf(backgroundColor, backgroundColorEnd)
    } ?: run {
        shape.colors = intArrayOf(backgroundColor, backgroundColor)
    }

    // RippleDrawable needs Lollipop, so on older versions the plain shape is used even when
    // showRipple is true.
    if (showRipple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val outValue = TypedValue()
        val rippleColor: Int =
            if (context.theme.resolveAttribute(R.attr.colorControlHighlight, outValue, true)) {
                outValue.data
            } else {
                0
            }
        // A single empty state set matches every state, so the ripple always uses this one color.
        val colorStateList = ColorStateList(
            arrayOf(IntArray(0)),
            intArrayOf(rippleColor)
        )
        // With isBorderless the mask is null. Otherwise the shape is both the content and the
        // mask, which clips the ripple to the rounded outline.
        background =
            if (isBorderless) {
                RippleDrawable(colorStateList, null, shape)
            } else {
                RippleDrawable(colorStateList, shape, shape)
            }

    } else {
        background = shape
    }
}

/** this will let you read the Object saved in the bundle as json */
@Deprecated("use Bundle.getJson", ReplaceWith("Bundle.getJson"))
fun <T> Bundle.getValue(key: String, clazz: Class<T>): T? {
    // Returns null when no string is stored under key; otherwise Gson parses the stored JSON into
    // clazz.
    val gson = Gson()

    val objStr = getString(key)
    if (objStr == null) {
        return null
    } else {
        val obj = gson.fromJson(
            objStr,
            clazz
        )
        return obj
    }
}

@Deprecated("use Bundle.putJson", ReplaceWith("Bundle.putJson"))
fun <T> Bundle.setValue(key: String, value: T) {
    val gson = Gson()
    putString(key, gson.toJson(value))
}

/**
 * Unlike getValue, this takes the type from the reified T through a TypeToken, so generic types
 * such as List<Foo> keep their element type.
 */
inline fun <reified T> Bundle.getJson(key: String): T? {
    val gson = Gson()
    val objStr = getString(key) ?: return null
    return gson.fromJson(objStr)
}

/**
 * The anonymous TypeToken subclass captures T's full generic type at the call site. That only
 * works because the function is inline and T is reified.
 */
inline fun <reified T> Gson.fromJson(json: String): T =
    this.fromJson(json, object : TypeToken<T>() {}.type)

/**
 * Stores the value as a JSON string, which getJson with the same key and type reads back.
 */
fun <T> Bundle.putJson(key: String, value: T) {
    val gson = Gson()
    putString(key, gson.toJson(value))
}

/** this will let you read the Object saved in the intent as json */
fun <T> Intent.getValue(key: String, clazz: Class<T>): T? {
    val gson = Gson()

    val objStr = getStringExtra(key)
    if (objStr == null) {
        return null
    } else {
        val obj = gson.fromJson(
            objStr,
            clazz
        )
        return obj
    }
}

/** this will let you save the Object in the intent as json */
fun <T> Intent.setValue(key: String, value: T) {
    val gson = Gson()
    putExtra(key, gson.toJson(value))
}

/** this is a Nested Scroll View extension that smooth scrolls to the field
 * and requests its focus after a short delay
 **/
fun NestedScrollView.focusField(field: View) {
    // density.toInt() truncates, so at density 2.75 the margin is 16 px rather than 22. field.top
    // is measured from the field's own parent, and the target is clamped at 0.
    val margin = resources.displayMetrics.density.toInt() * 8
    smoothScrollTo(
        0, Math.max(
            field.top - margin,
            0
        )
    )
    // The 300 ms delay lets the smooth scroll run before the focus request.
    postDelayed({
        field.requestFocus()
    }, 300)
}

/** Roll a NestedScrollView to the top of the view **/
fun NestedScrollView.scrollToTop(smooth: Boolean = true) {
    // Posted so it runs after pending layout, when height and scrollY are current. With no
    // children, nothing happens.
    post {
        if (childCount > 0) {
            val lastChild = getChildAt(0)
            val bottom =
                lastChild.top + paddingTop - (scrollY + height)
            if (smooth) smoothScrollBy(
                0, bottom
            ) else scrollBy(
                0, bottom
            )
        }

    }
}

/** Roll a NestedScrollView to the bottom of the view **/
fun NestedScrollView.scrollToBottom(smooth: Boolean = true) {
    // Posted so it runs after layout. The distance is the last child's bottom plus the bottom
    // padding, minus the viewport's current bottom edge (scrollY + height). For example, a content
    // bottom of 2000 with scrollY 500 and height 800 scrolls by 700.
    post {
        val lastChild = getChildAt(childCount - 1)
        val bottom =
            lastChild.bottom + paddingBottom - (scrollY + height)
        if (smooth) smoothScrollBy(
            0, bottom
        ) else scrollBy(
            0, bottom
        )
    }
}

/** Roll a ScrollView to the bottom of the view **/
fun ScrollView.scrollToBottom(smooth: Boolean = true) {
    // Uses the same calculation and posting as the NestedScrollView version, for a plain
    // ScrollView.
    post {
        val lastChild = getChildAt(childCount - 1)
        val bottom =
            lastChild.bottom + paddingBottom - (scrollY + height)
        if (smooth) smoothScrollBy(
            0, bottom
        ) else scrollBy(
            0, bottom
        )
    }
}

/** have a list of Objects and find the index of the first Object of type R,
 * or null if there is none **/
inline fun <reified R> List<*>.findIndexOfInstance(): Int? {
    // indexOfFirst returns -1 when nothing matches, which is turned into null here.
    val index = indexOfFirst { it is R }
    if (index >= 0) {
        return index
    } else {
        return null
    }
}

/**
 * Each message goes through the single-message overload with the same receiver, so they all share
 * one tag.
 */
fun Any.logError(vararg messages: Any?) {
    messages.forEach {
        logError(it)
    }
}

/**
 * A String receiver is used as the tag itself; any other receiver gives its class's simple name. A
 * receiver whose class has an empty simple name falls back to the enclosing class. Collections,
 * Intents and Bundles are expanded into one log call per element, extra or key. Anything else is
 * logged with toString and also sent to Crashlytics. Exceptions raised inside are caught and
 * printed instead of reaching the caller.
 */
fun Any.logError(message: Any?) {
    try {
        var TAG = if (this is String) {
            this
        } else {
            this::class.java.simpleName
        }
        if (TAG.isNullOrEmpty()) {
            if (this::class.java.enclosingClass != null) {
                TAG = this::class.java.enclosingClass.simpleName
            }
        }
        // A null message falls to the else branch.
        when (message) {
            is String -> {
                Log.e(
                    TAG,
                    message
                )
            }

            is Collection<*> -> {
                Log.e(
                    TAG,
                    "---print collection---"
                )
                message.forEach {
                    logError(it)
                }
                Log.e(
                    TAG,
                    "---end print collection---"
                )


            }

            is Throwable -> {
                Log.e(
                    TAG,
                    message.toString()
                )
                message.printStackTrace()
            }
            is Intent -> {
                val action = message.action
                if (!action.isNullOrBlank()) {
                    Log.e(
                        TAG,
                        action
                    )
                }
                // data and extras go through the vararg overload. The Uri is logged by toString,
                // and the Bundle is logged key by key.
                logError(message.data, message.extras)
            }

            is Bundle -> {
                message.keySet().forEach {
                    logError("$it ${message.get(it)}")
                }
            }
            else -> {
                Log.e(
                    TAG,
                    message.toString()
                )
                // The value is sent to Crashlytics as JSON. If serializing it throws, its toString
                // is sent instead.
                try {
                    FirebaseCrashlytics.getInstance().log(Api.gSon.toJson(message))
                } catch (e: Exception) {
                    message?.toString()?.let {
                        FirebaseCrashlytics.getInstance().log(it)
                    }
                }
            }

        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

}


/** Adding a animation for a view
 *  this will start invisible and if it is already visible do nothing **/
fun View.animateIn(animRes: Int) {
    // Runs only when the view is not already VISIBLE, so repeated calls do not restart the
    // animation. Visibility is set first so the animation is drawn.
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
        startAnimation(AnimationUtils.loadAnimation(context, animRes))
    }
}


/** Adding a animation for a view
 *  this will start visible and if it is already out do nothing
 *  then use a animation listener added to the anim to set the
 *  view afterwards to gone **/
fun View.animateOut(animRes: Int) {
    // GONE is set only in onAnimationEnd, so the view stays visible while the exit animation
    // plays. A view that is already GONE is left alone.
    if (visibility != View.GONE) {
        val anim = AnimationUtils.loadAnimation(context, animRes)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
                // Nothing
            }

            override fun onAnimationEnd(animation: Animation?) {
                visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation?) {
                // Nothing
            }

        })
        startAnimation(anim)
    }
}

/**
 * Passes this as the parent so the layout params are resolved against it. With attachToRoot false
 * (the default), the returned view is the inflated root and is not yet added to this group.
 */
fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

/** this will check to see if the phone is online or not **/
fun isOnline(context: Context): Boolean {
    // activeNetworkInfo is null when no network is active, which gives false.
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val netInfo = connectivityManager.activeNetworkInfo
    return netInfo != null && netInfo.isConnected
}

/**
 * Shares the JVM signature (Context) with isOnline(context), and the JvmName separates them.
 */
@JvmName("isOnlineOf")
fun Context.isOnline(): Boolean = isOnline(this)

/** Load the url into your image view from the server, or anywhere else really.
 * Fade is a bolean value of true or false with true being set **/
fun ImageView.loadUrl(url: String?, fade: Boolean = true, callback: (() -> Unit)? = null) {
    // A null or blank url leaves the image as it is. The callback runs only on the fade path,
    // after a successful load; the transformation there returns the bitmap unchanged under a fixed
    // cache key.
    if (!url.isNullOrBlank()) {
        if (fade) {
            Picasso.get()
                .load(url)
                .transform(object : Transformation {
                    override fun key() = "cropPosterTransformation"
                    override fun transform(source: Bitmap) = source
                })
                .into(
                    this, object : Callback {
                        override fun onSuccess() {
                            callback?.invoke()
                        }

                        override fun onError(e: Exception?) {
                            // nothing...
                        }
                    })
        } else {
            Picasso.get()
                .load(url)
                .noFade()
                .into(this)
        }
    }
}

/** this is a activity extension that will replace or add a fragment in the calling activity**/
fun AppCompatActivity.showDialogFragment(
    fragment: Fragment,
    animationRes: FragmentAnimation? = null,
    replace: Boolean = true,
    addToBackStack: Boolean = true
) {
    // Puts the fragment into android.R.id.content, the activity's root content container. The same
    // enter and exit animations are reused for popEnter and popExit. The back-stack entry is named
    // after the fragment's simple class name, and commit runs asynchronously.
    val t1 = supportFragmentManager.beginTransaction()
    animationRes?.let {
        t1.setCustomAnimations(
            it.enter,
            it.exit,
            it.enter,
            it.exit
        )
    }

    if (addToBackStack) t1.addToBackStack(fragment.javaClass.simpleName)
    if (replace) t1.replace(
        android.R.id.content,
        fragment
    ).commit()
    else t1.add(
        android.R.id.content, fragment
    ).commit()
}

/** this will let you hide the keyboard with the fragment **/
fun Fragment.hideKeyboard() {
    // Does nothing when the fragment has no view.
    view?.hideKeyboard()
}

/** this is a view extension for a button click to hide the keyboard and perform another action**/
fun View.setHideKeyboardClickListener(action: (View) -> Unit) {
    // The keyboard is hidden before the action runs.
    setOnClickListener {
        hideKeyboard()
        action(it)
    }
}

/** this is a view extension for a button click to hide the keyboard **/
fun View.hideKeyboard() {
    (context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

/**
 * On touch the view becomes focusable in touch mode. Returning false leaves the touch to the
 * view's own handling.
 */
fun TextView.refocusOnTouch() {
    setOnTouchListener { _, _ ->
        setFocusableInTouchMode(true)
        false // pass on to other listeners.
    }
}

/** this is a floating label edit text extension that clicks the button on enter or done **/
fun FloatingLabelEditText.clickWhenDone(buttonToClick: View?) {
    // Clicks the button on an Enter key-down or on the IME Done action, and only while the button
    // exists and is enabled. Because && binds tighter than ||, the Enter check needs a non-null
    // event while Done does not. Returning false lets the editor's default action handling still
    // run.
    findViewById<TextInputEditText>(R.id.floatingLabelEditText)
        .setOnEditorActionListener { _, actionId, event ->
            if (buttonToClick?.isEnabled == true &&
                (event != null &&
                event.keyCode == KeyEvent.KEYCODE_ENTER &&
                event.action == KeyEvent.ACTION_DOWN ||
                actionId == EditorInfo.IME_ACTION_DONE)
            ) {
                buttonToClick.performClick()
            }
            false
        }
}

/** this is a edit text extension that will open the keyboard view of a device**/
fun EditText.showKeyboard() {
    // Focus is requested first, since showSoftInput acts on the focused view.
    requestFocus()
    (context
        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/** this will let you share any text **/
fun Context.share(text: String) {
    // Builds a plain-text SEND intent with the app name as both the subject and the chooser title.
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND
    sendIntent.type = "text/plain"
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
    sendIntent.putExtra(Intent.EXTRA_TEXT, text)
    startActivity(
        Intent.createChooser(
            sendIntent,
            resources.getString(R.string.app_name)
        )
    )
}


fun <T> Observable<T>.attachProgressInterface(
    progressInterface: ProgressInterface
): Observable<T> {
    // Progress is hidden on each item and again on completion or error, so a multi-item stream
    // hides it from the first item on.
    return doOnSubscribe {
        progressInterface.show()
    }
        .doOnNext {
            progressInterface.hide()
        }
        .doOnTerminate {
            progressInterface.hide()
        }
}

/**
 * Shows progress on subscribe and hides it on completion, or on error through doOnTerminate.
 */
fun Completable.attachProgressInterface(progressInterface: ProgressInterface): Completable {
    return doOnSubscribe {
        progressInterface.show()
    }
        .doOnComplete {
            progressInterface.hide()
        }
        .doOnTerminate {
            progressInterface.hide()
        }
}

/** this will remove the item at the index, or return null if the list is empty**/
fun <T> MutableList<T>.safeRemoveAt(index: Int): T? {
    // Only an empty list gives null. Otherwise the result is whatever removeAt gives for index.
    if (isEmpty()) return null
    return removeAt(index)
}


/** this will let you animate a long number increment **/
fun animateLongNumber(oldValue: Long, newValue: Long, tvAmount: TextView, action: (Long) -> Unit) {

    // Produces 40 values over 2000 ms, so action gets a new value about every 50 ms on the main
    // thread.
    val duration = 2000L

    animateIncrement(
        oldValue,
        newValue,
        duration,
        steps = 40
    )
        .subscribe {
            action(it)
        }
}

/** this will let you animate a float increment from the oldValue to the new value **/
fun animateFloatNumber(oldValue: Float, newValue: Float, tvAmount: TextView, action: (Float) -> Unit) {
    // Uses the same 40-step, 2000 ms pacing as animateLongNumber, with Float values.
    val duration = 2000L

    animateIncrement(
        oldValue,
        newValue,
        duration,
        steps = 40
    )
        .subscribe {
            action(it)
        }
}

/**
 * The extension and the plain function would share one static JVM signature, and the JvmName
 * separates them.
 */
@JvmName("animateFloatNumberOf")
fun Float.animateFloatNumber(newValue: Float, tvAmount: TextView, action: (Float) -> Unit) =
    animateFloatNumber(this, newValue, tvAmount, action)

/** this will let you animate a float increment from a old value to a new value **/
private fun animateIncrement(
    from: Float,
    newValue: Float,
    timeMillis: Long,
    steps: Int = 20
): Observable<Float> {
    // All steps are pushed into a ReplaySubject before anyone subscribes, so a subscriber replays
    // the whole sequence. Step i is from + (newValue - from) / steps * i, so 0 to 100 in 40 steps
    // gives 2.5, 5.0 and so on up to 100.0. The start value itself is not emitted.
    val linearStepSubject = ReplaySubject.create<Float>()

    for (i in 1..steps) {
        linearStepSubject.onNext(
            from + ((newValue - from) / steps * i)
        )
    }

    // delay on the trampoline scheduler sleeps the subscribing io thread before each item in turn.
    // That paces the values about timeMillis / steps apart instead of shifting them all by the
    // same amount.
    return linearStepSubject
        .delay(timeMillis / steps, TimeUnit.MILLISECONDS, Schedulers.trampoline())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/** this will let you animate a long increment from a old value to a new value **/
private fun animateIncrement(from: Long, newValue: Long, timeMillis: Long, steps: Int = 20): Observable<Long> {
    // Interpolates the long endpoints in Float and rounds each step. For example 0 to 10 in 40
    // steps gives 0, 1, 1, 1, 1, 2 and so on, ending at 10.
    val linearStepSubject = ReplaySubject.create<Long>()

    for (i in 1..steps) {
        val start = from.toFloat()
        linearStepSubject.onNext(
            Math.round(start + ((newValue - start) / steps * i)).toLong()
        )
    }

    return linearStepSubject
        .delay(timeMillis / steps, TimeUnit.MILLISECONDS, Schedulers.trampoline())
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/** this will let you add a span to the first occurrence of the content,
 * if the content is not found the Spannable is returned unchanged **/
fun Spannable.addSpan(content: String, span:Any): Spannable {
    // Only the first match gets the span. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either
    // edge outside it. The same Spannable is changed and returned, so calls can be chained for
    // several spans.
    indexOf(content).let{
        if (it >= 0) {
            this.setSpan(
                span,
                it,
                it+content.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
    return this
}

/**
 * Wraps the string in a new SpannableString first, since a String cannot carry spans.
 */
fun String.addSpan(content: String, span:Any): Spannable {
    return SpannableString(this).addSpan(content, span)
}

/**
 * true hides the view and frees its layout space; false makes it visible.
 */
inline fun View.gone(value:Boolean) {
    visibility = if(value) View.GONE else View.VISIBLE
}

/**
 * true hides the view but keeps its layout space; false makes it visible.
 */
inline fun View.invisible(value:Boolean) {
    visibility = if(value) View.INVISIBLE else View.VISIBLE
}

/**
 * Joins the items in order with delimiter between them.
 */
fun joinTexts(delimiter: CharSequence, vararg items: String): String {
    return TextUtils.join(
        delimiter,
        items.asList()
    )
}

//Extension Property to get total pixels from sp
val Float.spToPx: Float
    get() {
        // Uses the system display metrics, whose scaled density includes the user's font scale.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            this,
            Resources.getSystem().displayMetrics
        )
    }

//Extension Property to get total dp from pixels
val Int.dp: Int
    get() {
        // The result is truncated toward zero, so 45 px at density 2.0 gives 22.
        return (this/Resources.getSystem().displayMetrics.density).toInt()
    }


val Long.seconds: Long
    get() {
        // Turns milliseconds into whole seconds, truncating, so 1999 gives 1. This undoes millis
        // except for the dropped remainder.
        return this / 1000
    }

inline val Context.sharedPreferences: SharedPreferences
    get() {
        // Looks up the default preferences for this context on every access.
        return PreferenceManager.getDefaultSharedPreferences(this)
    }

fun Activity.getScreenWidth(): Int {
    // Display.getSize reports the app's usable area, which can leave out system decorations such
    // as the navigation bar.
    val display = windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)
    return size.x
}

fun Activity.getScreenHeight(): Int {
    val display = windowManager.defaultDisplay
    val size = Point()
    display.getSize(size)
    return size.y
}

fun uriToBitmapObservable(context: Context, uri: Uri): Observable<Bitmap> {

    // The decode happens on subscribe, on whatever scheduler the subscriber chooses. An exception
    // thrown by getBitmap inside create reaches the subscriber as onError.
    return Observable.create { emitter ->
        val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        emitter.onNext(bitmap)
        emitter.onComplete()
    }
}


/**
 * Returns the first non-loopback address of the requested family, scanning interfaces in
 * enumeration order. An address is IPv4 when its text has no ':'. IPv6 results are upper-cased
 * with any '%' zone suffix removed, so fe80::1%wlan0 becomes FE80::1. With no match, or after an
 * exception, it returns an empty string.
 */
inline fun getIPAddress(useIPv4: Boolean): String {
    try {
        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        for (intf in interfaces) {
            val addrs = Collections.list(intf.inetAddresses)
            for (addr in addrs) {
                if (!addr.isLoopbackAddress) {
                    val sAddr = addr.hostAddress
                    val isIPv4 = sAddr.indexOf(':') < 0
                    if (useIPv4) {
                        if (isIPv4) return sAddr
                    } else {
                        if (!isIPv4) {
                            val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                            return if (delim < 0) sAddr.toUpperCase() else sAddr.substring(0, delim).toUpperCase()
                        }
                    }
                }
            }
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }

    return ""
}

/**
 * Forwards each lifecycle event to the matching MapView method, and onCreate gets a null saved
 * state. A previously returned observer passed back in is removed first, so repeated binds do not
 * stack observers. addObserver replays the events up to the lifecycle's current state, so a map
 * bound late still receives onCreate, onStart and so on.
 */
fun MapView.bindToLifecycle(lifecycle: Lifecycle, observer: LifecycleObserver?): LifecycleObserver {

    observer?.let {
        lifecycle.removeObserver(it)
    }

    return object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun onLifecycleCreate() {
            this@bindToLifecycle.onCreate(null)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onLifecycleStart() {
            this@bindToLifecycle.onStart()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onLifecycleResume() {
            this@bindToLifecycle.onResume()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onLifecyclePause() {
            this@bindToLifecycle.onPause()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onLifecycleStop() {
            this@bindToLifecycle.onStop()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onLifecycleDestroy() {
            // Inside the object, this refers to the observer, so the log tag comes from the
            // observer object.
            this.logError("onLifecycleDestroy")
            this@bindToLifecycle.onDestroy()
        }
    }.also {
        lifecycle.addObserver(it)
    }
}


/**
 * Completes at once if the view has already been laid out. Otherwise it waits for the next global
 * layout pass and removes its listener on that first call, so it fires only once. Each
 * subscription registers its own listener.
 */
fun View.onLaidOut(): Completable {

    return Completable.create { emitter ->
        if (ViewCompat.isLaidOut(this)) {
            emitter.onComplete()
        } else {
            viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        emitter.onComplete()
                    }
                })
        }
    }
}


fun Location.isValidProvider():Boolean {
    // False only when provider equals the literal text "null".
    return provider != "null"
}

/**
 * The view needs focus to receive key events, hence focusable in touch mode and requestFocus. The
 * callback runs when the back key is released, and its return value decides whether the event is
 * consumed. This replaces any earlier key listener on the view.
 */
fun View.setOnBackClickListener(onBackClick: () -> Boolean) {

    isFocusableInTouchMode = true
    requestFocus()

    setOnKeyListener { _, keyCode, event ->

        return@setOnKeyListener if (event.action == KeyEvent.ACTION_UP &&
            keyCode == KeyEvent.KEYCODE_BACK
        ) {
            onBackClick()
        } else false
    }
}


fun WebView.setup(
    progressBar: ProgressBar? = null,
    progressInterface: ProgressInterface? = null
) {

    // Turns on JavaScript and reports load progress to the optional bar and ProgressInterface. It
    // also logs each page start and lets the back key walk the WebView's history.
    settings.javaScriptEnabled = true
    webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(
            view: WebView?,
            newProgress: Int
        ) {
            super.onProgressChanged(
                view,
                newProgress
            )

            progressBar?.also {

                // The bar is shown again for a new load only if it was GONE, and it is hidden once
                // progress reaches 100.
                if (newProgress < 100 && it.visibility == View.GONE) {
                    it.visibility = View.VISIBLE
                }
                it.progress = newProgress
                if (newProgress == 100) {
                    it.visibility = View.GONE
                }

            }

            // show is called on every progress update below 100, so it may be called many times
            // for one page.
            if (newProgress == 100) {
                progressInterface?.hide()
            } else {
                progressInterface?.show()
            }
        }
    }

    webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(
                view,
                url,
                favicon
            )
            logError("onPageStarted: $url")
        }
    }

    // Handles key-down only and returns true to consume it. Once there is no history left, the
    // back key is not consumed here.
    setOnKeyListener { _, keyCode, event ->
        if (event.action == KeyEvent.ACTION_DOWN &&
            keyCode == KeyEvent.KEYCODE_BACK &&
            this.canGoBack()
        ) {
            goBack()
            true
        } else false
    }

}

fun Activity.setCurrentLocale() {
    // Locale configuration stuff
    val config = resources.configuration
    // The language stored in Preferences becomes both the JVM default locale and the resources'
    // locale, so resources loaded after this call follow it. Views already inflated keep their
    // text.
    val newLocale =
        Locale(
            Preferences.getCurrentLocale(this)
        )
    Locale.setDefault(newLocale)
    config.locale = newLocale
    resources.updateConfiguration(
        config,
        resources.displayMetrics
    )
}

/** The last location arrives later, so it is handed to [onFetched] when there is one. */
fun fetchCurrentLocation(context:Context, onFetched: (LatLong) -> Unit) {
    // Only the cached last location is read, and only the success path is handled. When the
    // location is null, onFetched is not called. Otherwise the coordinates are shown in a toast
    // and passed on as strings.
    var fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    fusedLocationClient.lastLocation
        .addOnSuccessListener { location: Location? ->
            // Got last known location. In some rare situations this can be null.
            location?.apply {
                Toast.makeText(context, "${this.latitude} $$$ ${this.longitude}", Toast.LENGTH_SHORT).show()
                onFetched(LatLong(this.latitude.toString(), this.longitude.toString()))
            }
        }
}

/**
 * Turns seconds into milliseconds. The date and validity formatters above pass their input through
 * this.
 */
val Long.millis: Long
    get() {
        return this * 1000
    }

/**
 * Bounds the value to min..max. For example 15.clamp(0, 10) gives 10 and -3 gives 0.
 */
fun Int.clamp(min: Int, max: Int): Int {

    if (this < min) {
        return min
    } else if (this > max) {
        return max
    }
    return this
}
