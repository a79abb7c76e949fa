package com.pelsavik.botsdk.webservice.model;

/**
 * The answer to the branding PUT: a status (code 1000 is success) and the branding elements asked
 * for, each as an element with a value.
 */
public class PutBrandingResponseModel {

    private Status status;
    private ResponseObject responseObject;

    public Status getStatus() {
        return status;
    }

    public ResponseObject getResponseObject() {
        return responseObject;
    }

    public static class Status {
        private int code;

        public int getCode() {
            return code;
        }
    }

    public static class ResponseObject {
        private BrandingElement platformName;
        private BrandingElement themeColor;
        private BrandingElement websiteUrl;
        private BrandingElement iconUrl;

        public BrandingElement getPlatformName() {
            return platformName;
        }

        public BrandingElement getThemeColor() {
            return themeColor;
        }

        public BrandingElement getWebsiteUrl() {
            return websiteUrl;
        }

        public BrandingElement getIconUrl() {
            return iconUrl;
        }
    }

    public static class BrandingElement {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
