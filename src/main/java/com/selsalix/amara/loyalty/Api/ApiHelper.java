/*
 * Sends the loyalty module's five POST calls and turns each JSON reply into a model object. Every
 * method follows one pattern. It tells the DataListener the call is starting and builds a
 * CustomStringRequest to AppConst.BASE_URL plus an endpoint name. It supplies form parameters from
 * an overridden getParams, sets the same retry policy and hands the request to the shared queue
 * from VolleySingleton. Each request's customer_id is the login name of the LoginResponse stored
 * in Preferences, so a login must be saved before any call is made. On success the body is parsed
 * with Gson into that method's model; on failure the error message is passed on.
 */
package com.selsalix.amara.loyalty.Api;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.selsalix.amara.Preferences;
import com.selsalix.amara.loyalty.Model.HistoryModel;
import com.selsalix.amara.loyalty.Model.LoyaltyModel;
import com.selsalix.amara.loyalty.Model.MyRewardsModel;
import com.selsalix.amara.loyalty.Model.ReedemVarifyModel;
import com.selsalix.amara.loyalty.Model.RewardPurchaseModel;
import com.selsalix.amara.loyalty.utils.AppConst;
import com.selsalix.amara.loyalty.utils.CustomStringRequest;
import com.selsalix.amara.loyalty.utils.DataListener;
import com.selsalix.amara.loyalty.utils.VolleySingleton;
import com.selsalix.amara.model.LoginResponse;

import java.util.HashMap;
import java.util.Map;

public class ApiHelper {

    /**
     * Fetches the loyalty data. onStartCall fires synchronously before the request is queued, and
     * the result arrives later through onResponse or onError, so callers must not expect it when
     * this method returns.
     */
    public static void callGetLoyalty(final Context context, final DataListener<LoyaltyModel> dataListener) {
        dataListener.onStartCall();
        String API_NAME = "loyality";
        String url = AppConst.BASE_URL + API_NAME;
        CustomStringRequest stringRequest = new CustomStringRequest(context, Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("responseLoyality", "" + response);
                        // Gson maps the JSON fields onto LoyaltyModel by name. An empty body
                        // yields null, which is passed on unchanged, and malformed JSON throws
                        // here instead of reaching onError.
                        LoyaltyModel loyaltyModel = new Gson().fromJson(response, LoyaltyModel.class);
                        dataListener.onResponse(loyaltyModel);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("responseLoyality", "ErrorCalled: " + error.getMessage());
                        // Volley errors such as timeouts often carry no message, so the listener
                        // can receive null.
                        dataListener.onError(error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                LoginResponse loginResponse = (LoginResponse) Preferences.INSTANCE.getLoginPref().getValue(context);
                params.put("customer_id", loginResponse.getLoginName());
                Log.d("getLoyaltyParams", params.toString());
                return params;
            }
        };

        // Volley's DefaultRetryPolicy takes the timeout, the retry count and a backoff multiplier.
        // Each retry adds timeout × 1, so the timeout doubles, and the up to six attempts wait 50,
        // 100, 200, 400, 800 and 1600 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                5,
                1));
        // The queue runs the request off the calling thread, so this method returns at once.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Buys the reward with the given promo id. The id goes into promo_id exactly as passed, so a
     * caller holding a numeric id converts it to text first.
     */
    public static void callPurchase(final Context context, final String id, final DataListener<RewardPurchaseModel> dataListener) {
        dataListener.onStartCall();
        String API_NAME = "reward_purchase";
        String url = AppConst.BASE_URL + API_NAME;
        CustomStringRequest customStringRequest = new CustomStringRequest(context, Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("responsereward_purchase", "" + response);
                        // The model's status and message tell the caller whether the purchase went
                        // through; only a transport-level failure goes to onError.
                        RewardPurchaseModel rewardPurchaseModel = new Gson().fromJson(response, RewardPurchaseModel.class);
                        dataListener.onResponse(rewardPurchaseModel);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("responsereward_purchase", "ErrorCalled: " + error.getMessage());
                        dataListener.onError(error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                LoginResponse loginResponse = (LoginResponse) Preferences.INSTANCE.getLoginPref().getValue(context);
                params.put("customer_id", loginResponse.getLoginName());
                params.put("promo_id", id);
                Log.d("reward_purchaseParams", params.toString());
                return params;
            }
        };

        customStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                5,
                1));
        VolleySingleton.getInstance(context).addToRequestQueue(customStringRequest);
    }

    /**
     * Loads the rewards the customer already owns; customer_id is the only parameter sent.
     */
    public static void callMyReward(final Context context, final DataListener<MyRewardsModel> dataListener) {
        dataListener.onStartCall();
        String API_NAME = "my-rewards";
        String url = AppConst.BASE_URL + API_NAME;
        CustomStringRequest customStringRequest = new CustomStringRequest(context, Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("responsemy-rewards", "" + response);
                        MyRewardsModel myRewardsModel = new Gson().fromJson(response , MyRewardsModel.class);
                        dataListener.onResponse(myRewardsModel);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("responsemy-rewards", "ErrorCalled: " + error.getMessage());
                        dataListener.onError(error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                LoginResponse loginResponse = (LoginResponse) Preferences.INSTANCE.getLoginPref().getValue(context);
                params.put("customer_id", loginResponse.getLoginName());
                Log.d("my-rewardsParams", params.toString());
                return params;
            }
        };


        customStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                5,
                1));
        VolleySingleton.getInstance(context).addToRequestQueue(customStringRequest);
    }

    /**
     * Checks a reward's secret code against the customer's purchase identified by purchaseId; both
     * strings are sent as given.
     */
    public static void callRedeemVarify(final Context context, final String secretCode, final String purchaseId, final DataListener<ReedemVarifyModel> dataListener) {
        dataListener.onStartCall();
        String API_NAME = "redeem-varify";
        String url = AppConst.BASE_URL + API_NAME;
        CustomStringRequest customStringRequest = new CustomStringRequest(context, Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("responseredeem-varify", "" + response);
                        ReedemVarifyModel redeemVarifySuccess = new Gson().fromJson(response, ReedemVarifyModel.class);
                        dataListener.onResponse(redeemVarifySuccess);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("responseredeem-varify", "ErrorCalled: " + error.getMessage());
                        dataListener.onError(error.getMessage());

                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                LoginResponse loginResponse = (LoginResponse) Preferences.INSTANCE.getLoginPref().getValue(context);
                params.put("customer_id", loginResponse.getLoginName());
                params.put("secret_code", secretCode);
                params.put("customer_purchase_id", purchaseId);
                // the secret code is masked before logging
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.put("secret_code", "***");
                Log.d("redeem-varifyParams", loggedParams.toString());
                return params;
            }
        };

        customStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                5,
                1));
        VolleySingleton.getInstance(context).addToRequestQueue(customStringRequest);
    }


    /**
     * Fetches the customer's activity log from the user-log endpoint. It uses the same request
     * shape, retry policy and listener flow as the other calls.
     */
    public static void callHistory(final Context context, final DataListener<HistoryModel> dataListener) {
        dataListener.onStartCall();
        String API_USER_LOG = "user-log";
        String url = AppConst.BASE_URL + API_USER_LOG;
        CustomStringRequest customStringRequest = new CustomStringRequest(context, Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("callHistory-log", "" + response);
                        HistoryModel historyModel = new Gson().fromJson(response, HistoryModel.class);
                        dataListener.onResponse(historyModel);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("callHistory-log", "ErrorCalled: " + error.getMessage());
                        dataListener.onError(error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                LoginResponse loginResponse = (LoginResponse) Preferences.INSTANCE.getLoginPref().getValue(context);
                params.put("customer_id", loginResponse.getLoginName());
                Log.d("user-logParams", params.toString());
                return params;
            }
        };

        customStringRequest.setRetryPolicy(new DefaultRetryPolicy(
                50000,
                5,
                1));
        VolleySingleton.getInstance(context).addToRequestQueue(customStringRequest);
    }
}
