/*
 * Maps the reward_purchase response to read-only beans: a status, a message, and for each reward
 * its promo_id and a promo carrying start and end dates. Its RewardsBean is separate from the one
 * in MyRewardsModel and is not Parcelable.
 */
package com.selsalix.amara.loyalty.Model;

import java.util.List;

/**
 * Gson target of the reward_purchase call: a status block, the server's message and the user's
 * rewards, among them the one just bought.
 */
public class RewardPurchaseModel {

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

        private String message;
        /**
         * Null when the key is absent; entries keep the server's order.
         */
        private List<RewardsBean> rewards;

        public String getMessage() {
            return message;
        }

        public List<RewardsBean> getRewards() {
            return rewards;
        }

        public static class RewardsBean {

            /**
             * Primitive, so a missing promo_id reads as 0.
             */
            private int promo_id;
            private PromoBean promo;

            public int getPromo_id() {
                return promo_id;
            }

            public PromoBean getPromo() {
                return promo;
            }

            public static class PromoBean {

                /**
                 * Both dates stay as the server's text; no parsing or format check happens here.
                 */
                private String start_date;
                private String end_date;

                public String getStart_date() {
                    return start_date;
                }

                public String getEnd_date() {
                    return end_date;
                }
            }
        }
    }
}
