package com.selsalix.amara.model

/**
 * Same shape as FaqItem, for the terms-and-conditions row.
 */
class TncItem(val question: String, val answer: String, val isOpen: Boolean)
