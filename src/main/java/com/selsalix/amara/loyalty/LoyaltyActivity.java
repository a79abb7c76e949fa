/*
 * Loyalty home screen with a header showing points, customer type and expiry, and three tab cards
 * (Browse, My Rewards, History). Each card swaps a new fragment into R.id.pager and highlights its
 * own label. The LoyaltyModel is not loaded here; it arrives through setLoyaltyModel, which stores
 * it and refreshes the header. The points area passes the stored model to RewardPointActivity
 * through a static field. showProgressBar and hideProgressBar expose one shared non-cancellable
 * spinner.
 */
package com.selsalix.amara.loyalty;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zgunicomponents.MyFontChanger;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.selsalix.amara.Preferences;
import com.selsalix.amara.R;
import com.selsalix.amara.loyalty.Model.LoyaltyModel;
import com.selsalix.amara.loyalty.fragments.BrowseFragment;
import com.selsalix.amara.loyalty.fragments.HistoryFragment;
import com.selsalix.amara.loyalty.fragments.MyRewardsFragment;
import com.selsalix.amara.loyalty.utils.AppUtils;

public class LoyaltyActivity extends AppCompatActivity {

    /**
     * Intent extra naming the tab to open first. TAB_BROWSE opens Browse, any other present value
     * opens My Rewards, and an absent extra also falls back to Browse.
     */
    public static final String KEY_INTENT_SELECTED_TAB = "selectedTab";
    public static final int TAB_BROWSE = 0;
    public static final int TAB_MY_REWARD = 1;
    private ImageView backButton;
    RelativeLayout layoutPoints;
    TextView tvCurrentPoints, tvCustomerType, tvBrowser,tvMyRewards,tvHistory,tvPointExpiry;
    RelativeLayout cardBrowse, cardMyRewards, cardHistory;
    private KProgressHUD kProgressHUD;

    LoyaltyModel loyaltyModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it; on API levels below 23 the manifest theme stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTheme(R.style.CustomTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty);
        backButton = findViewById(R.id.back_button);
        layoutPoints = findViewById(R.id.layoutPoints);
        cardBrowse = findViewById(R.id.layout_browse);
        cardMyRewards = findViewById(R.id.layout_my_rewards);
        cardHistory = findViewById(R.id.layout_history);
        tvBrowser = findViewById(R.id.tv_browse);
        tvMyRewards = findViewById(R.id.tv_my_rewards);
        tvHistory = findViewById(R.id.tv_history);
        tvCustomerType = findViewById(R.id.textView13);
        tvCurrentPoints = findViewById(R.id.textView14);
        tvPointExpiry=findViewById(R.id.tv_point_expiry);

        // The spinner is built once and reused. It cannot be cancelled by the user, dims the
        // background by half, and must be dismissed through hideProgressBar.
        kProgressHUD = KProgressHUD.create(LoyaltyActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f);


        // -1 is the "no extra" value; any other integer goes to selectTab.
        int selectedTab = getIntent().getIntExtra(KEY_INTENT_SELECTED_TAB, -1);
        if (selectedTab != -1) {
            selectTab(selectedTab);
        } else {
            selectBrowseCard();
        }

        cardBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBrowseCard();
            }
        });
        cardMyRewards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMyRewardcard();
            }
        });
        cardHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectHistoryCard();
            }
        });

        layoutPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RewardPointActivity.class);
                // The model is handed over through a static field before the activity starts. It
                // is null if setLoyaltyModel has not been called yet.
                RewardPointActivity.loyaltyModel = getLoyaltyModel();
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Label colours change only on API 21 and above; below that, the tab text keeps its previous
     * colours while the fragment still switches. Each tap creates a new fragment instance.
     */
    private void selectMyRewardcard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tvBrowser.setTextColor(Color.parseColor("#9C9C9C"));
            tvMyRewards.setTextColor(Color.parseColor("#89C717"));
            tvHistory.setTextColor(Color.parseColor("#9C9C9C"));
        }
        MyRewardsFragment myRewardsFragment = new MyRewardsFragment();
        // commitAllowingStateLoss lets the swap run even after the activity state is saved, though
        // the change may then be missing after a restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.pager, myRewardsFragment).commitAllowingStateLoss();


    }

    private void selectBrowseCard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tvBrowser.setTextColor(Color.parseColor("#89C717"));
            tvMyRewards.setTextColor(Color.parseColor("#9C9C9C"));
            tvHistory.setTextColor(Color.parseColor("#9C9C9C"));
        }
        BrowseFragment browseFragment = new BrowseFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.pager, browseFragment).commitAllowingStateLoss();


    }

    private void selectHistoryCard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tvBrowser.setTextColor(Color.parseColor("#9C9C9C"));
            tvMyRewards.setTextColor(Color.parseColor("#9C9C9C"));
            tvHistory.setTextColor(Color.parseColor("#89C717"));
        }
        HistoryFragment hostoryPagerFragment = new HistoryFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.pager, hostoryPagerFragment).commitAllowingStateLoss();

    }

    /**
     * Requires loyaltyModel to be set. It saves current_points into Preferences, the balance that
     * the redeem dialog in AllRewardsPageActivity reads and lowers. It then fills the header, with
     * the expiring points formatted by AppUtils.getNumberFormat.
     */
    public void setCustomerTypeAndPoint() {
        Preferences.INSTANCE.setAvailablePoints(getApplicationContext(), loyaltyModel.getResponse().getCurrent_points());
        tvCurrentPoints.setText(LoyaltyActivity.this.getString(R.string.loyalty_activity_available_points) + " " + loyaltyModel.getResponse().getCurrent_points());
        tvCustomerType.setText("" +loyaltyModel.getResponse().getCustomer_type());
        tvPointExpiry.setText(getString(R.string.your_xx_point_will_expire_on_xx, AppUtils.getNumberFormat(loyaltyModel.getResponse().getExpiry_point()),loyaltyModel.getResponse().getExpiry_date()));

    }

    /**
     * Shows the stored balance after it changes elsewhere. It writes only the bare number, without
     * the "available points" prefix that setCustomerTypeAndPoint adds.
     */
    public void updateTotalPointTextView() {
        tvCurrentPoints.setText("" + Preferences.INSTANCE.getAvailablePoints(getApplicationContext()));
    }

    /**
     * TAB_BROWSE shows Browse; any other value shows My Rewards.
     */
    private void selectTab(int selectedTab) {

        if (selectedTab == TAB_BROWSE) {
            selectBrowseCard();
        } else {
            selectMyRewardcard();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void showProgressBar() {
        // The loading label gets a leading newline and passes through MyFontChanger before the
        // spinner appears.
        kProgressHUD.setDetailsLabel("\n" + MyFontChanger.Companion.changeFont(getString(R.string.loading)));

        kProgressHUD.show();
    }

    public void hideProgressBar() {
        kProgressHUD.dismiss();
    }

    public LoyaltyModel getLoyaltyModel() {
        return loyaltyModel;
    }

    /**
     * Storing the model immediately refreshes the header, so callers need no separate refresh
     * call.
     */
    public void setLoyaltyModel(LoyaltyModel loyaltyModel) {
        this.loyaltyModel = loyaltyModel;
        setCustomerTypeAndPoint();

    }
}
