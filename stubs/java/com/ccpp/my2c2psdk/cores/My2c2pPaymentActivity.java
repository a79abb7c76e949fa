/*
 * Stand-in screen of the card payment SDK (com.ccpp.my2c2psdk.cores), a vendor library that no
 * registry serves; My2c2pSDK.proceed starts it. No payment can be made here: it answers at once
 * with RESULT_OK and a My2c2pResponse under the "Response" extra whose status is STATUS_UNPAID
 * (not paid), and finishes. Only a test may set PAID_FOR_TESTS to make it answer "A" (paid).
 */
package com.ccpp.my2c2psdk.cores;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class My2c2pPaymentActivity extends Activity {
    public static final String STATUS_PAID = "A";
    public static final String STATUS_UNPAID = "U";

    /** Set only by tests. */
    public static boolean PAID_FOR_TESTS = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        My2c2pResponse response = new My2c2pResponse(PAID_FOR_TESTS ? STATUS_PAID : STATUS_UNPAID);
        setResult(RESULT_OK, new Intent().putExtra("Response", response));
        finish();
    }
}
