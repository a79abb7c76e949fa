/*
 * Shows the details of an owned reward passed as the "item" extra and decides how it can be used.
 * A reward whose promo type_id is 3 shows its voucher code and hides the location and redeem-now
 * areas. Other types show the partner location and a redeem-now area. Tapping redeem-now forwards
 * the same reward to MerchantActivity. That listener is attached only when the reward's status is
 * not 2, which is also the status that greys the area and labels it as used.
 */
package com.selsalix.amara.loyalty;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selsalix.amara.Preferences;
import com.selsalix.amara.R;
import com.selsalix.amara.loyalty.Model.MyRewardsModel;
import com.squareup.picasso.Picasso;

public class RedeemDealActivity extends AppCompatActivity {

    private ImageView redeemBackButton;
    private ImageView ivBannerImage;
    private TextView tvName;
    private TextView tvLocation;
    private TextView tvTimeLeft;
    private TextView tvTermsAndCondition;
    private TextView tvReedemNow;
    private TextView tvVoucherCode;
    private TextView tvTitle;

    private RelativeLayout layoutRedeemNow;
    private RelativeLayout layoutVoucherCode;
    private RelativeLayout layoutLocation;
    private MyRewardsModel.ResponseBean.RewardsBean rewardsBean;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_deal);
        // Read before any view setup. All later code dereferences it without checks, so callers
        // must supply it.
        rewardsBean = getIntent().getParcelableExtra("item");

        redeemBackButton = findViewById(R.id.redeem_back_button);
        layoutRedeemNow = findViewById(R.id.redeem_now);
        layoutVoucherCode = findViewById(R.id.layout_voucher_code);
        layoutLocation=findViewById(R.id.layoutLocation);
        ivBannerImage = findViewById(R.id.ivBanner);
        tvTitle = findViewById(myanmar.ananda.selfcare.R.id.tvTitle);
        tvName = findViewById(R.id.tvOffer);
        tvLocation = findViewById(R.id.text_location_address);
        tvTimeLeft = findViewById(R.id.text_day);
        tvTermsAndCondition = findViewById(R.id.text_deatls);
        tvReedemNow = findViewById(R.id.tvReedemNow);
        tvVoucherCode = findViewById(R.id.textView18);

        // For locale "my", the getPromo_name_burmese and getPromo_description_burmese values are
        // used when non-null, falling back to the default fields otherwise. Other locales always
        // use the default fields.
        if(Preferences.INSTANCE.getCurrentLocale(this).equals("my")){
            tvTitle.setText("" + (rewardsBean.getPromo().getPromo_name_burmese() != null ? rewardsBean.getPromo().getPromo_name_burmese() : rewardsBean.getPromo().getPromo_name()));
            tvName.setText("" + (rewardsBean.getPromo().getPromo_name_burmese() != null ? rewardsBean.getPromo().getPromo_name_burmese() : rewardsBean.getPromo().getPromo_name()));
            // Html.fromHtml renders markup in the description as styled text rather than showing
            // raw tags.
            tvTermsAndCondition.setText(Html.fromHtml(rewardsBean.getPromo().getPromo_description_burmese() != null ? rewardsBean.getPromo().getPromo_description_burmese() : rewardsBean.getPromo().getPromo_description()));
        }else{
            tvTitle.setText(rewardsBean.getPromo().getPromo_name());
            tvName.setText(rewardsBean.getPromo().getPromo_name());
            tvTermsAndCondition.setText(Html.fromHtml(rewardsBean.getPromo().getPromo_description()));
        }
        // Duration is shown as the number followed by a space and the localized days word, so 7
        // becomes "7 " plus that string.
        tvTimeLeft.setText(rewardsBean.getPromo().getRedem_duration() + " " + getString(R.string.redeem_deel_activity_days));
        // The img_freedom drawable is shown if the banner image fails to load.
        Picasso.get().load(rewardsBean.getPromo().getImage()).error(R.drawable.img_freedom).into(ivBannerImage);

        // Status 2 is treated as used: the redeem area is greyed and relabelled here, and
        // initClickListener gives it no click listener.
        if (rewardsBean.getStatus() == 2 || rewardsBean.getStatus() == 2) {
            layoutRedeemNow.setBackgroundResource(R.color.colorDisable);
            tvReedemNow.setText(R.string.redeem_deal_activity_reward_used);
        }

        // Type 3 rewards are used through a voucher code, so getVoucher must be non-null for them.
        // The redeem area is hidden even if the status check above relabelled it.
        if (rewardsBean.getPromo().getType_id() == 3) {
            layoutLocation.setVisibility(View.GONE);
            layoutRedeemNow.setVisibility(View.GONE);
            layoutVoucherCode.setVisibility(View.VISIBLE);
            tvVoucherCode.setText("" + rewardsBean.getVoucher().getVoucher_code());
        } else {
            // The partner is optional. Without one, the address is set to empty text rather than
            // left with the layout's default.
            if(rewardsBean.getPromo().getPartner()!=null) {
                tvLocation.setText("" + rewardsBean.getPromo().getPartner().getLocation());
            }else {
                tvLocation.setText("");
            }
            layoutVoucherCode.setVisibility(View.GONE);
        }

        initClickListener();

    }


    private void initClickListener() {
        redeemBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Same status test as in onCreate, so tapping a used reward's greyed area does nothing.
        if (rewardsBean.getStatus() != 2) {
            layoutRedeemNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(RedeemDealActivity.this.getApplicationContext(), MerchantActivity.class);
                    // The whole parcelable reward is passed on under the same "item" key that
                    // MerchantActivity reads.
                    intent.putExtra("item", rewardsBean);
                    startActivity(intent);
                }
            });
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
