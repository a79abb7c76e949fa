/*
 * Carries a top-up amount and msisdn, both kept as strings.
 */
package com.selsalix.amara.model

class TopupWaveMoneyRequest(val amount: String, val msisdn: String) {

}
