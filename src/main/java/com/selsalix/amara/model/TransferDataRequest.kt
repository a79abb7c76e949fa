/*
 * Carries a SIM ID, a Double amount and a password for a transfer.
 */
package com.selsalix.amara.model

class TransferDataRequest(val simId: String, val amount: Double, val password: String) {



}
