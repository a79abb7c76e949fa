/*
 * Carries an Amount and a WalletUserID, both strings, for a top-up.
 */
package com.selsalix.amara.model

class TopupOnepayRequest(val Amount: String, val WalletUserID: String) {



}
