/*
 * Holds the redeem-varify status and message. Unlike the other loyalty models, each level also has
 * setters, so code can build or change an instance as well as Gson filling it.
 */
package com.selsalix.amara.loyalty.Model;

/**
 * Gson target of the redeem-varify call: a status block and the server's message.
 */
public class ReedemVarifyModel {

    /**
     * meta and response are null when their keys are absent, and status and message can be reached
     * only through them.
     */
    private MetaBean meta;
    private ResponseBean response;

    public MetaBean getMeta() {
        return meta;
    }

    public void setMeta(MetaBean meta) {
        this.meta = meta;
    }

    public ResponseBean getResponse() {
        return response;
    }

    public void setResponse(ResponseBean response) {
        this.response = response;
    }

    public static class MetaBean {

        /**
         * Reads 0 when the meta block carries no status.
         */
        private int status;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    public static class ResponseBean {

        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
