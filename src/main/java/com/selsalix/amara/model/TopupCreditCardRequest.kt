/*
 * Carries a credit card top-up amount, kept as a string.
 */
package com.selsalix.amara.model

class TopupCreditCardRequest(val amount: String) {


}
