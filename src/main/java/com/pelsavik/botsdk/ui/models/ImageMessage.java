package com.pelsavik.botsdk.ui.models;

/**
 * An image, video or audio message: where the media is.
 */
public class ImageMessage {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
