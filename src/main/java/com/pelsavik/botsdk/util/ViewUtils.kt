/*
 * Inflates a layout into a parent, attaching it only when asked. Loads a URL or resource id into
 * an ImageView through Glide and does nothing for a null view. Sets view visibility to VISIBLE,
 * INVISIBLE or GONE.
 */
package com.pelsavik.botsdk.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import com.bumptech.glide.Glide

fun ViewGroup.inflate(
  @LayoutRes layoutRes: Int,
  attachToRoot: Boolean = false,
): View =
  LayoutInflater.from(context).inflate(
    layoutRes,
    this,
    attachToRoot,
  )

fun ImageView?.loadImage(url: String?) {
  this?.let { Glide.with(it.context).load(url).into(it) }
}

fun ImageView?.loadImage(integer: Int?) {
  this?.let { Glide.with(it.context).load(integer).into(it) }
}

fun String?.orEmpty(): String = this ?: ""

fun View.makeInvisible() {
  visibility = View.INVISIBLE
}

fun View.hideView() {
  visibility = View.GONE
}

fun View.showView() {
  visibility = View.VISIBLE
}
