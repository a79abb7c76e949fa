/*
 * Maps the my-rewards response onto nested beans. The outer model holds a status and a response
 * whose list holds RewardsBean entries, each with an optional PromoBean (which has an optional
 * PartnerBean) and an optional VoucherBean. The outer model, MetaBean and ResponseBean have
 * getters only and are not Parcelable, so a single reward is what moves between screens. Each
 * Parcelable bean writes its fields to a Parcel, and a protected constructor reads them back in
 * the same order, with nested beans handled recursively through writeParcelable and
 * readParcelable.
 */
package com.selsalix.amara.loyalty.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Gson target of the my-rewards call: a status block and the rewards the user has bought. A
 * reward is passed between screens as the Parcelable "item" extra, so it and its nested beans are
 * Parcelable.
 */
public class MyRewardsModel {

    /**
     * Null when the response lacks the key, because Gson leaves absent objects unset.
     */
    private MetaBean meta;
    private ResponseBean response;

    public MetaBean getMeta() {
        return meta;
    }

    public ResponseBean getResponse() {
        return response;
    }

    public static class MetaBean {

        /**
         * An int, so a missing status key reads as 0.
         */
        private int status;

        public int getStatus() {
            return status;
        }
    }

    public static class ResponseBean {

        /**
         * Null when the key is absent, and empty when the server sends an empty array.
         */
        private List<RewardsBean> rewards;

        public List<RewardsBean> getRewards() {
            return rewards;
        }

        /**
         * One bought reward. id is the customer purchase id that redeem-varify takes, status is
         * AppConst.PROMO_UN_USED or PROMO_USED, and voucher is set for voucher promos only.
         */
        public static class RewardsBean implements Parcelable {

            /**
             * id and status are primitives: absent keys read as 0, and that 0 survives a Parcel
             * round trip unchanged.
             */
            private int id;
            private int status;
            private PromoBean promo;
            private VoucherBean voucher;

            public int getId() {
                return id;
            }

            public int getStatus() {
                return status;
            }

            public PromoBean getPromo() {
                return promo;
            }

            public VoucherBean getVoucher() {
                return voucher;
            }

            /**
             * Returns 0 because none of the fields is a file descriptor; the nested beans return 0
             * for the same reason.
             */
            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * The RewardsBean(Parcel) constructor reads the fields back in this order. The nested
             * beans are written with their class names, so either may be null.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.id);
                dest.writeInt(this.status);
                dest.writeParcelable(this.promo, flags);
                dest.writeParcelable(this.voucher, flags);
            }

            /**
             * Declaring the Parcel constructor removes Java's implicit default one, so this keeps
             * a no-argument constructor for Gson to use.
             */
            public RewardsBean() {
            }

            /**
             * Reads in write order: two ints, then promo, then voucher. For example, id 7 with a
             * promo and no voucher reads back as 7, the rebuilt promo and a null voucher.
             */
            protected RewardsBean(Parcel in) {
                this.id = in.readInt();
                this.status = in.readInt();
                // The class loader of the nested type lets readParcelable find that class by the
                // name written before its data.
                this.promo = in.readParcelable(PromoBean.class.getClassLoader());
                this.voucher = in.readParcelable(VoucherBean.class.getClassLoader());
            }

            /**
             * Android finds this public static field by its exact name CREATOR when unmarshalling,
             * so renaming it breaks reading a RewardsBean from an Intent extra.
             */
            public static final Parcelable.Creator<RewardsBean> CREATOR = new
                    Parcelable.Creator<RewardsBean>() {
                @Override
                public RewardsBean createFromParcel(Parcel source) {
                    return new RewardsBean(source);
                }

                @Override
                public RewardsBean[] newArray(int size) {
                    // Used when a Parcel holds an array of these beans; the slots start null.
                    return new RewardsBean[size];
                }
            };

            public static class PromoBean implements Parcelable {

                /**
                 * Primitive, so a missing type_id reads as 0.
                 */
                private int type_id;
                private String promo_name;
                /**
                 * Each name and description has a Burmese counterpart in a separate field, and
                 * either may be null on its own.
                 */
                private String promo_name_burmese;
                private String promo_description;
                private String promo_description_burmese;
                private String image;
                /**
                 * Kept as the server's text; nothing here parses or checks the date.
                 */
                private String end_date;
                private int redem_duration;
                private PartnerBean partner;

                public int getType_id() {
                    return type_id;
                }

                public String getPromo_name() {
                    return promo_name;
                }

                public String getPromo_name_burmese() {
                    return promo_name_burmese;
                }

                public String getPromo_description() {
                    return promo_description;
                }

                public String getPromo_description_burmese() {
                    return promo_description_burmese;
                }

                public String getImage() {
                    return image;
                }

                public String getEnd_date() {
                    return end_date;
                }

                public int getRedem_duration() {
                    return redem_duration;
                }

                public PartnerBean getPartner() {
                    return partner;
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    // Writes nine values in this order, matched one for one by PromoBean(Parcel).
                    // Adding a field to one side but not the other shifts every later read, for
                    // example reading a string where an int was written.
                    dest.writeInt(this.type_id);
                    // writeString accepts null and readString gives null back, so absent texts
                    // round-trip as null.
                    dest.writeString(this.promo_name);
                    dest.writeString(this.promo_name_burmese);
                    dest.writeString(this.promo_description);
                    dest.writeString(this.promo_description_burmese);
                    dest.writeString(this.image);
                    dest.writeString(this.end_date);
                    dest.writeInt(this.redem_duration);
                    dest.writeParcelable(this.partner, flags);
                }

                public PromoBean() {
                }

                protected PromoBean(Parcel in) {
                    this.type_id = in.readInt();
                    this.promo_name = in.readString();
                    this.promo_name_burmese = in.readString();
                    this.promo_description = in.readString();
                    this.promo_description_burmese = in.readString();
                    this.image = in.readString();
                    this.end_date = in.readString();
                    this.redem_duration = in.readInt();
                    // partner is read last because it was written last; a null partner comes back
                    // null.
                    this.partner = in.readParcelable(PartnerBean.class.getClassLoader());
                }

                public static final Parcelable.Creator<PromoBean> CREATOR = new
                        Parcelable.Creator<PromoBean>() {
                    @Override
                    public PromoBean createFromParcel(Parcel source) {
                        return new PromoBean(source);
                    }

                    @Override
                    public PromoBean[] newArray(int size) {
                        return new PromoBean[size];
                    }
                };

                public static class PartnerBean implements Parcelable {

                    private String location;

                    public String getLocation() {
                        return location;
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                        // PartnerBean carries only location, so its Parcel form is a single
                        // string, possibly null.
                        dest.writeString(this.location);
                    }

                    public PartnerBean() {
                    }

                    protected PartnerBean(Parcel in) {
                        this.location = in.readString();
                    }

                    public static final Parcelable.Creator<PartnerBean> CREATOR = new
                            Parcelable.Creator<PartnerBean>() {
                        @Override
                        public PartnerBean createFromParcel(Parcel source) {
                            return new PartnerBean(source);
                        }

                        @Override
                        public PartnerBean[] newArray(int size) {
                            return new PartnerBean[size];
                        }
                    };
                }
            }

            public static class VoucherBean implements Parcelable {

                private String voucher_code;

                public String getVoucher_code() {
                    return voucher_code;
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    // The voucher code is the only value written; a voucher with no code
                    // round-trips as null.
                    dest.writeString(this.voucher_code);
                }

                public VoucherBean() {
                }

                protected VoucherBean(Parcel in) {
                    this.voucher_code = in.readString();
                }

                public static final Parcelable.Creator<VoucherBean> CREATOR = new
                        Parcelable.Creator<VoucherBean>() {
                    @Override
                    public VoucherBean createFromParcel(Parcel source) {
                        return new VoucherBean(source);
                    }

                    @Override
                    public VoucherBean[] newArray(int size) {
                        return new VoucherBean[size];
                    }
                };
            }
        }
    }
}
