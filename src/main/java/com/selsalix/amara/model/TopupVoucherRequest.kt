/*
 * Wraps a voucher number and submits itself through AppService to top up.
 */
package com.selsalix.amara.model

import com.selsalix.amara.api.AppService
import io.reactivex.Observable
import okhttp3.ResponseBody

class TopupVoucherRequest(val voucherNumber: String) {
    /**
     * Passes this whole object to topupVoucher and returns the raw response body stream.
     */
    fun topup(appService: AppService): Observable<ResponseBody> {
        return appService.topupVoucher(this)
    }
}
