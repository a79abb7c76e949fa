/*
 * Shows a purchasable promo passed as the "item" extra and lets the user buy it with loyalty
 * points. onCreate fills the views and labels the confirm button by type_id. When can_purchase is
 * 0 it recolours the button, shows a limit message and attaches no click listener. With
 * can_purchase 1, a tap compares the promo's points with the stored available points. Too few
 * opens a shortfall dialog; enough asks for confirmation and then calls callPurchaseApi. A 200
 * response opens showPurchaseDoneDialog, which returns to LoyaltyActivity on tab 1, and also posts
 * a notification.
 */
package com.selsalix.amara.loyalty;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selsalix.amara.Preferences;
import com.selsalix.amara.R;
import com.selsalix.amara.loyalty.Api.ApiHelper;
import com.selsalix.amara.loyalty.Model.LoyaltyModel;
import com.selsalix.amara.loyalty.Model.RewardPurchaseModel;
import com.selsalix.amara.loyalty.utils.AppUtils;
import com.selsalix.amara.loyalty.utils.DataListener;
import com.squareup.picasso.Picasso;

public class RewardDetailActivity extends AppCompatActivity {
    private TextView tvDescription;
    private Button btnConfirm;
    private ImageView backButton;
    private ImageView imgBanner;
    private TextView tvHeadline;
    private ImageView imgLogo;
    private TextView tvSubHeading;
    private TextView tvPoints;
    private LinearLayout btnViewAll;

    /**
     * Promo from the caller's "item" extra. onCreate, the confirm flow and the purchase callbacks
     * all read it, so it must be set before any of them run.
     */
    LoyaltyModel.ResponseBean.CategoryPromoBean.PromoDataBean promoDataBean ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_detail);
        tvDescription = findViewById(R.id.tv_description);
        btnConfirm = findViewById(R.id.button);
        backButton = findViewById(R.id.back_button_browse);
        imgBanner = findViewById(R.id.img_banner);
        tvHeadline = findViewById(R.id.tv_headline);
        imgLogo = findViewById(R.id.img_logo);
        tvSubHeading = findViewById(R.id.tv_sub_heading);
        tvPoints = findViewById(R.id.tv_points);
        btnViewAll = findViewById(R.id.btn_view_all);


        promoDataBean =  getIntent().getParcelableExtra("item");
        if(promoDataBean.getType_id()==3){
            btnConfirm.setText(R.string.download);
        }
        // Both images fall back to the widget_anandalogo drawable when loading fails.
        Picasso.get().load(promoDataBean.getPromo_image_logo()).error(R.drawable.widget_anandalogo).into(imgLogo);
        Picasso.get().load(promoDataBean.getImage()).error(R.drawable.widget_anandalogo).into(imgBanner);
        if(Preferences.INSTANCE.getCurrentLocale(this).equals("my")){
            tvHeadline.setText(promoDataBean.getPromo_name_burmese()!=null?promoDataBean.getPromo_name_burmese():promoDataBean.getPromo_name());
        }else{
            tvHeadline.setText(promoDataBean.getPromo_name());
        }
        // Both dates are required. If either is null the subheading is hidden entirely instead of
        // showing a half-filled valid-from line.
        if(promoDataBean.getStart_date() !=null && promoDataBean.getEnd_date()!=null){
            tvSubHeading.setText(getString(R.string.valid_from_text, promoDataBean.getStart_date(), promoDataBean.getEnd_date()));
        }else {
            tvSubHeading.setVisibility(View.GONE);
        }
        // getPoints is a string, shown as for example "500 " followed by the localized points
        // word, and parsed as a number only when the button is tapped.
        tvPoints.setText(promoDataBean.getPoints() + " " + getString(R.string.points));
        if(Preferences.INSTANCE.getCurrentLocale(this).equals("my")){
            // The description falls back from the getPromo_description_burmese text to the default
            // text and then to an empty string, so Html.fromHtml is never given null.
            tvDescription.setText(Html.fromHtml(promoDataBean.getPromo_description_burmese()!=null?promoDataBean.getPromo_description_burmese():(promoDataBean.getPromo_description()!=null?promoDataBean.getPromo_description():"")));
        }else{
            tvDescription.setText(Html.fromHtml(promoDataBean.getPromo_description()!=null?promoDataBean.getPromo_description():""));
        }
        // Type 2 shows redeem, type 3 shows download, and other types keep the label from the
        // layout. The can_purchase check below runs afterwards and can overwrite any of these.
        if (promoDataBean.getType_id() == 2) {
            btnConfirm.setText(R.string.redeem);
        } else if (promoDataBean.getType_id() == 3) {
            btnConfirm.setText(R.string.download);
        }

        // can_purchase 0 overrides the type label. limit_end_type 1 selects the
        // your_limit_is_over_for_this_promo text and any other value selects
        // this_promo_limit_is_over.
        if(promoDataBean.getCan_purchase()==0){
            btnConfirm.setBackgroundColor(Color.parseColor("#424242"));
            if(promoDataBean.getLimit_end_type()==1) {
                btnConfirm.setText(R.string.your_limit_is_over_for_this_promo);
            }else{
                btnConfirm.setText(R.string.this_promo_limit_is_over);
            }
        }

        // View all removes the description's line limit and ellipsis and then hides itself, so
        // expanding is one-way.
        btnViewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvDescription.setMaxLines(Integer.MAX_VALUE);
                tvDescription.setEllipsize(null);
                btnViewAll.setVisibility(View.GONE);
            }
        });

       // Only can_purchase 1 attaches a listener. A value other than 0 or 1 leaves the button with
       // its type label and no action.
       if(promoDataBean.getCan_purchase()==1) {
           btnConfirm.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // The points string is parsed on each tap, so a non-numeric value throws
                   // NumberFormatException here. The test is strictly greater, so having exactly
                   // the required points is enough to buy.
                   if (Double.parseDouble(promoDataBean.getPoints()) > Preferences.INSTANCE.getAvailablePoints(getApplicationContext())) {
                       final Dialog dialog = new Dialog(RewardDetailActivity.this);
                       dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                       dialog.setContentView(R.layout.dialog_not_enough_point_two);
                       Button btn = (Button) dialog.findViewById(R.id.btnOk);
                       TextView pointTV = (TextView) dialog.findViewById(R.id.tv_message_details);
                       String availablePoint = Preferences.INSTANCE.getAvailablePoints(getApplicationContext()).toString();
                       // Shortfall example: a 500-point promo with 320 available gives 180, which
                       // AppUtils.getNumberFormat formats for the message.
                       double pointsForReedem = Double.parseDouble(promoDataBean.getPoints()) - Preferences.INSTANCE.getAvailablePoints(getApplicationContext());
                       String missingPoint = AppUtils.getNumberFormat(pointsForReedem);
                       pointTV.setText(getString(R.string.sorry_you_do_not_have_sufficent_point, availablePoint, missingPoint));
                       btn.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               dialog.dismiss();
                           }
                       });
                       dialog.show();
                   } else {
                       AlertDialog.Builder alertDialog = new AlertDialog.Builder(RewardDetailActivity.this);
                       alertDialog.setTitle(R.string.message);
                       alertDialog.setMessage(R.string.are_you_sure_you_want_to_purchase_this_reward);
                       alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               // The purchase request starts only after the user confirms.
                               // Choosing no just closes the dialog.
                               callPurchaseApi();
                           }
                       });
                       alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                           }
                       });
                       alertDialog.show();
                   }
               }
           });
       }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Searches the returned rewards for the first entry whose promo_id equals this promo's id and
     * stops there. That entry supplies the start and end dates, so the response must include the
     * purchased promo.
     */
    private void showPurchaseDoneDialog(RewardPurchaseModel reedemModel) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_purchase_done);
        RewardPurchaseModel.ResponseBean.RewardsBean selectedRewardBean = null;
        for (int i = 0; i < reedemModel.getResponse().getRewards().size(); i++) {
            if (reedemModel.getResponse().getRewards().get(i).getPromo_id() == promoDataBean.getId()) {
                selectedRewardBean = reedemModel.getResponse().getRewards().get(i);
                break;
            }
        }
        TextView txtPoint = dialog.findViewById(R.id.textView10);
        TextView txtDesc = dialog.findViewById(R.id.textView11);
        // The points shown come from the local promo, not from the response.
        txtPoint.setText(getString(R.string.redeem_with_xx_points,promoDataBean.getPoints()));
        txtDesc.setText(getString(R.string.user_your_reward_text,selectedRewardBean.getPromo().getStart_date(), selectedRewardBean.getPromo().getEnd_date()));

        Button btnOK = dialog.findViewById(R.id.button2);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(RewardDetailActivity.this.getApplicationContext(), LoyaltyActivity.class);
                // setFlags replaces any earlier flags. CLEAR_TOP without SINGLE_TOP finishes an
                // existing LoyaltyActivity and starts it again under the default launch mode, so
                // the new instance reads selectedTab 1.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("selectedTab",1);
                RewardDetailActivity.this.startActivity(intent);
            }
        });
        dialog.show();
    }

    private void callPurchaseApi() {
        // This call passes the activity itself as context, which the dialogs in
        // showPurchaseDoneDialog also rely on.
        ApiHelper.callPurchase(RewardDetailActivity.this, String.valueOf(promoDataBean.getId()), new DataListener<RewardPurchaseModel>() {
            @Override
            public void onStartCall() {

            }

            @Override
            public void onResponse(RewardPurchaseModel response) {
                if (response.getMeta().getStatus() == 200) {
                    showPurchaseDoneDialog(response);
                    // Available points are read from Preferences when the response arrives, so the
                    // notification shows whatever balance is stored at that moment.
                    AppUtils.showNotification(RewardDetailActivity.this.getApplicationContext(),
                            RewardDetailActivity.this.getString(R.string.success),
                            RewardDetailActivity.this.getString(R.string.purchase_success_message,
                                    promoDataBean.getPoints(), Preferences.INSTANCE.getAvailablePoints(RewardDetailActivity.this.getApplicationContext()).toString()));
                } else {
                    // Any status other than 200 shows the server's message, and the user stays on
                    // this screen.
                    AppUtils.showAlertDialog(RewardDetailActivity.this, RewardDetailActivity.this.getString(R.string.message), response.getResponse().getMessage());
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
}
