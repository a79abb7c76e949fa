package com.selsalix.amara.loyalty.Model;

import java.util.List;

/**
 * Gson target of the user-log call: a status block and the user's point logs, one entry per
 * purchase, expiry, earning or customer care change.
 */
public class HistoryModel {

    private MetaBean meta;
    private ResponseBean response;

    public MetaBean getMeta() {
        return meta;
    }

    public ResponseBean getResponse() {
        return response;
    }

    public static class MetaBean {

        private int status;

        public int getStatus() {
            return status;
        }
    }

    public static class ResponseBean {

        private List<LogsSeparateBean> logs_separate;

        public List<LogsSeparateBean> getLogs_separate() {
            return logs_separate;
        }

        /**
         * One log line. type is one of the AppConst LOG_TYPE_* values sent as a string.
         */
        public static class LogsSeparateBean {

            private String type;
            private String point;
            private String message;
            private String created_at;

            public String getType() {
                return type;
            }

            public String getPoint() {
                return point;
            }

            public String getMessage() {
                return message;
            }

            public String getCreated_at() {
                return created_at;
            }
        }
    }
}
