/*
 * Pairs a stored card's unique ID with its pan value.
 */
package com.selsalix.amara.model

class TopupCreditCard(val storeCardUniqueID: String, val pan: String) {



}
