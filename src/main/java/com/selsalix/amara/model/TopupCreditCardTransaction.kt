/*
 * Holds a transaction's unique code together with its desc text.
 */
package com.selsalix.amara.model

class TopupCreditCardTransaction(val uniqueTransactionCode: String, val desc: String) {

}
