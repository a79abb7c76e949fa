/*
 * Carries a loyalty response between Android components as a Parcel. The data is a status code
 * plus a response body: customer type, point totals, a message and four lists of promotion
 * records, some holding a nested category or partner. Every class pairs writeToParcel with a
 * protected Parcel constructor that reads the same values back in the same order and with the same
 * types. A static CREATOR exposes that constructor to the framework. One write on the root walks
 * the whole tree depth first, and one read rebuilds it in the same order. Getters and setters hand
 * over the stored references themselves, so callers share objects and lists with the model instead
 * of getting copies.
 */
package com.selsalix.amara.loyalty.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Root of the tree. Either child may be null: writeParcelable records a null marker, and
 * readParcelable turns it back into null, so a model with only meta set comes back with response
 * still null.
 */
public class LoyaltyModel implements Parcelable {

    /**
     * Status block. It is written first and must be read first.
     */
    private MetaBean meta;
    /**
     * Response body. It follows meta in the parcel, so its reader starts where MetaBean's single
     * int ended.
     */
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

    /**
     * Zero tells the framework that no file descriptors are inside. Every nested class returns the
     * same value, which matches fields that are only numbers, strings, lists and beans from this
     * file.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel has no field names, only a read position that each call advances. So meta goes
        // before response here, and the constructor below reads them in exactly this order.
        dest.writeParcelable(this.meta, flags);
        // The caller's flags are passed down so each nested writeToParcel sees the same write
        // context as the root.
        dest.writeParcelable(this.response, flags);
    }

    /**
     * Both children start null. Code that reads a freshly built model must null-check getMeta and
     * getResponse or set them first.
     */
    public LoyaltyModel() {
    }

    /**
     * Mirrors writeToParcel step for step. Any field added there needs a matching read here at the
     * same position, or every later value is taken from the wrong bytes.
     */
    protected LoyaltyModel(Parcel in) {
        // writeParcelable stored the child's class name. The class loader lets readParcelable
        // resolve that name to MetaBean and then call MetaBean.CREATOR.
        this.meta = in.readParcelable(MetaBean.class.getClassLoader());
        // Uses ResponseBean's own loader for the same reason. The two reads must stay in this
        // order because meta's int sits in front of the response bytes.
        this.response = in.readParcelable(ResponseBean.class.getClassLoader());
    }

    /**
     * The framework finds this field by its exact name, CREATOR, on a Parcelable class. Renaming
     * it or making it non-static breaks unparceling of LoyaltyModel.
     */
    public static final Parcelable.Creator<LoyaltyModel> CREATOR = new Parcelable.Creator<LoyaltyModel>() {
        @Override
        public LoyaltyModel createFromParcel(Parcel source) {
            // Delegates to the protected constructor, which is the only place the read order is
            // defined.
            return new LoyaltyModel(source);
        }

        @Override
        public LoyaltyModel[] newArray(int size) {
            // Creates an array of nulls of the requested length. The framework fills the slots
            // itself when reading arrays of this type.
            return new LoyaltyModel[size];
        }
    };

    /**
     * Status wrapper whose parcel holds exactly one int. Its write and read are therefore a single
     * matching pair.
     */
    public static class MetaBean implements Parcelable {

        /**
         * An int defaults to 0. A bean made with the no-arg constructor cannot be told apart from
         * one whose received status was 0.
         */
        private int status;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only field written. If another field is added, it must be written after or before
            // this one consistently in both methods.
            dest.writeInt(this.status);
        }

        /**
         * Leaves status at 0 until setStatus is called.
         */
        public MetaBean() {
        }

        protected MetaBean(Parcel in) {
            // Reads back the single int written above, restoring the value exactly, for example
            // 200 stays 200.
            this.status = in.readInt();
        }

        /**
         * Used by LoyaltyModel's readParcelable after it resolves the class name. It must remain
         * public static final and named CREATOR.
         */
        public static final Parcelable.Creator<MetaBean> CREATOR =
                new Parcelable.Creator<MetaBean>() {
                    @Override
                    public MetaBean createFromParcel(Parcel source) {
                        return new MetaBean(source);
                    }

                    @Override
                    public MetaBean[] newArray(int size) {
                        return new MetaBean[size];
                    }
                };
    }

    /**
     * Response body. It holds scalars about the customer and four promotion lists, each list of a
     * different bean type. The parcel puts the five scalars first and the four lists after them,
     * which differs from the field declaration order below.
     */
    public static class ResponseBean implements Parcelable {

        /**
         * Kept as free text and copied through parcels unchanged. A null value stays null after a
         * round trip.
         */
        private String customer_type;
        /**
         * A double, unlike the text-typed points on each promo. writeDouble stores all 64 bits, so
         * a balance such as 1250.75 comes back exactly equal.
         */
        private double current_points;
        /**
         * Written third, between the two doubles, as shown in writeToParcel.
         */
        private String message;
        /**
         * May be null, empty or filled. The parcel keeps null and empty apart, so code reading it
         * after unparceling still has to check for null.
         */
        private List<SpecialDealsBean> special_deals;
        /**
         * Parceled second among the lists. Its elements carry their category as a nested bean but
         * their partner as plain text.
         */
        private List<PlanPromoBean> plan_promo;
        /**
         * Parceled third. Each element carries its own inner list of promo records, so this list
         * is two levels deep.
         */
        private List<CategoryPromoBean> category_promo;
        /**
         * Parceled last of all the response values. Its elements carry their own category and
         * partner beans.
         */
        private List<AllPromoBean> all_promo;
        /**
         * A double, like current_points, and it round-trips exactly for the same reason.
         */
        private double expiry_point;
        /**
         * Stored as text. Any date parsing or comparison is left to callers, who must handle null
         * and whatever format the text has.
         */
        private String expiry_date;

        public String getCustomer_type() {
            return customer_type;
        }

        public void setCustomer_type(String customer_type) {
            this.customer_type = customer_type;
        }

        public double getCurrent_points() {
            return current_points;
        }

        public void setCurrent_points(double current_points) {
            this.current_points = current_points;
        }

        public double getExpiry_point() {
            return expiry_point;
        }

        public void setExpiry_point(double expiry_point) {
            this.expiry_point = expiry_point;
        }

        public String getExpiry_date() {
            return expiry_date;
        }

        public void setExpiry_date(String expiry_date) {
            this.expiry_date = expiry_date;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Returns the stored list itself. Adding or removing items through the result changes this
         * response and anything later parceled from it.
         */
        public List<SpecialDealsBean> getSpecial_deals() {
            return special_deals;
        }

        /**
         * Keeps the caller's list by reference. Later changes the caller makes to that list show
         * up here too.
         */
        public void setSpecial_deals(List<SpecialDealsBean> special_deals) {
            this.special_deals = special_deals;
        }

        public List<PlanPromoBean> getPlan_promo() {
            return plan_promo;
        }

        public void setPlan_promo(List<PlanPromoBean> plan_promo) {
            this.plan_promo = plan_promo;
        }

        public List<CategoryPromoBean> getCategory_promo() {
            return category_promo;
        }

        public void setCategory_promo(List<CategoryPromoBean> category_promo) {
            this.category_promo = category_promo;
        }

        public List<AllPromoBean> getAll_promo() {
            return all_promo;
        }

        public void setAll_promo(List<AllPromoBean> all_promo) {
            this.all_promo = all_promo;
        }

        /**
         * No file descriptors are held here or in any of the four list element types.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the five scalars in the order customer_type, current_points, message,
         * expiry_point, expiry_date, then the four lists. The constructor relies on this order,
         * not on declaration order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeString accepts null and records it as null, so an unset customer_type
            // round-trips without error.
            dest.writeString(this.customer_type);
            dest.writeDouble(this.current_points);
            dest.writeString(this.message);
            // The second double is written only after message. Moving it changes the byte layout
            // the constructor expects.
            dest.writeDouble(this.expiry_point);
            dest.writeString(this.expiry_date);
            // writeTypedList writes -1 for a null list. Otherwise it writes the size, then each
            // element through that element's own writeToParcel. For example, a null list followed
            // by two plan records becomes -1, then 2 and two plan records.
            dest.writeTypedList(this.special_deals);
            dest.writeTypedList(this.plan_promo);
            dest.writeTypedList(this.category_promo);
            // all_promo comes last. Its element Creator is what the final read must use.
            dest.writeTypedList(this.all_promo);
        }

        /**
         * Every field starts at its Java default: strings and lists null, both doubles 0.0.
         */
        public ResponseBean() {
        }

        /**
         * Reads the scalars in the write order first, then the lists. A mismatch between the two
         * string reads would not fail loudly. For example, swapping the reads for message and
         * expiry_date would silently give each field the other's text.
         */
        protected ResponseBean(Parcel in) {
            this.customer_type = in.readString();
            this.current_points = in.readDouble();
            this.message = in.readString();
            // Read after message, matching the write. Putting it before message would make
            // readDouble consume part of the string's encoding and shift every later read.
            this.expiry_point = in.readDouble();
            this.expiry_date = in.readString();
            // createTypedArrayList returns null when it meets the -1 marker, or an ArrayList of
            // the recorded size built with the given Creator. In the example above, special_deals
            // comes back null and plan_promo holds two items.
            this.special_deals = in.createTypedArrayList(SpecialDealsBean.CREATOR);
            this.plan_promo = in.createTypedArrayList(PlanPromoBean.CREATOR);
            this.category_promo = in.createTypedArrayList(CategoryPromoBean.CREATOR);
            // Each list must use the Creator of its own element type. Using another bean's Creator
            // would parse the element bytes with the wrong layout.
            this.all_promo = in.createTypedArrayList(AllPromoBean.CREATOR);
        }

        /**
         * Resolved by LoyaltyModel through ResponseBean's class loader during readParcelable.
         */
        public static final Parcelable.Creator<ResponseBean> CREATOR = new
                Parcelable.Creator<ResponseBean>() {
            @Override
            public ResponseBean createFromParcel(Parcel source) {
                return new ResponseBean(source);
            }

            @Override
            public ResponseBean[] newArray(int size) {
                return new ResponseBean[size];
            }
        };

        /**
         * Element of all_promo. It carries neither the language-variant text fields nor
         * limit_end_type, which the other promo beans have. It nests a CategoryBeanX and a
         * PartnerBeanXX. Its parcel holds 28 values: 7 ints, 19 strings and the two nested beans
         * at the end.
         */
        public static class AllPromoBean implements Parcelable {

            /**
             * Default 0 when unset, the same as the other int fields here.
             */
            private int id;
            private String promo_secret_code;
            private String promo_code;
            private int category_id;
            private int type_id;
            private String promo_name;
            /**
             * Points are text here, not a number. Comparing them with current_points requires
             * parsing first, and Double.parseDouble throws NumberFormatException on null or
             * non-numeric text.
             */
            private String points;
            private String promo_description;
            /**
             * Plain int written with writeInt. Its meaning and range are not checked anywhere in
             * this class.
             */
            private int limit;
            private String promo_per_usage;
            private String image;
            /**
             * Start and end dates are stored as text and passed through unchanged. Ordering or
             * validity checks belong to callers.
             */
            private String start_date;
            private String end_date;
            /**
             * An int copied as-is; no unit is applied or checked here.
             */
            private int redem_duration;
            private String partner_secret_code;
            private String customer_type_id;
            /**
             * A single string, even though the name suggests several values. Any splitting into
             * separate ids is left to callers.
             */
            private String partner_ids;
            /**
             * An int here, as in SpecialDealsBean and PromoDataBean. PlanPromoBean keeps the
             * same-named field as a string, so code moving values between the types must convert.
             */
            private int feature_status;
            private int status;
            private String base_plan;
            private String promo_image_logo;
            private String promo_image_title;
            private String voucher_file;
            private String deleted_at;
            private String created_at;
            private String updated_at;
            /**
             * Nested bean written with writeParcelable, which also records its class name. A null
             * category round-trips as null.
             */
            private CategoryBeanX category;
            /**
             * Written last in this bean's parcel, right after category.
             */
            private PartnerBeanXX partner;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getPromo_secret_code() {
                return promo_secret_code;
            }

            public void setPromo_secret_code(String promo_secret_code) {
                this.promo_secret_code = promo_secret_code;
            }

            public String getPromo_code() {
                return promo_code;
            }

            public void setPromo_code(String promo_code) {
                this.promo_code = promo_code;
            }

            public int getCategory_id() {
                return category_id;
            }

            public void setCategory_id(int category_id) {
                this.category_id = category_id;
            }

            public int getType_id() {
                return type_id;
            }

            public void setType_id(int type_id) {
                this.type_id = type_id;
            }

            public String getPromo_name() {
                return promo_name;
            }

            public void setPromo_name(String promo_name) {
                this.promo_name = promo_name;
            }

            public String getPoints() {
                return points;
            }

            public void setPoints(String points) {
                this.points = points;
            }

            public String getPromo_description() {
                return promo_description;
            }

            public void setPromo_description(String promo_description) {
                this.promo_description = promo_description;
            }

            public int getLimit() {
                return limit;
            }

            public void setLimit(int limit) {
                this.limit = limit;
            }

            public String getPromo_per_usage() {
                return promo_per_usage;
            }

            public void setPromo_per_usage(String promo_per_usage) {
                this.promo_per_usage = promo_per_usage;
            }

            public String getImage() {
                return image;
            }

            public void setImage(String image) {
                this.image = image;
            }

            public String getStart_date() {
                return start_date;
            }

            public void setStart_date(String start_date) {
                this.start_date = start_date;
            }

            public String getEnd_date() {
                return end_date;
            }

            public void setEnd_date(String end_date) {
                this.end_date = end_date;
            }

            public int getRedem_duration() {
                return redem_duration;
            }

            public void setRedem_duration(int redem_duration) {
                this.redem_duration = redem_duration;
            }

            public String getPartner_secret_code() {
                return partner_secret_code;
            }

            public void setPartner_secret_code(String partner_secret_code) {
                this.partner_secret_code = partner_secret_code;
            }

            public String getCustomer_type_id() {
                return customer_type_id;
            }

            public void setCustomer_type_id(String customer_type_id) {
                this.customer_type_id = customer_type_id;
            }

            public String getPartner_ids() {
                return partner_ids;
            }

            public void setPartner_ids(String partner_ids) {
                this.partner_ids = partner_ids;
            }

            public int getFeature_status() {
                return feature_status;
            }

            public void setFeature_status(int feature_status) {
                this.feature_status = feature_status;
            }

            public int getStatus() {
                return status;
            }

            public void setStatus(int status) {
                this.status = status;
            }

            public String getBase_plan() {
                return base_plan;
            }

            public void setBase_plan(String base_plan) {
                this.base_plan = base_plan;
            }

            public String getPromo_image_logo() {
                return promo_image_logo;
            }

            public void setPromo_image_logo(String promo_image_logo) {
                this.promo_image_logo = promo_image_logo;
            }

            public String getPromo_image_title() {
                return promo_image_title;
            }

            public void setPromo_image_title(String promo_image_title) {
                this.promo_image_title = promo_image_title;
            }

            public String getVoucher_file() {
                return voucher_file;
            }

            public void setVoucher_file(String voucher_file) {
                this.voucher_file = voucher_file;
            }

            public String getDeleted_at() {
                return deleted_at;
            }

            public void setDeleted_at(String deleted_at) {
                this.deleted_at = deleted_at;
            }

            public String getCreated_at() {
                return created_at;
            }

            public void setCreated_at(String created_at) {
                this.created_at = created_at;
            }

            public String getUpdated_at() {
                return updated_at;
            }

            public void setUpdated_at(String updated_at) {
                this.updated_at = updated_at;
            }

            public CategoryBeanX getCategory() {
                return category;
            }

            public void setCategory(CategoryBeanX category) {
                this.category = category;
            }

            public PartnerBeanXX getPartner() {
                return partner;
            }

            public void setPartner(PartnerBeanXX partner) {
                this.partner = partner;
            }

            /**
             * Zero because the nested category and partner beans also hold no file descriptors.
             */
            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Writes the 26 scalars in declaration order, then the two nested beans. The
             * constructor mirrors this list exactly, and both must be edited together.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The first int. Every later offset depends on the values before it, so inserting
                // a field anywhere shifts all that follow.
                dest.writeInt(this.id);
                dest.writeString(this.promo_secret_code);
                dest.writeString(this.promo_code);
                dest.writeInt(this.category_id);
                dest.writeInt(this.type_id);
                dest.writeString(this.promo_name);
                // Written with writeString because points is text in this class. Making it numeric
                // requires changing this line and its read together.
                dest.writeString(this.points);
                dest.writeString(this.promo_description);
                dest.writeInt(this.limit);
                dest.writeString(this.promo_per_usage);
                dest.writeString(this.image);
                dest.writeString(this.start_date);
                dest.writeString(this.end_date);
                dest.writeInt(this.redem_duration);
                dest.writeString(this.partner_secret_code);
                dest.writeString(this.customer_type_id);
                dest.writeString(this.partner_ids);
                dest.writeInt(this.feature_status);
                dest.writeInt(this.status);
                dest.writeString(this.base_plan);
                dest.writeString(this.promo_image_logo);
                dest.writeString(this.promo_image_title);
                dest.writeString(this.voucher_file);
                dest.writeString(this.deleted_at);
                dest.writeString(this.created_at);
                dest.writeString(this.updated_at);
                // The flags from the enclosing list write are passed on to the nested category.
                dest.writeParcelable(this.category, flags);
                // The partner bean follows the category. A null partner is stored as a null marker
                // and read back as null.
                dest.writeParcelable(this.partner, flags);
            }

            /**
             * All fields start at defaults, with both nested beans null.
             */
            public AllPromoBean() {
            }

            /**
             * Reads the 28 values back in write order: ints with readInt, strings with readString,
             * and the two beans with readParcelable.
             */
            protected AllPromoBean(Parcel in) {
                this.id = in.readInt();
                this.promo_secret_code = in.readString();
                this.promo_code = in.readString();
                this.category_id = in.readInt();
                this.type_id = in.readInt();
                this.promo_name = in.readString();
                this.points = in.readString();
                this.promo_description = in.readString();
                this.limit = in.readInt();
                this.promo_per_usage = in.readString();
                this.image = in.readString();
                this.start_date = in.readString();
                this.end_date = in.readString();
                this.redem_duration = in.readInt();
                this.partner_secret_code = in.readString();
                this.customer_type_id = in.readString();
                this.partner_ids = in.readString();
                this.feature_status = in.readInt();
                this.status = in.readInt();
                this.base_plan = in.readString();
                this.promo_image_logo = in.readString();
                this.promo_image_title = in.readString();
                this.voucher_file = in.readString();
                this.deleted_at = in.readString();
                this.created_at = in.readString();
                this.updated_at = in.readString();
                // CategoryBeanX's class loader resolves the class name recorded by
                // writeParcelable.
                this.category = in.readParcelable(CategoryBeanX.class.getClassLoader());
                this.partner = in.readParcelable(PartnerBeanXX.class.getClassLoader());
            }

            /**
             * Used by createTypedArrayList in ResponseBean to rebuild each all_promo element.
             */
            public static final Parcelable.Creator<AllPromoBean> CREATOR = new
                    Parcelable.Creator<AllPromoBean>() {
                @Override
                public AllPromoBean createFromParcel(Parcel source) {
                    return new AllPromoBean(source);
                }

                @Override
                public AllPromoBean[] newArray(int size) {
                    return new AllPromoBean[size];
                }
            };

            /**
             * Category attached to an AllPromoBean. Its parcel holds six values, one int then five
             * strings, and it has no language-variant name field, unlike CategoryBean and
             * CategoryPromoBean.
             */
            public static class CategoryBeanX implements Parcelable {

                /**
                 * Defaults to 0 when the bean is unset or newly built.
                 */
                private int id;
                private String category_name;
                private String created_at;
                private String updated_at;
                private String category_icon;
                private String deleted_at;

                public int getId() {
                    return id;
                }

                public void setId(int id) {
                    this.id = id;
                }

                public String getCategory_name() {
                    return category_name;
                }

                public void setCategory_name(String category_name) {
                    this.category_name = category_name;
                }

                public String getCreated_at() {
                    return created_at;
                }

                public void setCreated_at(String created_at) {
                    this.created_at = created_at;
                }

                public String getUpdated_at() {
                    return updated_at;
                }

                public void setUpdated_at(String updated_at) {
                    this.updated_at = updated_at;
                }

                public String getCategory_icon() {
                    return category_icon;
                }

                public void setCategory_icon(String category_icon) {
                    this.category_icon = category_icon;
                }

                public String getDeleted_at() {
                    return deleted_at;
                }

                public void setDeleted_at(String deleted_at) {
                    this.deleted_at = deleted_at;
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                /**
                 * Writes the id first and then the five strings in declaration order. The
                 * constructor reads them in the same order.
                 */
                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    // The only int in this bean, so it must stay the first read as well as the
                    // first write.
                    dest.writeInt(this.id);
                    dest.writeString(this.category_name);
                    dest.writeString(this.created_at);
                    dest.writeString(this.updated_at);
                    dest.writeString(this.category_icon);
                    dest.writeString(this.deleted_at);
                }

                /**
                 * Fields start null, and id starts at 0.
                 */
                public CategoryBeanX() {
                }

                /**
                 * Mirrors the write: one readInt, then five readString calls.
                 */
                protected CategoryBeanX(Parcel in) {
                    this.id = in.readInt();
                    this.category_name = in.readString();
                    this.created_at = in.readString();
                    this.updated_at = in.readString();
                    this.category_icon = in.readString();
                    this.deleted_at = in.readString();
                }

                /**
                 * Reached through readParcelable in AllPromoBean, which supplies this class's
                 * loader.
                 */
                public static final Parcelable.Creator<CategoryBeanX> CREATOR = new
                        Parcelable.Creator<CategoryBeanX>() {
                    @Override
                    public CategoryBeanX createFromParcel(Parcel source) {
                        return new CategoryBeanX(source);
                    }

                    @Override
                    public CategoryBeanX[] newArray(int size) {
                        return new CategoryBeanX[size];
                    }
                };
            }

            /**
             * Partner attached to an AllPromoBean. Its parcel holds nine values, two ints followed
             * by seven strings. PartnerBeanX and PartnerBean have the same field set and order,
             * but each is a separate type with its own Creator.
             */
            public static class PartnerBeanXX implements Parcelable {

                /**
                 * The two ints come first in the parcel and must be read first.
                 */
                private int id;
                private int category_id;
                private String partner_name;
                private String owner_name;
                /**
                 * Text, like the promo points, and written with writeString.
                 */
                private String points;
                private String pin;
                private String password;
                private String created_at;
                private String updated_at;

                public int getId() {
                    return id;
                }

                public void setId(int id) {
                    this.id = id;
                }

                public int getCategory_id() {
                    return category_id;
                }

                public void setCategory_id(int category_id) {
                    this.category_id = category_id;
                }

                public String getPartner_name() {
                    return partner_name;
                }

                public void setPartner_name(String partner_name) {
                    this.partner_name = partner_name;
                }

                public String getOwner_name() {
                    return owner_name;
                }

                public void setOwner_name(String owner_name) {
                    this.owner_name = owner_name;
                }

                public String getPoints() {
                    return points;
                }

                public void setPoints(String points) {
                    this.points = points;
                }

                public String getPin() {
                    return pin;
                }

                public void setPin(String pin) {
                    this.pin = pin;
                }

                public String getPassword() {
                    return password;
                }

                public void setPassword(String password) {
                    this.password = password;
                }

                public String getCreated_at() {
                    return created_at;
                }

                public void setCreated_at(String created_at) {
                    this.created_at = created_at;
                }

                public String getUpdated_at() {
                    return updated_at;
                }

                public void setUpdated_at(String updated_at) {
                    this.updated_at = updated_at;
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                /**
                 * Writes id and category_id, then the seven strings in declaration order.
                 */
                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    // First value of this bean. The enclosing AllPromoBean has already written its
                    // class name before this.
                    dest.writeInt(this.id);
                    dest.writeInt(this.category_id);
                    dest.writeString(this.partner_name);
                    dest.writeString(this.owner_name);
                    dest.writeString(this.points);
                    dest.writeString(this.pin);
                    dest.writeString(this.password);
                    dest.writeString(this.created_at);
                    dest.writeString(this.updated_at);
                }

                /**
                 * Ints start at 0 and strings start null.
                 */
                public PartnerBeanXX() {
                }

                /**
                 * Reads the two ints then the seven strings. The order matches writeToParcel one
                 * to one.
                 */
                protected PartnerBeanXX(Parcel in) {
                    this.id = in.readInt();
                    this.category_id = in.readInt();
                    this.partner_name = in.readString();
                    this.owner_name = in.readString();
                    this.points = in.readString();
                    this.pin = in.readString();
                    this.password = in.readString();
                    this.created_at = in.readString();
                    this.updated_at = in.readString();
                }

                /**
                 * Used by AllPromoBean's readParcelable after it resolves the recorded class name.
                 */
                public static final Parcelable.Creator<PartnerBeanXX> CREATOR = new
                        Parcelable.Creator<PartnerBeanXX>() {
                    @Override
                    public PartnerBeanXX createFromParcel(Parcel source) {
                        return new PartnerBeanXX(source);
                    }

                    @Override
                    public PartnerBeanXX[] newArray(int size) {
                        return new PartnerBeanXX[size];
                    }
                };
            }
        }

        /**
         * Element of category_promo: a category plus its own list of promo records. The parcel
         * holds one int, six strings and then the promo_data list, which nests a further level of
         * parceling inside the outer list.
         */
        public static class CategoryPromoBean implements Parcelable {

            private int id;
            private String category_name;
            /**
             * A second name string that sits right after category_name in the parcel and must stay
             * in that position.
             */
            private String category_name_burmese;
            private String created_at;
            private String updated_at;
            private String category_icon;
            private String deleted_at;
            /**
             * May be null or empty. The parcel keeps null and empty apart the same way
             * ResponseBean's lists do.
             */
            private List<PromoDataBean> promo_data;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getCategory_name_burmese() {
                return category_name_burmese;
            }

            public void setCategory_name_burmese(String category_name_burmese) {
                this.category_name_burmese = category_name_burmese;
            }

            public String getCategory_name() {
                return category_name;
            }

            public void setCategory_name(String category_name) {
                this.category_name = category_name;
            }

            public String getCreated_at() {
                return created_at;
            }

            public void setCreated_at(String created_at) {
                this.created_at = created_at;
            }

            public String getUpdated_at() {
                return updated_at;
            }

            public void setUpdated_at(String updated_at) {
                this.updated_at = updated_at;
            }

            public String getCategory_icon() {
                return category_icon;
            }

            public void setCategory_icon(String category_icon) {
                this.category_icon = category_icon;
            }

            public String getDeleted_at() {
                return deleted_at;
            }

            public void setDeleted_at(String deleted_at) {
                this.deleted_at = deleted_at;
            }

            /**
             * Returns the stored list itself, so changes through it alter this category.
             */
            public List<PromoDataBean> getPromo_data() {
                return promo_data;
            }

            public void setPromo_data(List<PromoDataBean> promo_data) {
                this.promo_data = promo_data;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Writes the scalars first and promo_data last. The constructor depends on the list
             * being the final value.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.id);
                dest.writeString(this.category_name);
                dest.writeString(this.category_name_burmese);
                dest.writeString(this.created_at);
                dest.writeString(this.updated_at);
                dest.writeString(this.category_icon);
                dest.writeString(this.deleted_at);
                // A null list becomes -1. Otherwise the size is written and then each
                // PromoDataBean in turn, for example 3 followed by three records.
                dest.writeTypedList(this.promo_data);
            }

            /**
             * promo_data starts null, not empty. Code that adds to it must create a list first.
             */
            public CategoryPromoBean() {
            }

            /**
             * Mirrors the write: id, six strings, then the list.
             */
            protected CategoryPromoBean(Parcel in) {
                this.id = in.readInt();
                this.category_name = in.readString();
                this.category_name_burmese = in.readString();
                this.created_at = in.readString();
                this.updated_at = in.readString();
                this.category_icon = in.readString();
                this.deleted_at = in.readString();
                // Returns null for the -1 marker, otherwise an ArrayList rebuilt with
                // PromoDataBean's Creator.
                this.promo_data = in.createTypedArrayList(PromoDataBean.CREATOR);
            }

            /**
             * Used by createTypedArrayList in ResponseBean for each category_promo element.
             */
            public static final Parcelable.Creator<CategoryPromoBean> CREATOR = new
                    Parcelable.Creator<CategoryPromoBean>() {
                @Override
                public CategoryPromoBean createFromParcel(Parcel source) {
                    return new CategoryPromoBean(source);
                }

                @Override
                public CategoryPromoBean[] newArray(int size) {
                    return new CategoryPromoBean[size];
                }
            };

            /**
             * Promo record inside a category. Its parcel holds 35 values: 9 ints, 25 strings and a
             * nested PartnerBeanX at the end. Its field set matches SpecialDealsBean, but the tail
             * order differs: here limit_end_type follows status, and link precedes title.
             */
            public static class PromoDataBean implements Parcelable {

                private int id;
                private String promo_secret_code;
                private String promo_code;
                private int category_id;
                private int type_id;
                private String promo_name;
                private String promo_name_burmese;
                /**
                 * Text, as in the other promo beans. Numeric use needs parsing by the caller.
                 */
                private String points;
                private String promo_description;
                private String promo_description_burmese;
                /**
                 * Written with writeInt between promo_description_burmese and promo_per_usage.
                 */
                private int limit;
                private String promo_per_usage;
                private String image;
                private String start_date;
                private String end_date;
                private int redem_duration;
                private String partner_secret_code;
                private String customer_type_id;
                private String partner_ids;
                private int feature_status;
                private int status;
                /**
                 * Placed right after status in both write and read, earlier than in
                 * SpecialDealsBean. Copying one bean's parcel code into the other would misplace
                 * it.
                 */
                private int limit_end_type;
                private String base_plan;
                private String promo_image_logo;
                private String promo_image_title;
                private String promo_image_title_burmese;
                private String voucher_file;
                private String deleted_at;
                private String created_at;
                private String updated_at;
                private String banner_type;
                private String link;
                private String title;
                /**
                 * An int flag copied through unchanged. No value range is enforced here.
                 */
                private int can_purchase;
                /**
                 * Nested partner bean. It is the last value in this bean's parcel and may be null.
                 */
                private PartnerBeanX partner;

                public int getId() {
                    return id;
                }

                public void setId(int id) {
                    this.id = id;
                }

                public String getPromo_name_burmese() {
                    return promo_name_burmese;
                }

                public void setPromo_name_burmese(String promo_name_burmese) {
                    this.promo_name_burmese = promo_name_burmese;
                }

                public String getPromo_description_burmese() {
                    return promo_description_burmese;
                }

                public void setPromo_description_burmese(String promo_description_burmese) {
                    this.promo_description_burmese = promo_description_burmese;
                }

                public String getPromo_image_title_burmese() {
                    return promo_image_title_burmese;
                }

                public void setPromo_image_title_burmese(String promo_image_title_burmese) {
                    this.promo_image_title_burmese = promo_image_title_burmese;
                }

                public String getPromo_secret_code() {
                    return promo_secret_code;
                }

                public void setPromo_secret_code(String promo_secret_code) {
                    this.promo_secret_code = promo_secret_code;
                }

                public String getPromo_code() {
                    return promo_code;
                }

                public void setPromo_code(String promo_code) {
                    this.promo_code = promo_code;
                }

                public int getCategory_id() {
                    return category_id;
                }

                public void setCategory_id(int category_id) {
                    this.category_id = category_id;
                }

                public int getType_id() {
                    return type_id;
                }

                public void setType_id(int type_id) {
                    this.type_id = type_id;
                }

                public String getPromo_name() {
                    return promo_name;
                }

                public void setPromo_name(String promo_name) {
                    this.promo_name = promo_name;
                }

                public String getPoints() {
                    return points;
                }

                public void setPoints(String points) {
                    this.points = points;
                }

                public String getPromo_description() {
                    return promo_description;
                }

                public void setPromo_description(String promo_description) {
                    this.promo_description = promo_description;
                }

                public int getLimit() {
                    return limit;
                }

                public void setLimit(int limit) {
                    this.limit = limit;
                }

                public String getPromo_per_usage() {
                    return promo_per_usage;
                }

                public void setPromo_per_usage(String promo_per_usage) {
                    this.promo_per_usage = promo_per_usage;
                }

                public String getImage() {
                    return image;
                }

                public void setImage(String image) {
                    this.image = image;
                }

                public String getStart_date() {
                    return start_date;
                }

                public void setStart_date(String start_date) {
                    this.start_date = start_date;
                }

                public String getEnd_date() {
                    return end_date;
                }

                public void setEnd_date(String end_date) {
                    this.end_date = end_date;
                }

                public int getRedem_duration() {
                    return redem_duration;
                }

                public void setRedem_duration(int redem_duration) {
                    this.redem_duration = redem_duration;
                }

                public String getPartner_secret_code() {
                    return partner_secret_code;
                }

                public void setPartner_secret_code(String partner_secret_code) {
                    this.partner_secret_code = partner_secret_code;
                }

                public String getCustomer_type_id() {
                    return customer_type_id;
                }

                public void setCustomer_type_id(String customer_type_id) {
                    this.customer_type_id = customer_type_id;
                }

                public String getPartner_ids() {
                    return partner_ids;
                }

                public void setPartner_ids(String partner_ids) {
                    this.partner_ids = partner_ids;
                }

                public int getFeature_status() {
                    return feature_status;
                }

                public void setFeature_status(int feature_status) {
                    this.feature_status = feature_status;
                }

                public int getStatus() {
                    return status;
                }

                public void setStatus(int status) {
                    this.status = status;
                }

                public String getBase_plan() {
                    return base_plan;
                }

                public void setBase_plan(String base_plan) {
                    this.base_plan = base_plan;
                }

                public String getPromo_image_logo() {
                    return promo_image_logo;
                }

                public void setPromo_image_logo(String promo_image_logo) {
                    this.promo_image_logo = promo_image_logo;
                }

                public String getPromo_image_title() {
                    return promo_image_title;
                }

                public void setPromo_image_title(String promo_image_title) {
                    this.promo_image_title = promo_image_title;
                }

                public String getVoucher_file() {
                    return voucher_file;
                }

                public void setVoucher_file(String voucher_file) {
                    this.voucher_file = voucher_file;
                }

                public int getLimit_end_type() {
                    return limit_end_type;
                }

                public void setLimit_end_type(int limit_end_type) {
                    this.limit_end_type = limit_end_type;
                }

                public String getDeleted_at() {
                    return deleted_at;
                }

                public void setDeleted_at(String deleted_at) {
                    this.deleted_at = deleted_at;
                }

                public String getCreated_at() {
                    return created_at;
                }

                public void setCreated_at(String created_at) {
                    this.created_at = created_at;
                }

                public String getUpdated_at() {
                    return updated_at;
                }

                public void setUpdated_at(String updated_at) {
                    this.updated_at = updated_at;
                }

                /**
                 * Returns the nested bean itself, not a copy.
                 */
                public PartnerBeanX getPartner() {
                    return partner;
                }

                public void setPartner(PartnerBeanX partner) {
                    this.partner = partner;
                }

                public String getLink() {
                    return link;
                }

                public void setLink(String link) {
                    this.link = link;
                }

                public String getTitle() {
                    return title;
                }

                public void setTitle(String title) {
                    this.title = title;
                }

                /**
                 * Returns the stored int. Any test of its value is up to the caller.
                 */
                public int getCan_purchase() {
                    return can_purchase;
                }

                public void setCan_purchase(int can_purchase) {
                    this.can_purchase = can_purchase;
                }

                public String getBanner_type() {
                    return banner_type;
                }

                public void setBanner_type(String banner_type) {
                    this.banner_type = banner_type;
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                /**
                 * Writes all 35 values in the order the constructor reads them. Adding a field
                 * means adding both a write here and a read at the same relative position.
                 */
                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeInt(this.id);
                    dest.writeString(this.promo_secret_code);
                    dest.writeString(this.promo_code);
                    dest.writeInt(this.category_id);
                    dest.writeInt(this.type_id);
                    dest.writeString(this.promo_name);
                    dest.writeString(this.promo_name_burmese);
                    dest.writeString(this.points);
                    dest.writeString(this.promo_description);
                    dest.writeString(this.promo_description_burmese);
                    dest.writeInt(this.limit);
                    dest.writeString(this.promo_per_usage);
                    dest.writeString(this.image);
                    dest.writeString(this.start_date);
                    dest.writeString(this.end_date);
                    dest.writeInt(this.redem_duration);
                    dest.writeString(this.partner_secret_code);
                    dest.writeString(this.customer_type_id);
                    dest.writeString(this.partner_ids);
                    dest.writeInt(this.feature_status);
                    dest.writeInt(this.status);
                    // Written directly after status. Compare SpecialDealsBean, where the same
                    // field comes after link.
                    dest.writeInt(this.limit_end_type);
                    dest.writeString(this.base_plan);
                    dest.writeString(this.promo_image_logo);
                    dest.writeString(this.promo_image_title);
                    dest.writeString(this.promo_image_title_burmese);
                    dest.writeString(this.voucher_file);
                    dest.writeString(this.deleted_at);
                    dest.writeString(this.created_at);
                    dest.writeString(this.updated_at);
                    dest.writeString(this.banner_type);
                    // link before title here. Both are strings, so a swapped read would not fail
                    // but would exchange their contents.
                    dest.writeString(this.link);
                    dest.writeString(this.title);
                    dest.writeInt(this.can_purchase);
                    // The partner goes last, with flags passed on. Its class name is recorded so
                    // the reader can pick PartnerBeanX.
                    dest.writeParcelable(this.partner, flags);
                }

                /**
                 * Ints start at 0, and strings and partner start null.
                 */
                public PromoDataBean() {
                }

                /**
                 * Reads the 35 values back in write order. The string/int pattern must line up
                 * with writeToParcel exactly, or later reads drift.
                 */
                protected PromoDataBean(Parcel in) {
                    this.id = in.readInt();
                    this.promo_secret_code = in.readString();
                    this.promo_code = in.readString();
                    this.category_id = in.readInt();
                    this.type_id = in.readInt();
                    this.promo_name = in.readString();
                    this.promo_name_burmese = in.readString();
                    this.points = in.readString();
                    this.promo_description = in.readString();
                    this.promo_description_burmese = in.readString();
                    this.limit = in.readInt();
                    this.promo_per_usage = in.readString();
                    this.image = in.readString();
                    this.start_date = in.readString();
                    this.end_date = in.readString();
                    this.redem_duration = in.readInt();
                    this.partner_secret_code = in.readString();
                    this.customer_type_id = in.readString();
                    this.partner_ids = in.readString();
                    this.feature_status = in.readInt();
                    this.status = in.readInt();
                    // Matches the position of the limit_end_type write, right after status.
                    this.limit_end_type = in.readInt();
                    this.base_plan = in.readString();
                    this.promo_image_logo = in.readString();
                    this.promo_image_title = in.readString();
                    this.promo_image_title_burmese = in.readString();
                    this.voucher_file = in.readString();
                    this.deleted_at = in.readString();
                    this.created_at = in.readString();
                    this.updated_at = in.readString();
                    this.banner_type = in.readString();
                    this.link = in.readString();
                    this.title = in.readString();
                    this.can_purchase = in.readInt();
                    // PartnerBeanX's class loader resolves the name that writeParcelable stored.
                    this.partner = in.readParcelable(PartnerBeanX.class.getClassLoader());
                }

                /**
                 * Used by createTypedArrayList in CategoryPromoBean to rebuild each promo_data
                 * element.
                 */
                public static final Parcelable.Creator<PromoDataBean> CREATOR = new
                        Parcelable.Creator<PromoDataBean>() {
                    @Override
                    public PromoDataBean createFromParcel(Parcel source) {
                        return new PromoDataBean(source);
                    }

                    @Override
                    public PromoDataBean[] newArray(int size) {
                        return new PromoDataBean[size];
                    }
                };

                /**
                 * Partner inside a PromoDataBean. Its parcel holds nine values, two ints then
                 * seven strings, the same layout as PartnerBeanXX and PartnerBean.
                 */
                public static class PartnerBeanX implements Parcelable {

                    private int id;
                    private int category_id;
                    private String partner_name;
                    private String owner_name;
                    private String points;
                    private String pin;
                    private String password;
                    private String created_at;
                    private String updated_at;

                    public int getId() {
                        return id;
                    }

                    public void setId(int id) {
                        this.id = id;
                    }

                    public int getCategory_id() {
                        return category_id;
                    }

                    public void setCategory_id(int category_id) {
                        this.category_id = category_id;
                    }

                    public String getPartner_name() {
                        return partner_name;
                    }

                    public void setPartner_name(String partner_name) {
                        this.partner_name = partner_name;
                    }

                    public String getOwner_name() {
                        return owner_name;
                    }

                    public void setOwner_name(String owner_name) {
                        this.owner_name = owner_name;
                    }

                    public String getPoints() {
                        return points;
                    }

                    public void setPoints(String points) {
                        this.points = points;
                    }

                    public String getPin() {
                        return pin;
                    }

                    public void setPin(String pin) {
                        this.pin = pin;
                    }

                    public String getPassword() {
                        return password;
                    }

                    public void setPassword(String password) {
                        this.password = password;
                    }

                    public String getCreated_at() {
                        return created_at;
                    }

                    public void setCreated_at(String created_at) {
                        this.created_at = created_at;
                    }

                    public String getUpdated_at() {
                        return updated_at;
                    }

                    public void setUpdated_at(String updated_at) {
                        this.updated_at = updated_at;
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    /**
                     * Writes id and category_id, then the seven strings. The constructor below
                     * reads the same sequence.
                     */
                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                        dest.writeInt(this.id);
                        dest.writeInt(this.category_id);
                        dest.writeString(this.partner_name);
                        dest.writeString(this.owner_name);
                        dest.writeString(this.points);
                        dest.writeString(this.pin);
                        dest.writeString(this.password);
                        dest.writeString(this.created_at);
                        dest.writeString(this.updated_at);
                    }

                    public PartnerBeanX() {
                    }

                    /**
                     * Reads nine values in write order. The first two must stay readInt.
                     */
                    protected PartnerBeanX(Parcel in) {
                        this.id = in.readInt();
                        this.category_id = in.readInt();
                        this.partner_name = in.readString();
                        this.owner_name = in.readString();
                        this.points = in.readString();
                        this.pin = in.readString();
                        this.password = in.readString();
                        this.created_at = in.readString();
                        this.updated_at = in.readString();
                    }

                    public static final Parcelable.Creator<PartnerBeanX> CREATOR = new
                            Parcelable.Creator<PartnerBeanX>() {
                        @Override
                        public PartnerBeanX createFromParcel(Parcel source) {
                            return new PartnerBeanX(source);
                        }

                        @Override
                        public PartnerBeanX[] newArray(int size) {
                            return new PartnerBeanX[size];
                        }
                    };
                }
            }
        }

        /**
         * Element of plan_promo. Its parcel holds 31 values: 6 ints, 24 strings and a nested
         * CategoryBean. Unlike the other promo beans, feature_status and partner are strings here,
         * the category nests a CategoryBean, and the partner is written as text after the
         * category.
         */
        public static class PlanPromoBean implements Parcelable {

            private int id;
            private String promo_secret_code;
            private String promo_code;
            private int category_id;
            private int type_id;
            private String promo_name;
            private String promo_name_burmese;
            private String points;
            private String promo_description;
            private String promo_description_burmese;
            private int limit;
            private String promo_per_usage;
            private String image;
            private String start_date;
            private String end_date;
            private int redem_duration;
            private String partner_secret_code;
            private String customer_type_id;
            private String partner_ids;
            /**
             * Text here, an int in the other promo beans. Both its write and its read use the
             * string methods. Changing its type means changing the field, both accessors and both
             * parcel lines together.
             */
            private String feature_status;
            private int status;
            private String base_plan;
            private String promo_image_logo;
            private String promo_image_title;
            private String promo_image_title_burmese;
            private String voucher_file;
            private String deleted_at;
            private String created_at;
            private String updated_at;
            /**
             * Nested category bean, which also carries a language-variant name. It may be null.
             */
            private CategoryBean category;
            /**
             * The partner is a plain string here, not a bean, so it is written with writeString
             * instead of writeParcelable.
             */
            private String partner;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getPromo_name_burmese() {
                return promo_name_burmese;
            }

            public void setPromo_name_burmese(String promo_name_burmese) {
                this.promo_name_burmese = promo_name_burmese;
            }

            public String getPromo_description_burmese() {
                return promo_description_burmese;
            }

            public void setPromo_description_burmese(String promo_description_burmese) {
                this.promo_description_burmese = promo_description_burmese;
            }

            public String getPromo_image_title_burmese() {
                return promo_image_title_burmese;
            }

            public void setPromo_image_title_burmese(String promo_image_title_burmese) {
                this.promo_image_title_burmese = promo_image_title_burmese;
            }

            public String getPromo_secret_code() {
                return promo_secret_code;
            }

            public void setPromo_secret_code(String promo_secret_code) {
                this.promo_secret_code = promo_secret_code;
            }

            public String getPromo_code() {
                return promo_code;
            }

            public void setPromo_code(String promo_code) {
                this.promo_code = promo_code;
            }

            public int getCategory_id() {
                return category_id;
            }

            public void setCategory_id(int category_id) {
                this.category_id = category_id;
            }

            public int getType_id() {
                return type_id;
            }

            public void setType_id(int type_id) {
                this.type_id = type_id;
            }

            public String getPromo_name() {
                return promo_name;
            }

            public void setPromo_name(String promo_name) {
                this.promo_name = promo_name;
            }

            public String getPoints() {
                return points;
            }

            public void setPoints(String points) {
                this.points = points;
            }

            public String getPromo_description() {
                return promo_description;
            }

            public void setPromo_description(String promo_description) {
                this.promo_description = promo_description;
            }

            public int getLimit() {
                return limit;
            }

            public void setLimit(int limit) {
                this.limit = limit;
            }

            public String getPromo_per_usage() {
                return promo_per_usage;
            }

            public void setPromo_per_usage(String promo_per_usage) {
                this.promo_per_usage = promo_per_usage;
            }

            public String getImage() {
                return image;
            }

            public void setImage(String image) {
                this.image = image;
            }

            public String getStart_date() {
                return start_date;
            }

            public void setStart_date(String start_date) {
                this.start_date = start_date;
            }

            public String getEnd_date() {
                return end_date;
            }

            public void setEnd_date(String end_date) {
                this.end_date = end_date;
            }

            public int getRedem_duration() {
                return redem_duration;
            }

            public void setRedem_duration(int redem_duration) {
                this.redem_duration = redem_duration;
            }

            public String getPartner_secret_code() {
                return partner_secret_code;
            }

            public void setPartner_secret_code(String partner_secret_code) {
                this.partner_secret_code = partner_secret_code;
            }

            public String getCustomer_type_id() {
                return customer_type_id;
            }

            public void setCustomer_type_id(String customer_type_id) {
                this.customer_type_id = customer_type_id;
            }

            public String getPartner_ids() {
                return partner_ids;
            }

            public void setPartner_ids(String partner_ids) {
                this.partner_ids = partner_ids;
            }

            /**
             * Returns text. Callers that compare it with the int feature_status of other promo
             * types must convert it first.
             */
            public String getFeature_status() {
                return feature_status;
            }

            public void setFeature_status(String feature_status) {
                this.feature_status = feature_status;
            }

            public int getStatus() {
                return status;
            }

            public void setStatus(int status) {
                this.status = status;
            }

            public String getBase_plan() {
                return base_plan;
            }

            public void setBase_plan(String base_plan) {
                this.base_plan = base_plan;
            }

            public String getPromo_image_logo() {
                return promo_image_logo;
            }

            public void setPromo_image_logo(String promo_image_logo) {
                this.promo_image_logo = promo_image_logo;
            }

            public String getPromo_image_title() {
                return promo_image_title;
            }

            public void setPromo_image_title(String promo_image_title) {
                this.promo_image_title = promo_image_title;
            }

            public String getVoucher_file() {
                return voucher_file;
            }

            public void setVoucher_file(String voucher_file) {
                this.voucher_file = voucher_file;
            }

            public String getDeleted_at() {
                return deleted_at;
            }

            public void setDeleted_at(String deleted_at) {
                this.deleted_at = deleted_at;
            }

            public String getCreated_at() {
                return created_at;
            }

            public void setCreated_at(String created_at) {
                this.created_at = created_at;
            }

            public String getUpdated_at() {
                return updated_at;
            }

            public void setUpdated_at(String updated_at) {
                this.updated_at = updated_at;
            }

            public CategoryBean getCategory() {
                return category;
            }

            public void setCategory(CategoryBean category) {
                this.category = category;
            }

            /**
             * Returns the raw partner text, which may be null.
             */
            public String getPartner() {
                return partner;
            }

            public void setPartner(String partner) {
                this.partner = partner;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Writes 29 scalars in declaration order, then the category bean, then the partner
             * string. The constructor reads them back in the same order.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.id);
                dest.writeString(this.promo_secret_code);
                dest.writeString(this.promo_code);
                dest.writeInt(this.category_id);
                dest.writeInt(this.type_id);
                dest.writeString(this.promo_name);
                dest.writeString(this.promo_name_burmese);
                dest.writeString(this.points);
                dest.writeString(this.promo_description);
                dest.writeString(this.promo_description_burmese);
                dest.writeInt(this.limit);
                dest.writeString(this.promo_per_usage);
                dest.writeString(this.image);
                dest.writeString(this.start_date);
                dest.writeString(this.end_date);
                dest.writeInt(this.redem_duration);
                dest.writeString(this.partner_secret_code);
                dest.writeString(this.customer_type_id);
                dest.writeString(this.partner_ids);
                // writeString because the field is a string in this class. The matching read must
                // be readString as well.
                dest.writeString(this.feature_status);
                dest.writeInt(this.status);
                dest.writeString(this.base_plan);
                dest.writeString(this.promo_image_logo);
                dest.writeString(this.promo_image_title);
                dest.writeString(this.promo_image_title_burmese);
                dest.writeString(this.voucher_file);
                dest.writeString(this.deleted_at);
                dest.writeString(this.created_at);
                dest.writeString(this.updated_at);
                // The category is written as a Parcelable, class name included, before the partner
                // string.
                dest.writeParcelable(this.category, flags);
                // The final value of this bean's parcel is a string, not a nested bean.
                dest.writeString(this.partner);
            }

            public PlanPromoBean() {
            }

            /**
             * Reads the 31 values back in write order, with category read as a Parcelable and
             * partner as a string.
             */
            protected PlanPromoBean(Parcel in) {
                this.id = in.readInt();
                this.promo_secret_code = in.readString();
                this.promo_code = in.readString();
                this.category_id = in.readInt();
                this.type_id = in.readInt();
                this.promo_name = in.readString();
                this.promo_name_burmese = in.readString();
                this.points = in.readString();
                this.promo_description = in.readString();
                this.promo_description_burmese = in.readString();
                this.limit = in.readInt();
                this.promo_per_usage = in.readString();
                this.image = in.readString();
                this.start_date = in.readString();
                this.end_date = in.readString();
                this.redem_duration = in.readInt();
                this.partner_secret_code = in.readString();
                this.customer_type_id = in.readString();
                this.partner_ids = in.readString();
                // readString matches the writeString above. readInt here would consume part of the
                // string's encoding and shift every later read.
                this.feature_status = in.readString();
                this.status = in.readInt();
                this.base_plan = in.readString();
                this.promo_image_logo = in.readString();
                this.promo_image_title = in.readString();
                this.promo_image_title_burmese = in.readString();
                this.voucher_file = in.readString();
                this.deleted_at = in.readString();
                this.created_at = in.readString();
                this.updated_at = in.readString();
                // CategoryBean's class loader resolves the class name that writeParcelable stored.
                this.category = in.readParcelable(CategoryBean.class.getClassLoader());
                // Read after the category, because the partner string follows the category in the
                // parcel.
                this.partner = in.readString();
            }

            /**
             * Used by createTypedArrayList in ResponseBean for each plan_promo element.
             */
            public static final Parcelable.Creator<PlanPromoBean> CREATOR = new
                    Parcelable.Creator<PlanPromoBean>() {
                @Override
                public PlanPromoBean createFromParcel(Parcel source) {
                    return new PlanPromoBean(source);
                }

                @Override
                public PlanPromoBean[] newArray(int size) {
                    return new PlanPromoBean[size];
                }
            };

            /**
             * Category nested in a PlanPromoBean. Its parcel holds seven values, one int and six
             * strings, including the language-variant name right after category_name.
             */
            public static class CategoryBean implements Parcelable {

                private int id;
                private String category_name;
                /**
                 * Written and read in second string position, between category_name and
                 * created_at.
                 */
                private String category_name_burmese;
                private String created_at;
                private String updated_at;
                private String category_icon;
                private String deleted_at;

                public int getId() {
                    return id;
                }

                public void setId(int id) {
                    this.id = id;
                }

                public String getCategory_name() {
                    return category_name;
                }

                public void setCategory_name(String category_name) {
                    this.category_name = category_name;
                }

                public String getCreated_at() {
                    return created_at;
                }

                public void setCreated_at(String created_at) {
                    this.created_at = created_at;
                }

                public String getUpdated_at() {
                    return updated_at;
                }

                public void setUpdated_at(String updated_at) {
                    this.updated_at = updated_at;
                }

                public String getCategory_icon() {
                    return category_icon;
                }

                public void setCategory_icon(String category_icon) {
                    this.category_icon = category_icon;
                }

                public String getDeleted_at() {
                    return deleted_at;
                }

                public void setDeleted_at(String deleted_at) {
                    this.deleted_at = deleted_at;
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                /**
                 * Writes the id, then the six strings in declaration order.
                 */
                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeInt(this.id);
                    dest.writeString(this.category_name);
                    dest.writeString(this.category_name_burmese);
                    dest.writeString(this.created_at);
                    dest.writeString(this.updated_at);
                    dest.writeString(this.category_icon);
                    dest.writeString(this.deleted_at);
                }

                public CategoryBean() {
                }

                /**
                 * Mirrors the write order, reading category_name_burmese second among the strings.
                 */
                protected CategoryBean(Parcel in) {
                    this.id = in.readInt();
                    this.category_name = in.readString();
                    this.category_name_burmese = in.readString();
                    this.created_at = in.readString();
                    this.updated_at = in.readString();
                    this.category_icon = in.readString();
                    this.deleted_at = in.readString();
                }

                public static final Parcelable.Creator<CategoryBean> CREATOR = new
                        Parcelable.Creator<CategoryBean>() {
                    @Override
                    public CategoryBean createFromParcel(Parcel source) {
                        return new CategoryBean(source);
                    }

                    @Override
                    public CategoryBean[] newArray(int size) {
                        return new CategoryBean[size];
                    }
                };
            }
        }

        /**
         * Element of special_deals. Its parcel holds 35 values: 9 ints, 25 strings and a nested
         * PartnerBean at the end. Its fields match PromoDataBean, but here banner_type, title,
         * link, limit_end_type and can_purchase follow updated_at in that order.
         */
        public static class SpecialDealsBean implements Parcelable {

            private int id;
            private String promo_secret_code;
            private String promo_code;
            private int category_id;
            private int type_id;
            private String promo_name;
            private String promo_name_burmese;
            private String points;
            private String promo_description;
            private String promo_description_burmese;
            private int limit;
            private String promo_per_usage;
            private String image;
            private String start_date;
            private String end_date;
            private int redem_duration;
            private String partner_secret_code;
            private String customer_type_id;
            private String partner_ids;
            private int feature_status;
            private int status;
            private String base_plan;
            private String promo_image_logo;
            private String promo_image_title;
            private String promo_image_title_burmese;
            private String voucher_file;
            private String deleted_at;
            private String created_at;
            private String updated_at;
            /**
             * The first of the tail strings, written right after updated_at.
             */
            private String banner_type;
            private String title;
            private String link;
            /**
             * In this bean it comes after link, not after status as in PromoDataBean.
             */
            private int limit_end_type;
            private int can_purchase;
            /**
             * Nested partner bean. It is the last value in the parcel and may be null.
             */
            private PartnerBean partner;


            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getPromo_name_burmese() {
                return promo_name_burmese;
            }

            public void setPromo_name_burmese(String promo_name_burmese) {
                this.promo_name_burmese = promo_name_burmese;
            }

            public String getPromo_description_burmese() {
                return promo_description_burmese;
            }

            public void setPromo_description_burmese(String promo_description_burmese) {
                this.promo_description_burmese = promo_description_burmese;
            }

            public String getPromo_image_title_burmese() {
                return promo_image_title_burmese;
            }

            public void setPromo_image_title_burmese(String promo_image_title_burmese) {
                this.promo_image_title_burmese = promo_image_title_burmese;
            }

            public String getPromo_secret_code() {
                return promo_secret_code;
            }

            public void setPromo_secret_code(String promo_secret_code) {
                this.promo_secret_code = promo_secret_code;
            }

            public String getPromo_code() {
                return promo_code;
            }

            public void setPromo_code(String promo_code) {
                this.promo_code = promo_code;
            }

            public int getCategory_id() {
                return category_id;
            }

            public void setCategory_id(int category_id) {
                this.category_id = category_id;
            }

            public int getType_id() {
                return type_id;
            }

            public void setType_id(int type_id) {
                this.type_id = type_id;
            }

            public String getPromo_name() {
                return promo_name;
            }

            public void setPromo_name(String promo_name) {
                this.promo_name = promo_name;
            }

            public String getPoints() {
                return points;
            }

            public void setPoints(String points) {
                this.points = points;
            }

            public String getPromo_description() {
                return promo_description;
            }

            public void setPromo_description(String promo_description) {
                this.promo_description = promo_description;
            }

            public int getLimit() {
                return limit;
            }

            public void setLimit(int limit) {
                this.limit = limit;
            }

            public String getPromo_per_usage() {
                return promo_per_usage;
            }

            public void setPromo_per_usage(String promo_per_usage) {
                this.promo_per_usage = promo_per_usage;
            }

            public String getImage() {
                return image;
            }

            public void setImage(String image) {
                this.image = image;
            }

            public String getStart_date() {
                return start_date;
            }

            public void setStart_date(String start_date) {
                this.start_date = start_date;
            }

            public String getEnd_date() {
                return end_date;
            }

            public void setEnd_date(String end_date) {
                this.end_date = end_date;
            }

            public int getRedem_duration() {
                return redem_duration;
            }

            public void setRedem_duration(int redem_duration) {
                this.redem_duration = redem_duration;
            }

            public String getPartner_secret_code() {
                return partner_secret_code;
            }

            public void setPartner_secret_code(String partner_secret_code) {
                this.partner_secret_code = partner_secret_code;
            }

            public String getCustomer_type_id() {
                return customer_type_id;
            }

            public void setCustomer_type_id(String customer_type_id) {
                this.customer_type_id = customer_type_id;
            }

            public String getPartner_ids() {
                return partner_ids;
            }

            public void setPartner_ids(String partner_ids) {
                this.partner_ids = partner_ids;
            }

            public int getFeature_status() {
                return feature_status;
            }

            public void setFeature_status(int feature_status) {
                this.feature_status = feature_status;
            }

            public int getStatus() {
                return status;
            }

            public void setStatus(int status) {
                this.status = status;
            }

            public String getBase_plan() {
                return base_plan;
            }

            public void setBase_plan(String base_plan) {
                this.base_plan = base_plan;
            }

            public String getPromo_image_logo() {
                return promo_image_logo;
            }

            public void setPromo_image_logo(String promo_image_logo) {
                this.promo_image_logo = promo_image_logo;
            }

            public String getPromo_image_title() {
                return promo_image_title;
            }

            public void setPromo_image_title(String promo_image_title) {
                this.promo_image_title = promo_image_title;
            }

            public String getVoucher_file() {
                return voucher_file;
            }

            public void setVoucher_file(String voucher_file) {
                this.voucher_file = voucher_file;
            }

            public String getDeleted_at() {
                return deleted_at;
            }

            public void setDeleted_at(String deleted_at) {
                this.deleted_at = deleted_at;
            }

            public String getCreated_at() {
                return created_at;
            }

            public void setCreated_at(String created_at) {
                this.created_at = created_at;
            }

            public String getUpdated_at() {
                return updated_at;
            }

            public void setUpdated_at(String updated_at) {
                this.updated_at = updated_at;
            }

            public String getBanner_type() {
                return banner_type;
            }

            public void setBanner_type(String banner_type) {
                this.banner_type = banner_type;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getLink() {
                return link;
            }

            public void setLink(String link) {
                this.link = link;
            }

            /**
             * Returns the nested bean itself, so changes through it alter this deal.
             */
            public PartnerBean getPartner() {
                return partner;
            }

            public void setPartner(PartnerBean partner) {
                this.partner = partner;
            }

            public int getLimit_end_type() {
                return limit_end_type;
            }

            public void setLimit_end_type(int limit_end_type) {
                this.limit_end_type = limit_end_type;
            }

            public int getCan_purchase() {
                return can_purchase;
            }

            public void setCan_purchase(int can_purchase) {
                this.can_purchase = can_purchase;
            }


            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Writes all 35 values in the order the constructor reads them. The tail order here is
             * specific to this class.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.id);
                dest.writeString(this.promo_secret_code);
                dest.writeString(this.promo_code);
                dest.writeInt(this.category_id);
                dest.writeInt(this.type_id);
                dest.writeString(this.promo_name);
                dest.writeString(this.promo_name_burmese);
                dest.writeString(this.points);
                dest.writeString(this.promo_description);
                dest.writeString(this.promo_description_burmese);
                dest.writeInt(this.limit);
                dest.writeString(this.promo_per_usage);
                dest.writeString(this.image);
                dest.writeString(this.start_date);
                dest.writeString(this.end_date);
                dest.writeInt(this.redem_duration);
                dest.writeString(this.partner_secret_code);
                dest.writeString(this.customer_type_id);
                dest.writeString(this.partner_ids);
                dest.writeInt(this.feature_status);
                dest.writeInt(this.status);
                dest.writeString(this.base_plan);
                dest.writeString(this.promo_image_logo);
                dest.writeString(this.promo_image_title);
                dest.writeString(this.promo_image_title_burmese);
                dest.writeString(this.voucher_file);
                dest.writeString(this.deleted_at);
                dest.writeString(this.created_at);
                dest.writeString(this.updated_at);
                // banner_type, title and link are consecutive strings. A reordering in only one of
                // the two methods would silently swap their contents.
                dest.writeString(this.banner_type);
                dest.writeString(this.title);
                dest.writeString(this.link);
                // limit_end_type is written after link here, unlike in PromoDataBean.
                dest.writeInt(this.limit_end_type);
                dest.writeInt(this.can_purchase);
                // The partner goes last, with flags passed through.
                dest.writeParcelable(this.partner, flags);
            }

            /**
             * Ints start at 0, and strings and partner start null.
             */
            public SpecialDealsBean() {
            }

            /**
             * Reads back the 35 values in write order. The int and string reads must line up with
             * the writes one for one.
             */
            protected SpecialDealsBean(Parcel in) {
                this.id = in.readInt();
                this.promo_secret_code = in.readString();
                this.promo_code = in.readString();
                this.category_id = in.readInt();
                this.type_id = in.readInt();
                this.promo_name = in.readString();
                this.promo_name_burmese = in.readString();
                this.points = in.readString();
                this.promo_description = in.readString();
                this.promo_description_burmese = in.readString();
                this.limit = in.readInt();
                this.promo_per_usage = in.readString();
                this.image = in.readString();
                this.start_date = in.readString();
                this.end_date = in.readString();
                this.redem_duration = in.readInt();
                this.partner_secret_code = in.readString();
                this.customer_type_id = in.readString();
                this.partner_ids = in.readString();
                this.feature_status = in.readInt();
                this.status = in.readInt();
                this.base_plan = in.readString();
                this.promo_image_logo = in.readString();
                this.promo_image_title = in.readString();
                this.promo_image_title_burmese = in.readString();
                this.voucher_file = in.readString();
                this.deleted_at = in.readString();
                this.created_at = in.readString();
                this.updated_at = in.readString();
                // Reads the tail strings in the same banner_type, title, link order as the write.
                this.banner_type = in.readString();
                this.title = in.readString();
                this.link = in.readString();
                this.limit_end_type = in.readInt();
                this.can_purchase = in.readInt();
                // PartnerBean's class loader resolves the class name that writeParcelable stored.
                this.partner = in.readParcelable(PartnerBean.class.getClassLoader());
            }

            /**
             * Used by createTypedArrayList in ResponseBean for each special_deals element.
             */
            public static final Parcelable.Creator<SpecialDealsBean> CREATOR = new
                    Parcelable.Creator<SpecialDealsBean>() {
                @Override
                public SpecialDealsBean createFromParcel(Parcel source) {
                    return new SpecialDealsBean(source);
                }

                @Override
                public SpecialDealsBean[] newArray(int size) {
                    return new SpecialDealsBean[size];
                }
            };

            /**
             * Partner inside a SpecialDealsBean. Its parcel holds nine values, two ints then seven
             * strings, the same layout as the other two partner beans.
             */
            public static class PartnerBean implements Parcelable {

                private int id;
                private int category_id;
                private String partner_name;
                private String owner_name;
                private String points;
                private String pin;
                private String password;
                private String created_at;
                private String updated_at;

                public int getId() {
                    return id;
                }

                public void setId(int id) {
                    this.id = id;
                }

                public int getCategory_id() {
                    return category_id;
                }

                public void setCategory_id(int category_id) {
                    this.category_id = category_id;
                }

                public String getPartner_name() {
                    return partner_name;
                }

                public void setPartner_name(String partner_name) {
                    this.partner_name = partner_name;
                }

                public String getOwner_name() {
                    return owner_name;
                }

                public void setOwner_name(String owner_name) {
                    this.owner_name = owner_name;
                }

                public String getPoints() {
                    return points;
                }

                public void setPoints(String points) {
                    this.points = points;
                }

                public String getPin() {
                    return pin;
                }

                public void setPin(String pin) {
                    this.pin = pin;
                }

                public String getPassword() {
                    return password;
                }

                public void setPassword(String password) {
                    this.password = password;
                }

                public String getCreated_at() {
                    return created_at;
                }

                public void setCreated_at(String created_at) {
                    this.created_at = created_at;
                }

                public String getUpdated_at() {
                    return updated_at;
                }

                public void setUpdated_at(String updated_at) {
                    this.updated_at = updated_at;
                }

                @Override
                public int describeContents() {
                    return 0;
                }

                /**
                 * Writes id and category_id first, then the seven strings in declaration order.
                 */
                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    dest.writeInt(this.id);
                    dest.writeInt(this.category_id);
                    dest.writeString(this.partner_name);
                    dest.writeString(this.owner_name);
                    dest.writeString(this.points);
                    dest.writeString(this.pin);
                    dest.writeString(this.password);
                    dest.writeString(this.created_at);
                    dest.writeString(this.updated_at);
                }

                public PartnerBean() {
                }

                /**
                 * Reads the nine values in write order, ints first.
                 */
                protected PartnerBean(Parcel in) {
                    this.id = in.readInt();
                    this.category_id = in.readInt();
                    this.partner_name = in.readString();
                    this.owner_name = in.readString();
                    this.points = in.readString();
                    this.pin = in.readString();
                    this.password = in.readString();
                    this.created_at = in.readString();
                    this.updated_at = in.readString();
                }

                /**
                 * Reached through SpecialDealsBean's readParcelable with this class's loader.
                 */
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
    }
}
