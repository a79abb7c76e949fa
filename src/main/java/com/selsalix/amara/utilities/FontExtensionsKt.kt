/*
 * Makes text ready for display when the saved locale is "my"; any other locale gets the input back
 * unchanged.
 */
@file:JvmName("FontExtensionsKt")

package com.selsalix.amara.utilities

import android.content.Context
import mm.technomation.mmtext.mmtext

fun CharSequence.processIfMyanmar(context: Context):CharSequence{
    return if(FontExtensions.isBurmese(context)){
        // Only text that mmtext does not judge to be Zawgyi goes through processText; Zawgyi text
        // is returned as is.
        return if(!mmtext.isTextZawGyiProbably(toString())) {
            mmtext.processText(this.toString(), 1, true, false)
        }else{
           this
        }
    }else{
        this
    }
}

fun String.processIfMyanmar(context: Context):String{
    return (this as CharSequence).processIfMyanmar(context) as String
}
