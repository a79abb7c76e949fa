package com.selsalix.amara.model

/**
 * isOpen is the initial state; the screens always build it closed.
 */
class FaqItem(val question: String, val answer: String, val isOpen: Boolean)
