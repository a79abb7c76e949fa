/*
 * Carries a top-up Amount and PhoneNumber, both kept as strings.
 */
package com.selsalix.amara.model

class TopupSaiSaiPayRequest(val Amount: String, val PhoneNumber: String) {



}
