/*
 * Callback for API calls: call start, parsed model, or error message.
 */
package com.selsalix.amara.loyalty.utils;

public interface DataListener <T> {
    void onStartCall();
    void onResponse(T model);
    void onError(String errorMsg);

}
