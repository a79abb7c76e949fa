/*
 * Shared constants for the loyalty screens: the reward API base URL, banner type names, log entry
 * types, promo usage states and promo types.
 */
package com.selsalix.amara.loyalty.utils;

import com.selsalix.amara.Config;

public  class AppConst {
    /**
     * The endpoint is read from Config once, when this class is first loaded, and is not re-read
     * afterwards.
     */
    public static final String BASE_URL = Config.INSTANCE.getRewardApiEndpoint();
    public static final String BANNER_TYPE_ADS = "ads";
    public static final String BANNER_TYPE_PROMO = "promo";
    /*Log Type*/
    public static final int LOG_TYPE_PURCHASE = 1;
    public static final int LOG_TYPE_EXPIRED = 2;
    public static final int LOG_TYPE_EARNED = 3;
    public static final int LOG_TYPE_EARNED_CHUNK_USER= 4;
    public static final int LOG_TYPE_CUSTOMER_CARE= 5;

    public static final int PROMO_UN_USED = 1;
    public static final int PROMO_USED = 2;

    /***** promo type ***/
    public static final int PROMO_TYPE_ANANDA_DATA = 1;
    public static final int PROMO_TYPE_THIRD_PARTY = 2;
    public static final int PROMO_TYPE_VOUCHER = 3;

}
