/*
 * Holds the phonenumber returned from a data transfer call.
 */
package com.selsalix.amara.model

class TransferDataResponse(val phonenumber: String) {
}
