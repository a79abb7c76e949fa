/*
 * A Volley string request whose headers carry the app's current locale as Content-Language. The
 * server can then answer in the user's language. The context is kept only to read that locale.
 */
package com.selsalix.amara.loyalty.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.selsalix.amara.Preferences;

import java.util.HashMap;
import java.util.Map;

public class CustomStringRequest extends StringRequest{
    private  Context context;

    public CustomStringRequest(Context context,int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener,  errorListener);
        this.context = context;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap();
        params.put("Content-Language", ""+ Preferences.INSTANCE.getCurrentLocale(context));
        Log.d("headersParams", ""+params.toString());
        return params;
    }
}
