/*
 * Plain data holder for nine values that Gson maps to and from JSON, each field carrying @Expose
 * and a @SerializedName equal to its own field name. Callers read the values through getters and
 * set them through setters. No method validates or converts anything.
 */
package com.pelsavik.botsdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseObject {

    @Expose
    @SerializedName("applicationName")
    private String applicationName;
    @Expose
    @SerializedName("customerId")
    private int customerId;
    @Expose
    @SerializedName("mimeType")
    private String mimeType;
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * Stored as an int, so a JSON number above 2147483647 cannot be held here.
     */
    @Expose
    @SerializedName("size")
    private int size;
    @Expose
    @SerializedName("token")
    private String token;
    /**
     * Kept as a long because an int could not hold the larger numbers this key may carry; the unit
     * is not set by this class.
     */
    @Expose
    @SerializedName("uploadedOn")
    private long uploadedOn;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("workflow")
    private String workflow;

    /**
     * The public no-argument constructor lets Gson create an instance before filling fields by
     * reflection.
     */
    public ResponseObject() {
    }

    public String getApplicationName() {
        return applicationName;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public String getToken() {
        return token;
    }

    public long getUploadedOn() {
        return uploadedOn;
    }

    public String getUrl() {
        return url;
    }

    public String getWorkflow() {
        return workflow;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUploadedOn(long uploadedOn) {
        this.uploadedOn = uploadedOn;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWorkflow(String workflow) {
        this.workflow = workflow;
    }
}
