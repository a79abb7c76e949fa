/*
 * Stand-in for the card payment SDK's My2c2pSDK (com.ccpp.my2c2psdk.cores), a vendor library that
 * no registry serves. Only what the app uses: the constructor (private key), the request fields it
 * sets, PaymentOption and proceed(Activity, requestCode). proceed starts My2c2pPaymentActivity for
 * a result with the request in the intent's extras (EXTRA_* keys); that screen answers unpaid.
 */
package com.ccpp.my2c2psdk.cores;

import android.app.Activity;
import android.content.Intent;

public class My2c2pSDK {
    public static final String EXTRA_MERCHANT_ID = "merchantID";
    public static final String EXTRA_UNIQUE_TRANSACTION_CODE = "uniqueTransactionCode";
    public static final String EXTRA_DESC = "desc";
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_CURRENCY_CODE = "currencyCode";
    public static final String EXTRA_PAYMENT_OPTION = "paymentOption";
    public static final String EXTRA_STORED_CARD_UNIQUE_ID = "storedCardUniqueID";
    public static final String EXTRA_ENABLE_STORE_CARD = "enableStoreCard";

    public enum PaymentOption {
        CREDIT_CARD,
        ONE_TWO_THREE
    }

    private final String privateKey;

    public String version;
    public String merchantID;
    public String uniqueTransactionCode;
    public String desc;
    public double amount;
    public String currencyCode;
    public String request3DS;
    public String secretKey;
    public boolean paymentUI;
    public boolean productionMode;
    public boolean enableStoreCard;
    public String storedCardUniqueID;
    public PaymentOption paymentOption;

    public My2c2pSDK(String privateKey) {
        this.privateKey = privateKey;
    }

    public void proceed(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, My2c2pPaymentActivity.class)
                .putExtra(EXTRA_MERCHANT_ID, merchantID)
                .putExtra(EXTRA_UNIQUE_TRANSACTION_CODE, uniqueTransactionCode)
                .putExtra(EXTRA_DESC, desc)
                .putExtra(EXTRA_AMOUNT, amount)
                .putExtra(EXTRA_CURRENCY_CODE, currencyCode)
                .putExtra(EXTRA_PAYMENT_OPTION, paymentOption == null ? null : paymentOption.name())
                .putExtra(EXTRA_STORED_CARD_UNIQUE_ID, storedCardUniqueID)
                .putExtra(EXTRA_ENABLE_STORE_CARD, enableStoreCard);
        activity.startActivityForResult(intent, requestCode);
    }
}
