/*
 * Lists the promotions of one loyalty category and lets the user switch category from a popup menu
 * anchored on the category label. The caller must set the static categoryPromoBean and
 * categoryPromoBeanListMain before launch, because onCreate reads both at once. Each menu item's
 * id is its index in categoryPromoBeanListMain, and choosing an item rebuilds the list adapter
 * from that category's promo_data. Tapping a row opens RewardDetailActivity, unless the static
 * categoryPromoBean has id 3. In that case a redeem dialog checks the points stored in
 * Preferences, calls ApiHelper.callPurchase, and lowers the stored balance when the purchase
 * succeeds.
 */
package com.selsalix.amara.loyalty;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.selsalix.amara.Preferences;
import com.selsalix.amara.R;
import com.selsalix.amara.loyalty.Api.ApiHelper;
import com.selsalix.amara.loyalty.Model.LoyaltyModel;
import com.selsalix.amara.loyalty.Model.RewardPurchaseModel;
import com.selsalix.amara.loyalty.utils.AppUtils;
import com.selsalix.amara.loyalty.utils.DataListener;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AllRewardsPageActivity extends AppCompatActivity {

    private ListView listView;

    private AllRewardAdapter allRewardAdapter;
    private ImageView backButton;
    private TextView category;
    private TextView tvTitle;
    /**
     * Static hand-off from the launching screen: it gives the initial title and list, and its id
     * is the only category id the adapter checks for the direct-redeem mode. Picking another
     * category from the menu does not reassign it.
     */
    public static LoyaltyModel.ResponseBean.CategoryPromoBean categoryPromoBean;
    /**
     * Every category offered in the popup menu; a menu item's id is used as an index into this
     * list.
     */
    public static List<LoyaltyModel.ResponseBean.CategoryPromoBean> categoryPromoBeanListMain;
    private RelativeLayout rewardPoins;
    /**
     * Promotions of the category currently shown; replaced whenever a menu item is chosen.
     */
    List<LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean>listToLoad;
    private PopupMenu popupMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_rewards_page);

        listView=findViewById(R.id.listview);
        backButton=findViewById(R.id.back_button);
        category=findViewById(R.id.category);
        tvTitle=findViewById(R.id.tv_title);
        rewardPoins=findViewById(R.id.layout_poins);
        // A current locale of "my" selects the Burmese name; the same test picks Burmese text for
        // the menu, for each row and on menu selection.
        if (Preferences.INSTANCE.getCurrentLocale(getApplicationContext()).equals("my")) {
            setCategoryName(categoryPromoBean.getCategory_name_burmese());
        } else {
            setCategoryName(categoryPromoBean.getCategory_name());
        }
        popupMenu=new PopupMenu(AllRewardsPageActivity.this,category);

        for ( int i=0;i<categoryPromoBeanListMain.size();i++){
            if (Preferences.INSTANCE.getCurrentLocale(getApplicationContext()).equals("my")) {
                // The item id is the loop index i, which lets onMenuItemClick go back to the
                // matching category. Concatenating with "" turns a null name into the text "null".
                popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, categoryPromoBeanListMain.get(i).getCategory_name_burmese() + "");

            } else {
                popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, categoryPromoBeanListMain.get(i).getCategory_name() + "");

            }
        }
        listToLoad= categoryPromoBean.getPromo_data();
        // The adapter gets the application context, not the activity. Dialogs it opens therefore
        // use AllRewardsPageActivity.this explicitly.
        allRewardAdapter=new AllRewardAdapter(getApplicationContext(),R.layout.item_all_rewards,listToLoad);
        listView.setAdapter(allRewardAdapter);

        initClickListeners();
    }

    private void setCategoryName(String category) {
        tvTitle.setText(category);
    }

    private void initClickListeners() {

        category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();

            }
        });

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (Preferences.INSTANCE.getCurrentLocale(getApplicationContext()).equals("my")) {
                    setCategoryName(categoryPromoBeanListMain.get(menuItem.getItemId()).getCategory_name_burmese());

                } else {
                    setCategoryName(categoryPromoBeanListMain.get(menuItem.getItemId()).getCategory_name());

                }
                  // A new adapter is built over the chosen category's promo_data rather than
                  // refilling the old one. For example, choosing the item with id 2 loads
                  // categoryPromoBeanListMain.get(2).getPromo_data().
                  listToLoad = categoryPromoBeanListMain.get(menuItem.getItemId()).getPromo_data();
                   allRewardAdapter = new AllRewardAdapter(getApplicationContext(), R.layout.item_all_rewards, listToLoad);
                   listView.setAdapter(allRewardAdapter);

                return true;
            }
        });
        rewardPoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), RewardPointActivity.class));
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Raw ArrayAdapter that keeps its own reference to the list. getCount and getView read that
     * list directly.
     */
    private class AllRewardAdapter extends ArrayAdapter {

        private Context context;
        private LayoutInflater inflater;
        private int resource;
        private List<LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean> items;

        public AllRewardAdapter(@NonNull Context context, int resource, List<LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean> items) {
            super(context, resource,items);
            this.context = context;
            this.resource = resource;
            this.items = items;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {
            // The row count comes straight from the list the adapter was given, so a change to the
            // list appears on the next layout pass.
            return items.size();
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView,ViewGroup parent) {
            // A recycled row is reused as it is, and only a missing one is inflated. Because of
            // this, every field and listener below must be set again for each position.
            if (convertView == null) {
                convertView = inflater.inflate(resource, null, false);
            }
            ImageView promoImage=convertView.findViewById(R.id.imageView3);
            TextView promoName= convertView.findViewById(R.id.textView20);
            TextView promoDetails=convertView.findViewById(R.id.textView22);
            TextView itemTitle = convertView.findViewById(R.id.tv_item_title);
            TextView tvItemPoint = convertView.findViewById(R.id.tv_item_number);
            TextView tvItemNumber = convertView.findViewById(R.id.tv_item_points);
            ImageView image11 = convertView.findViewById(R.id.image11);
            // The per-item title is hidden in every row of this list.
            itemTitle.setVisibility(View.GONE);
            if (Preferences.INSTANCE.getCurrentLocale(getContext()).equals("my")) {
                promoName.setText( "" + items.get(position).getPromo_name_burmese());
                promoDetails.setText( "" + items.get(position).getPromo_image_title_burmese());
            } else {
                promoName.setText("" + items.get(position).getPromo_name());
                promoDetails.setText("" + items.get(position).getPromo_image_title());
            }
            // The points value goes into the view with id tv_item_number; the variable names for
            // the two number views are swapped against their ids.
            tvItemPoint.setText(""+items.get(position).getPoints());
            Log.d("imageUrl",""+items.get(position).getImage());
            Log.d("imageUrlLogo",""+items.get(position).getPromo_image_logo());

            // Picasso loads the main image and the logo asynchronously into the row's two image
            // views.
            Picasso.get().load(items.get(position).getImage()).into(promoImage);
            Picasso.get().load(items.get(position).getPromo_image_logo()).into(image11);
            // category 3 holds plans that are redeemed directly from the list
            if (categoryPromoBean.getId()==3){
                image11.setVisibility(View.GONE);
                if (Preferences.INSTANCE.getCurrentLocale(getContext()).equals("my")) {
                    promoName.setText("" + items.get(position).getPromo_name_burmese());
                } else {
                    promoName.setText("" + items.get(position).getPromo_name());
                }
            }
            // The click listener is replaced on every bind, so a recycled row always acts on its
            // current position. The id-3 test reads the static category, not the one last chosen
            // from the menu.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean promoDataBean = items.get(position);
                    if (categoryPromoBean.getId()==3){
                        showPlanePurchaseDialog(items.get(position));
                    }else {
                        Intent rewardDetailActivity = new Intent(getContext(), RewardDetailActivity.class);
                        rewardDetailActivity.putExtra("item", promoDataBean);
                        startActivity(rewardDetailActivity);
                    }


                }
            });

            return convertView;
        }

        /**
         * Builds a title-less redeem dialog showing the stored balance, the plan's cost and
         * duration, and one button. The button's role depends on whether the balance covers the
         * cost.
         */
        private void showPlanePurchaseDialog(LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean promoDataBean) {
            final Dialog dialogPlanPurchase = new Dialog(AllRewardsPageActivity.this);
            dialogPlanPurchase.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialogPlanPurchase.setContentView(R.layout.dialog_confim_ananda_data);

            TextView tvPoints = dialogPlanPurchase.findViewById(R.id.textView8);
            TextView tvPlanTitle = dialogPlanPurchase.findViewById(R.id.textView9);
            TextView tvNotEnoughPoints = dialogPlanPurchase.findViewById(R.id.textView155);
            TextView tvPromoPoints = dialogPlanPurchase.findViewById(R.id.textView15);
           LinearLayout layoutInsufficient = dialogPlanPurchase.findViewById(R.id.layoutinsufficientbalance);
            Button btnRedeem = dialogPlanPurchase.findViewById(R.id.button3);

            tvPoints.setText("" + Preferences.INSTANCE.getAvailablePoints(getContext()));

            // The title is the promo name on one line and the duration plus the "days" string on
            // the next, e.g. "Plan\n30 days".
            tvPlanTitle.setText(promoDataBean.getPromo_name()+"\n"+promoDataBean.getRedem_duration()+" "+getString(R.string.days));

            tvPromoPoints.setText(promoDataBean.getPoints() + " " + getString(R.string.points));
            // The cost is a string parsed with Double.parseDouble, so a non-numeric value throws
            // NumberFormatException. For example, with a balance of 120 and a cost of 200 the
            // branch is taken and the shortfall text reads "-80.0" followed by the points label.
            if (Preferences.INSTANCE.getAvailablePoints(getContext()) < Double.parseDouble(promoDataBean.getPoints())) {
                layoutInsufficient.setVisibility(View.VISIBLE);
                tvNotEnoughPoints.setText(Preferences.INSTANCE.getAvailablePoints(getContext()) - Double.parseDouble(promoDataBean.getPoints()) + " " + AllRewardsPageActivity.this.getString(R.string.points));
                btnRedeem.setBackgroundResource(R.color.colorDisable);
                // When points are insufficient, the button is greyed and turned into OK, which
                // only closes the dialog.
                btnRedeem.setText(R.string.ok);
                btnRedeem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogPlanPurchase.dismiss();
                    }
                });
            } else {

                btnRedeem.setBackgroundResource(R.drawable.bg_plan_topup);
                btnRedeem.setText(R.string.redeem_ored);
                layoutInsufficient.setVisibility(View.GONE);

                btnRedeem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The purchase request sends the promo id as a string; the result comes
                        // back through the DataListener callbacks.
                        ApiHelper.callPurchase(getContext(), String.valueOf(promoDataBean.getId()), new DataListener<RewardPurchaseModel>() {
                            @Override
                            public void onStartCall() {

                            }

                            @Override
                            public void onResponse(RewardPurchaseModel response) {
                                // The success alert is built and shown before the status is
                                // checked, so it appears for any response that reaches onResponse.
                                AlertDialog.Builder builder = new AlertDialog.Builder(AllRewardsPageActivity.this);
                                builder.setTitle(R.string.success);
                                builder.setMessage("" + response.getResponse().getMessage());
                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();

                                // Only meta status 200 changes the locally stored balance. For
                                // example, 500 available minus a cost of 200 stores 300, and the
                                // notification then reports 200 and 300. For any other status the
                                // redeem dialog stays open.
                                if (response.getMeta().getStatus() == 200) {
                                    Preferences.INSTANCE.setAvailablePoints(getContext(), Preferences.INSTANCE.getAvailablePoints(getContext()) - Double.parseDouble(promoDataBean.getPoints()));
                                    AppUtils.showNotification(context, getString(R.string.success), AllRewardsPageActivity.this.getString(R.string.purchase_success_message, promoDataBean.getPoints(), Preferences.INSTANCE.getAvailablePoints(context).toString()));
                                    dialogPlanPurchase.dismiss();
                                }

                            }

                            @Override
                            public void onError(String message) {

                            }
                        });
                    }
                });
            }
            // The dialog is shown after both branches have set up the button, whatever the
            // balance.
            dialogPlanPurchase.show();
        }
    }
}
