/*
 * Builds the loyalty rewards browse screen. On each resume it loads the loyalty data, reshapes it
 * into category lists and shows them. The response becomes two lists: a horizontal strip of
 * category shortcuts led by a synthetic "All" entry, and vertical rows led by a synthetic
 * special-deals entry built from the response's special deals. A MergeAdapter places the strip
 * header above the rows, and each row holds its own horizontal RecyclerView of deal cards. Taps
 * open reward details, an ad's link, a category's full list through static fields of
 * AllRewardsPageActivity, or a points purchase dialog; progress and the points header go through
 * the host LoyaltyActivity.
 */
package com.selsalix.amara.loyalty.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selsalix.amara.Preferences;
import com.selsalix.amara.R;
import com.selsalix.amara.loyalty.AllRewardsPageActivity;
import com.selsalix.amara.loyalty.Api.ApiHelper;
import com.selsalix.amara.loyalty.LoyaltyActivity;
import com.selsalix.amara.loyalty.Model.LoyaltyModel;
import com.selsalix.amara.loyalty.Model.RewardPurchaseModel;
import com.selsalix.amara.loyalty.RewardDetailActivity;
import com.selsalix.amara.loyalty.utils.AppUtils;
import com.selsalix.amara.loyalty.utils.DataListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Views are created in onCreateView but filled only when the loyalty call started in onResume
 * answers, so until then the list has no adapter.
 */
public class BrowseFragment extends Fragment {
    // id of the synthetic "special deals" category shown first in the list
    final int ID_SPECIAL_DEALS = 99999;
    /**
     * Rows adapter from the most recent rendered response; stays null until a response passes the
     * checks in onResponse.
     */
    public BrowseDealAdapter browseDealAdapter;
    ListView listView;
    private RecyclerView recyclerView;
    /**
     * Header holding the horizontal category strip; it is inflated without a parent so the
     * MergeAdapter can add it as the list's first item rather than attaching it to the layout.
     */
    private View viewTop;

    public BrowseFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup relativeLayout  = (ViewGroup) inflater.inflate(R.layout.fragment_browse, container, false);
        // The header is inflated here but only reaches the screen once onResponse hands it to the
        // MergeAdapter.
        viewTop = inflater.inflate(R.layout.view_top_browse_fragment, null, false);

        listView = relativeLayout.findViewById(R.id.listView);

        // The strip RecyclerView lives inside the header view, not the fragment layout, so it must
        // be looked up on viewTop.
        recyclerView = (RecyclerView) viewTop.findViewById(R.id.recycleView);
        return relativeLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from a detail, all-rewards or purchase screen loads
        // fresh data; callbacks can arrive after the fragment lost its activity, which is why
        // onResponse and onError check getActivity() first.
        ApiHelper.callGetLoyalty(getContext(), new DataListener<LoyaltyModel>() {
            @Override
            public void onStartCall() {
                ((LoyaltyActivity) getActivity()).showProgressBar();
            }

            @Override
            public void onResponse(LoyaltyModel response) {
                // A response that arrives after the user left the screen finds no activity.
                if (getActivity() == null) return;
                ((LoyaltyActivity) getActivity()).hideProgressBar();
                // If the activity already holds a model equal to this response, the screen is left
                // as it is and nothing is rebuilt; this relies on LoyaltyModel's equals.
                if(((LoyaltyActivity)getActivity()).getLoyaltyModel()!=null){
                    if( ((LoyaltyActivity)getActivity()).getLoyaltyModel().equals(response)){
                        return;
                    }
                }

                // A hidden fragment returns before storing the model, so the next load will not
                // match it in the equality check and will rebuild.
                if(!isVisible()) return;
                ((LoyaltyActivity) getActivity()).setLoyaltyModel(response);

                // Keeps only categories that have promos, in server order; for A with 2 promos, B
                // with 0 and C with 3 this gives [A, C].
                List<LoyaltyModel.ResponseBean.CategoryPromoBean> categoryPromoBeanList = new ArrayList<>();
                for (int i = 0; i < response.getResponse().getCategory_promo().size(); i++) {
                    if (response.getResponse().getCategory_promo().get(i).getPromo_data().size() != 0) {
                        categoryPromoBeanList.add(response.getResponse().getCategory_promo().get(i));
                    }
                }
                List<LoyaltyModel.ResponseBean.CategoryPromoBean> categoryPromoBeanListMain = new ArrayList<>();
                //create "All category"
                LoyaltyModel.ResponseBean.CategoryPromoBean allCategoryPromoBean = new LoyaltyModel.ResponseBean.CategoryPromoBean();
                allCategoryPromoBean.setCategory_name(getString(R.string.browse_fragment_all));
                allCategoryPromoBean.setCategory_name_burmese(getString(R.string.browse_fragment_all));
                // The id -1 marks the "All" entry so the strip adapter can show a bundled icon for
                // it instead of loading a category icon URL.
                allCategoryPromoBean.setId(-1);
                List<LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean> promoDataBeans = new ArrayList<>();
                // "All" collects every promo of the non-empty categories in order, so with the
                // example above it holds 2 + 3 = 5 promos.
                for (int index = 0; index < categoryPromoBeanList.size(); index++) {

                    List<LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean> promoDataBeanList = categoryPromoBeanList.get(index).getPromo_data();
                    promoDataBeans.addAll(promoDataBeanList);

                }
                allCategoryPromoBean.setPromo_data(promoDataBeans);
                //end create "All category"
                response.getResponse().getCategory_promo().add(0, allCategoryPromoBean);
                // "All" is first inserted at the front of the response's own category list, which
                // is then filtered again; the example gives category_promo [All, A, B, C] and the
                // strip list [All, A, C], and an "All" with no promos is dropped here.
                for (int i = 0; i < response.getResponse().getCategory_promo().size(); i++) {
                    if (response.getResponse().getCategory_promo().get(i).getPromo_data().size() > 0) {
                        categoryPromoBeanListMain.add(response.getResponse().getCategory_promo().get(i));
                    }
                }

                //create special deals
                LoyaltyModel.ResponseBean.CategoryPromoBean specialDeal = new LoyaltyModel.ResponseBean.CategoryPromoBean();
                specialDeal.setId(ID_SPECIAL_DEALS);
                specialDeal.setCategory_name(getString(R.string.special_deals));
                List<LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean> listSpecialDeals = new ArrayList<>();
                // Each special deal is copied field by field into a PromoDataBean so the
                // special-deals row can be shown by the same DealAdapter as normal categories.
                for (int l = 0; l < response.getResponse().getSpecial_deals().size(); l++) {
                    LoyaltyModel.ResponseBean.SpecialDealsBean dealsBean = response.getResponse().getSpecial_deals().get(l);
                    LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean promoDataBean = new LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean();
                    promoDataBean.setBase_plan(dealsBean.getBase_plan());
                    promoDataBean.setCategory_id(dealsBean.getCategory_id());
                    promoDataBean.setCustomer_type_id(dealsBean.getCustomer_type_id());
                    promoDataBean.setEnd_date(dealsBean.getEnd_date());
                    promoDataBean.setFeature_status(dealsBean.getFeature_status());
                    promoDataBean.setId(dealsBean.getId());
                    promoDataBean.setImage(dealsBean.getImage());
                    promoDataBean.setLimit(dealsBean.getLimit());
                    promoDataBean.setPartner_ids(dealsBean.getPartner_ids());
                    promoDataBean.setPartner_secret_code(dealsBean.getPartner_secret_code());
                    promoDataBean.setPoints(dealsBean.getPoints());
                    promoDataBean.setPromo_code(dealsBean.getPromo_code());
                    promoDataBean.setPromo_description(dealsBean.getPromo_description());
                    promoDataBean.setPromo_image_logo(dealsBean.getPromo_image_logo());
                    promoDataBean.setPromo_image_title(dealsBean.getPromo_image_title());
                    promoDataBean.setPromo_image_title_burmese(dealsBean.getPromo_image_title_burmese());
                    promoDataBean.setPromo_name(dealsBean.getPromo_name());
                    promoDataBean.setPromo_name_burmese(dealsBean.getPromo_name_burmese());
                    promoDataBean.setPromo_per_usage(dealsBean.getPromo_per_usage());
                    promoDataBean.setPromo_secret_code(dealsBean.getPromo_secret_code());
                    promoDataBean.setRedem_duration(dealsBean.getRedem_duration());
                    promoDataBean.setStart_date(dealsBean.getStart_date());
                    promoDataBean.setStatus(dealsBean.getStatus());
                    promoDataBean.setType_id(dealsBean.getType_id());
                    promoDataBean.setVoucher_file(dealsBean.getVoucher_file());
                    promoDataBean.setBanner_type(dealsBean.getBanner_type());
                    promoDataBean.setLink(dealsBean.getLink());
                    promoDataBean.setTitle(dealsBean.getTitle());
                    promoDataBean.setCan_purchase(dealsBean.getCan_purchase());
                    promoDataBean.setLimit_end_type(dealsBean.getLimit_end_type());

                    //fake partner
                    LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean.PartnerBeanX partnerBeanX = new LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean.PartnerBeanX();
                    // The partner object is filled from the deal's own id, category, name, banner
                    // type and points, so each special deal carries a partner built from its own
                    // data.
                    partnerBeanX.setCategory_id(dealsBean.getCategory_id());
                    partnerBeanX.setId(dealsBean.getId());
                    partnerBeanX.setOwner_name(dealsBean.getPromo_name());
                    partnerBeanX.setPartner_name(dealsBean.getPromo_name());
                    partnerBeanX.setPassword(dealsBean.getBanner_type());
                    partnerBeanX.setPin(dealsBean.getBanner_type());
                    partnerBeanX.setPoints(dealsBean.getPoints());
                    promoDataBean.setPartner(partnerBeanX);

                    listSpecialDeals.add(promoDataBean);
                }
                specialDeal.setPromo_data(listSpecialDeals);
                // Special deals go first in the rows list only; the strip list keeps "All" first,
                // so the example rows are [Special, A, C] while the strip shows [All, A, C].
                categoryPromoBeanList.add(0,specialDeal);
                // end Add special deals


                // render UI list
                if (categoryPromoBeanList.size() > 0) {
                    // The strip is built from the list that includes "All" and excludes special
                    // deals; tapping an entry opens AllRewardsPageActivity for it.
                    CategoryHorizontalAdapter categoryHorizontalAdapter = new CategoryHorizontalAdapter(getContext(), categoryPromoBeanListMain);

                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    recyclerView.setAdapter(categoryHorizontalAdapter);

                    // The rows adapter gets both lists: it draws the rows list and passes the list
                    // with "All" on when "see all" is tapped.
                    browseDealAdapter = new BrowseDealAdapter(getContext(), R.layout.item_browse_deal, categoryPromoBeanList, categoryPromoBeanListMain);
                    // Header first, then the rows, so the category strip scrolls with the list as
                    // its top item.
                    MergeAdapter mergeAdapter = new MergeAdapter();
                    mergeAdapter.addView(viewTop);
                    mergeAdapter.addAdapter(browseDealAdapter);

                    listView.setVisibility(View.VISIBLE);
                    listView.setAdapter(mergeAdapter);
                } else {
                    listView.setVisibility(View.GONE);
                }

            }

            @Override
            public void onError(String message) {
                // On failure only the progress bar is hidden; whatever the list showed before
                // stays as it was.
                if (getActivity() == null) return;
                ((LoyaltyActivity) getActivity()).hideProgressBar();
            }
        });


    }

    /**
     * Horizontal strip of category shortcuts; each item shows the category name in the current
     * locale and its icon, and opens AllRewardsPageActivity when tapped.
     */
    public class CategoryHorizontalAdapter extends RecyclerView.Adapter<CategoryHorizontalAdapter.RecycleRowHolder> {
        private Context mContext;
        private List<LoyaltyModel.ResponseBean.CategoryPromoBean> items;

        public CategoryHorizontalAdapter(Context mContext, List<LoyaltyModel.ResponseBean.CategoryPromoBean> items) {
            this.items = items;
            this.mContext = mContext;
        }

        @Override
        public RecycleRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_category_horizontal, null);
            return new RecycleRowHolder(v);
        }

        @Override
        public void onBindViewHolder(RecycleRowHolder holder, final int position) {


            // Locale "my" selects the Burmese category name, any other locale the default name.
            if (Preferences.INSTANCE.getCurrentLocale(getContext()).equals("my")) {
                holder.tvItemTitle.setText(items.get(position).getCategory_name_burmese());
            } else {
                holder.tvItemTitle.setText(items.get(position).getCategory_name());
            }
            Log.d("imageUrl",""+items.get(position).getCategory_icon());
            // Only the synthetic "All" entry (id -1) uses the bundled icon; others load
            // category_icon through Picasso, with the placeholder shown on failure.
            if (items.get(position).getId() == -1) {
                Picasso.get().load(R.drawable.ic_category_all).error(R.drawable.ic_placeholder).into(holder.ivLogo);
            } else {
                Picasso.get().load(items.get(position).getCategory_icon()).error(R.drawable.ic_placeholder).into(holder.ivLogo);
            }
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), AllRewardsPageActivity.class);
                    // The target activity reads its category and list from static fields, so both
                    // must be set before startActivity launches it.
                    AllRewardsPageActivity.categoryPromoBean = items.get(position);
                    AllRewardsPageActivity.categoryPromoBeanListMain = items;
                    startActivity(intent);
                }
            });
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        public class RecycleRowHolder extends RecyclerView.ViewHolder {
            View view;
            TextView tvItemTitle;
            ImageView ivLogo;

            public RecycleRowHolder(View view) {
                super(view);

                this.view = view;
                tvItemTitle = (TextView) view.findViewById(R.id.tv1);
                ivLogo = (ImageView) view.findViewById(R.id.ivLogo);
            }
        }
    }

    /**
     * Cards of a single category's promos inside one row; layout, texts and tap action depend on
     * the category id and on each promo's banner type.
     */
    public class DealAdapter extends RecyclerView.Adapter<DealAdapter.RecycleRowHolder> {
        private Context mContext;
        private List<LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean> item;

        private LoyaltyModel.ResponseBean.CategoryPromoBean categoryPromoBean;


        public DealAdapter(Context mContext, LoyaltyModel.ResponseBean.CategoryPromoBean items) {
            this.item = items.getPromo_data();
            this.categoryPromoBean = items;
            this.mContext = mContext;
        }



        @Override
        public RecycleRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;
            RecycleRowHolder recyclerViewHolder;
            // The layout depends on the category, not on viewType, so every card in one adapter
            // uses the same layout: special-rewards cards for the special-deals row, all-rewards
            // cards otherwise.
            if (categoryPromoBean.getId() == ID_SPECIAL_DEALS) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_special_rewards, null);

            } else {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_all_rewards, null);
            }
            recyclerViewHolder = new RecycleRowHolder(view);

            return recyclerViewHolder;
        }

        @Override
        public void onBindViewHolder(RecycleRowHolder holder, int position) {


            // Each card gets a fixed width of 320 dp converted to pixels, so the horizontal row
            // shows cards of equal width whatever their content.
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(AppUtils.convertDpToPixels(320, getContext()), LinearLayout.LayoutParams.WRAP_CONTENT);

            holder.view.setLayoutParams(lparams);

            // Texts are first set by locale; the later ads and category-3 blocks then overwrite
            // some of them, so the order of these blocks decides what is shown.
            if (Preferences.INSTANCE.getCurrentLocale(getContext()).equals("my")) {
                holder.headline.setText(item.get(position).getPromo_image_title_burmese()+"");
                holder.tvItemTitle.setText(item.get(position).getPromo_name_burmese()+"");
                holder.tvTitleOnImage.setText(item.get(position).getPromo_name_burmese()+"");
                holder.tvSubTitleOnImage.setText(item.get(position).getPromo_image_title_burmese()+"");

            } else {
                holder.headline.setText(item.get(position).getPromo_image_title()+"");
                holder.tvItemTitle.setText(item.get(position).getPromo_name()+"");
                holder.tvTitleOnImage.setText(item.get(position).getPromo_name()+"");
                holder.tvSubTitleOnImage.setText(item.get(position).getPromo_image_title()+"");
            }

            // Appending "" turns the points value and any null title into text, so a null shows as
            // "null" rather than throwing.
            holder.tvItemNumber.setText(item.get(position).getPoints()+"");

            // An "ads" banner hides the points area and shows its title in place of promo names,
            // with an empty headline and subtitle.
            if(item.get(position).getBanner_type() != null && item.get(position).getBanner_type().equals("ads")) {
                holder.layoutPoints.setVisibility(View.GONE);
                holder.headline.setText("");
                holder.tvItemTitle.setText(item.get(position).getTitle()+"");
                holder.tvTitleOnImage.setText(item.get(position).getTitle()+"");
                holder.tvSubTitleOnImage.setText("");
            }

            Log.d("imageUrl",""+item.get(position).getImage());
            Log.d("imageUrlLogo",""+item.get(position).getPromo_image_logo());
            Picasso.get().load(item.get(position).getImage()).error(R.drawable.ic_placeholder).into(holder.bgImage);

            Picasso.get().load(item.get(position).getPromo_image_logo()).error(R.drawable.ic_placeholder).into(holder.logo);

            // For the category with id 3 the logo and the on-image subtitle are hidden and the
            // headline shows the promo name in the current locale, replacing the image title set
            // above.
            if (categoryPromoBean.getId() == 3) {
                //hide logo and subtitle on the image
                holder.logo.setVisibility(View.GONE);
                holder.tvSubTitleOnImage.setVisibility(View.GONE);

                if (Preferences.INSTANCE.getCurrentLocale(getContext()).equals("my")) {
                    holder.headline.setText(item.get(position).getPromo_name_burmese()+"");
                } else {
                    holder.headline.setText(item.get(position).getPromo_name()+"");
                }

            }
            // Ads hide the logo in every category, including after the category-3 block.
            if(item.get(position).getBanner_type() != null && item.get(position).getBanner_type().equals("ads")) {
                holder.logo.setVisibility(View.GONE);
            }
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean promoDataBean = item.get(position);
                    // Taps are routed in this order: category 3 opens the purchase dialog, ads
                    // open the promo's link through ACTION_VIEW, and anything else opens
                    // RewardDetailActivity with the promo as a Parcelable extra.
                    if (categoryPromoBean.getId() == 3) {
                        showPlanePurchaseDialog(item.get(position));
                    } else {
                        if(item.get(position).getBanner_type() != null && item.get(position).getBanner_type().equals("ads")) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(promoDataBean.getLink()));
                            startActivity(browserIntent);
                        }else {
                            Intent intent = new Intent(getActivity(), RewardDetailActivity.class);
                            intent.putExtra("item", (Parcelable) item.get(position));
                            startActivity(intent);
                        }
                    }
                }
            });

        }

        /**
         * Confirm dialog for spending points on a promo; it compares the stored available points
         * with the promo cost and either shows the shortfall with an OK button or offers a redeem
         * button that calls the purchase API.
         */
        private void showPlanePurchaseDialog(final LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean promoDataBean) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confim_ananda_data);

            TextView mAvailablePoints = (TextView) dialog.findViewById(R.id.textView8);
            TextView mDealName = (TextView) dialog.findViewById(R.id.textView9);
            TextView mRemainingPoints = (TextView) dialog.findViewById(R.id.textView155);
            TextView mDealCost = (TextView) dialog.findViewById(R.id.textView15);
            LinearLayout layoutPurchaseFail = (LinearLayout) dialog.findViewById(R.id.layoutinsufficientbalance);
            Button confirmButton = (Button) dialog.findViewById(R.id.button3);

            mAvailablePoints.setText(AppUtils.getNumberFormat(Preferences.INSTANCE.getAvailablePoints(getContext())) + "");
            mDealName.setText(promoDataBean.getPromo_name() + "\n" + promoDataBean.getRedem_duration() + " " + getString(R.string.days));
            // getPoints() is a string; the comparison below parses it with Double.parseDouble,
            // which throws NumberFormatException if it is not numeric.
            mDealCost.setText(promoDataBean.getPoints() + " " + getString(R.string.points));


            // points compare
            if (Preferences.INSTANCE.getAvailablePoints(getContext()) < Double.parseDouble(promoDataBean.getPoints())) {
                layoutPurchaseFail.setVisibility(View.VISIBLE);
                // The shown value is available minus cost, so it is negative in this branch: with
                // 150 available and a cost of 200 it reads -50 points.
                mRemainingPoints.setText(AppUtils.getNumberFormat(Preferences.INSTANCE.getAvailablePoints(getContext()) - Double.parseDouble(promoDataBean.getPoints())) + " " + getString(R.string.points));

                confirmButton.setBackgroundResource(R.color.colorDisable);
                confirmButton.setText(R.string.ok);
                // In this branch the button only closes the dialog; no purchase call is made.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            } else {
                // Enough points: the shortfall area is hidden and the button triggers the
                // purchase.
                confirmButton.setBackgroundResource(R.drawable.bg_plan_topup);
                confirmButton.setText(R.string.redeem_ored);
                layoutPurchaseFail.setVisibility(View.GONE);
                // The purchase dialog stays open while the call runs and is dismissed only after a
                // success response.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //api call redeem
                        ApiHelper.callPurchase(getContext(), String.valueOf(promoDataBean.getId()), new DataListener<RewardPurchaseModel>() {
                            @Override
                            public void onStartCall() {
                                ((LoyaltyActivity) getActivity()).showProgressBar();
                            }

                            @Override
                            public void onResponse(RewardPurchaseModel response) {
                                if (getActivity() == null) return;
                                ((LoyaltyActivity) getActivity()).hideProgressBar();
                                // Only meta status 200 counts as success; any other status shows
                                // the server message instead.
                                if (response.getMeta().getStatus() == 200) {
                                    //message success
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                    alertDialog.setTitle(R.string.success);
                                    alertDialog.setMessage(response.getResponse().getMessage() + "");
                                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();

                                    //apply points
                                    Preferences.INSTANCE.setAvailablePoints(getContext(), Preferences.INSTANCE.getAvailablePoints(getContext()) - Double.parseDouble(promoDataBean.getPoints()));
                                    // The stored balance is reduced locally by the promo cost
                                    // before the notification reads it, so a balance of 500 and a
                                    // cost of 200 give a message with 300 remaining; the header is
                                    // then refreshed from that stored value.
                                    AppUtils.showNotification(getContext(), getString(R.string.success), getString(R.string.purchase_success_message, promoDataBean.getPoints(), Preferences.INSTANCE.getAvailablePoints(getContext()).toString()));
                                    //update header data
                                    ((LoyaltyActivity) getActivity()).updateTotalPointTextView();


                                    // Closing the purchase dialog here leaves the success alert as
                                    // the only visible dialog.
                                    dialog.dismiss();
                                } else {
                                    //show error
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                    // On a failed status the purchase dialog is not dismissed, so
                                    // the user stays on it behind the message.
                                    alertDialog.setTitle(R.string.message);
                                    alertDialog.setMessage(response.getResponse().getMessage() + "");
                                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();

                                }

                            }

                            @Override
                            public void onError(String message) {
                                // A network error only hides the progress bar; points and the
                                // dialog are left unchanged.
                                if (getActivity() == null) return;
                                ((LoyaltyActivity) getActivity()).hideProgressBar();
                            }
                        });

                    }
                });
            }

            dialog.show();
        }

        @Override
        public int getItemCount() {
            return item.size();
        }

        /**
         * Looks up every view a card may use; ids not present in the inflated layout come back as
         * null from findViewById.
         */
        public class RecycleRowHolder extends RecyclerView.ViewHolder {
            View view;
            TextView tvItemTitle;
            TextView tvItemNumber;
            TextView tvItemPoints;
            TextView headline;
            ImageView bgImage;
            ImageView logo;
            TextView tvTitleOnImage;
            TextView tvSubTitleOnImage;
            LinearLayout layoutPoints;

            public RecycleRowHolder(View view) {
                super(view);
                this.view = view;
                layoutPoints = (LinearLayout) view.findViewById(R.id.layoutPoints);
                bgImage = (ImageView) view.findViewById(R.id.imageView3);
                headline = (TextView) view.findViewById(R.id.headline);
                tvItemTitle = (TextView) view.findViewById(R.id.tv_item_title);
                tvItemNumber = (TextView) view.findViewById(R.id.tv_item_number);
                tvItemPoints = (TextView) view.findViewById(R.id.tv_item_points);
                tvTitleOnImage = view.findViewById(R.id.textView20);
                tvSubTitleOnImage = view.findViewById(R.id.textView22);
                logo = view.findViewById(R.id.image11);
            }
        }
    }

    /**
     * Vertical rows of the browse list, one per entry of the rows list, each with a category
     * title, a "see all" link and its own horizontal DealAdapter.
     */
    private class BrowseDealAdapter extends ArrayAdapter {
        private Context context;
        private List<LoyaltyModel.ResponseBean.CategoryPromoBean> items;
        private LayoutInflater inflater;
        private int resource;
        List<LoyaltyModel.ResponseBean.CategoryPromoBean> categoryPromoListWithAllCategory;

        public BrowseDealAdapter(Context context, int resource, List<LoyaltyModel.ResponseBean.CategoryPromoBean> result, List<LoyaltyModel.ResponseBean.CategoryPromoBean> categoryPromoListWithAllCategory) {
            // The superclass gets the list that includes "All", but getCount and getView below use
            // the rows list instead.
            super(context, resource, categoryPromoListWithAllCategory);

            this.context = context;
            this.resource = resource;
            this.items = result;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.categoryPromoListWithAllCategory = categoryPromoListWithAllCategory;
        }

        @Override
        public int getCount() {
            // The row count comes from the rows list (special deals first), so the superclass list
            // does not decide how many rows are shown.
            return items.size();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Recycled row views are reused as they are; every field is set again below, so no
            // state from the previous row remains.
            if (convertView == null) {
                convertView = inflater.inflate(resource, null, false);
            }


            RecyclerView myrecyclerView = (RecyclerView) convertView.findViewById(R.id.recycleView);
            TextView tvSeeAll = (TextView) convertView.findViewById(R.id.textView6);
            TextView tvCategoryName = (TextView) convertView.findViewById(R.id.textView5);

            // The special-deals row has no "see all" link, while each regular category row shows
            // it.
            if (items.get(position).getId() == ID_SPECIAL_DEALS) {
                tvSeeAll.setVisibility(View.GONE);
            } else {
                tvSeeAll.setVisibility(View.VISIBLE);
            }

            if (Preferences.INSTANCE.getCurrentLocale(getContext()).equals("my")) {
                // For locale "my" the Burmese name is used when present, otherwise the default
                // name, so a row title is not left empty when no Burmese name exists.
                tvCategoryName.setText((items.get(position).getCategory_name_burmese() != null) ? items.get(position).getCategory_name_burmese() : items.get(position).getCategory_name());
            } else {
                tvCategoryName.setText(items.get(position).getCategory_name());
            }


            // The link shows the category's promo count, e.g. "See all (5)" for a category with
            // five promos.
            tvSeeAll.setText(getString(R.string.see_all) + " (" + items.get(position).getPromo_data().size() + ")");
            myrecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false));

            // A new layout manager and DealAdapter are created on each bind, so a recycled row
            // never shows the deals of the category it held before.
            myrecyclerView.setAdapter(new DealAdapter(getContext(), items.get(position)));
            tvSeeAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), AllRewardsPageActivity.class);
                    AllRewardsPageActivity.categoryPromoBean = items.get(position);
                    // "See all" passes the list that includes "All" to the next screen, not the
                    // rows list with special deals.
                    AllRewardsPageActivity.categoryPromoBeanListMain = categoryPromoListWithAllCategory;
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }
}
