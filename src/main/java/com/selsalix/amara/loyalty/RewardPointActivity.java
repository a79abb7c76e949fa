/*
 * Shows the reward plans from a LoyaltyModel that the launching code places in the static
 * loyaltyModel field, together with the customer's point balance kept in Preferences. Tapping a
 * plan opens a dialog that compares that balance with the plan's cost. If the balance is enough,
 * the dialog calls ApiHelper.callPurchase. On status 200 it lowers the stored balance by the cost
 * and refreshes the header. Without a model the activity closes at once.
 */
package com.selsalix.amara.loyalty;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsalix.amara.Preferences;
import com.selsalix.amara.R;
import com.selsalix.amara.loyalty.Api.ApiHelper;
import com.selsalix.amara.loyalty.Model.LoyaltyModel;
import com.selsalix.amara.loyalty.Model.RewardPurchaseModel;
import com.selsalix.amara.loyalty.utils.AppUtils;
import com.selsalix.amara.loyalty.utils.DataListener;

import java.util.List;

public class RewardPointActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private TextView tvTotalPoints;
    private ImageView btnBack;
    /**
     * Static so the launcher can hand over the model before starting the activity; onCreate reads
     * it and onDestroy clears it.
     */
    public static LoyaltyModel loyaltyModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_point);

        tvTotalPoints = findViewById(R.id.tvTotalPoint);
        btnBack = findViewById(R.id.ic_back);

        recyclerView = findViewById(R.id.recycleView);
        // A null model means no data was supplied, so the screen closes instead of showing an
        // empty list.
        if (loyaltyModel != null) {
            updateTotalPointTextView();
            // getResponse() and getPlan_promo() must both be non-null here, because the adapter
            // later calls size() on this list.
            DataAdapter adapter = new DataAdapter(loyaltyModel.getResponse().getPlan_promo());
            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
            recyclerView.setAdapter(adapter);
        } else {
            finish();
        }

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Cleared so every later launch has to supply fresh data. A launch that doesn't set it
        // again finishes immediately. A rotation keeps it for the recreated activity.
        if (!isChangingConfigurations()) loyaltyModel = null;
        super.onDestroy();
    }

    private void updateTotalPointTextView() {
        // The header formats the balance through AppUtils.getNumberFormat, while the dialog prints
        // the raw Double, so the same balance can look different in the two places.
        tvTotalPoints.setText("" + AppUtils.getNumberFormat(Preferences.INSTANCE.getAvailablePoints(getApplicationContext()).doubleValue()));
    }

    public class DataAdapter extends RecyclerView.Adapter {
        List<LoyaltyModel.ResponseBean.PlanPromoBean> items;

        public DataAdapter(List<LoyaltyModel.ResponseBean.PlanPromoBean> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(RewardPointActivity.this).inflate(R.layout.item_ananda_data, null);

            return new CustomViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // The cast holds because onCreateViewHolder only ever creates CustomViewHolder.
            CustomViewHolder customViewHolder = (CustomViewHolder) holder;
            String locale = Preferences.INSTANCE.getCurrentLocale(getApplicationContext());
            // The Burmese name is chosen only when the stored locale is exactly "my"; every other
            // value, a regional variant included, gets the default name.
            if (locale.equals("my")) {
                customViewHolder.tvDataName.setText(items.get(position).getPromo_name_burmese());
            } else {
                customViewHolder.tvDataName.setText(items.get(position).getPromo_name());
            }
            customViewHolder.tvDataPoints.setText(items.get(position).getPoints() + " " + getString(R.string.points));
            // Wraps the duration and the localized days word in parentheses after the plan's point
            // cost.
            customViewHolder.tvDataDuration.setText("(" + items.get(position).getRedem_duration() + " " + getString(R.string.days) + ")");
            // The listener captures this bind's position, which stays valid because the adapter
            // never changes its list.
            customViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(RewardPointActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_confim_ananda_data);
                    TextView tvAvailablePoints = dialog.findViewById(R.id.textView8);
                    TextView tvPromoName = dialog.findViewById(R.id.textView9);
                    TextView tvRemainingPoints = dialog.findViewById(R.id.textView155);
                    TextView tvRequiredPoints = dialog.findViewById(R.id.textView15);         // required points
                    LinearLayout layoutInsufficient = dialog.findViewById(R.id.layoutinsufficientbalance);
                    Button btnRedeem = dialog.findViewById(R.id.button3);
                    tvAvailablePoints.setText("" + Preferences.INSTANCE.getAvailablePoints(getApplicationContext()));
                    tvPromoName.setText(items.get(position).getPromo_name() + "\n" + items.get(position).getRedem_duration() + " " + getString(R.string.days));
                    tvRequiredPoints.setText(items.get(position).getPoints() + " " + getString(R.string.points));
                    // The cost is stored as text and parsed for each comparison. A plan costing
                    // exactly the balance counts as affordable: with 500 available and 500
                    // required, the dialog takes the redeem branch.
                    if (Preferences.INSTANCE.getAvailablePoints(getApplicationContext()) < Double.parseDouble(items.get(position).getPoints())) {
                        layoutInsufficient.setVisibility(View.VISIBLE);
                        // The result is negative in this branch: with 120 available and 500
                        // required it shows -380.0.
                        tvRemainingPoints.setText((Preferences.INSTANCE.getAvailablePoints(getApplicationContext()) - Double.parseDouble(items.get(position).getPoints())) + " " + getString(R.string.points));
                        btnRedeem.setBackgroundResource(R.color.colorDisable);
                        // In this branch the button only closes the dialog and sends no request.
                        btnRedeem.setText(R.string.ok);
                        btnRedeem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        btnRedeem.setBackgroundResource(R.drawable.bg_plan_topup);
                        btnRedeem.setText(R.string.redeem_ored);
                        layoutInsufficient.setVisibility(View.GONE);
                        btnRedeem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The id is turned into text because callPurchase sends it as the
                                // promo_id form value.
                                ApiHelper.callPurchase(getApplicationContext(), "" + items.get(position).getId(), new DataListener<RewardPurchaseModel>() {
                                    @Override
                                    public void onStartCall() {

                                    }

                                    @Override
                                    public void onResponse(RewardPurchaseModel model) {
                                        // Only status 200 in the reply's meta counts as success;
                                        // any other status shows the server message under the
                                        // failure title.
                                        if (model.getMeta().getStatus() == 200) {
                                            AppUtils.showAlertDialog(RewardPointActivity.this,
                                                    RewardPointActivity.this.getString(R.string.success), model.getResponse().getMessage() + "");
                                            // The balance is lowered locally rather than fetched
                                            // again, and before the header and the notification
                                            // read it. With 800 available and a 500-point plan,
                                            // 300.0 is stored, shown and put in the message.
                                            Preferences.INSTANCE.setAvailablePoints(getApplicationContext(),
                                                    Preferences.INSTANCE.getAvailablePoints(getApplicationContext()) - Double.parseDouble(items.get(position).getPoints()));
                                            updateTotalPointTextView();
                                            AppUtils.showNotification(getApplicationContext()
                                                    , getString(R.string.success)
                                                    , getString(R.string.purchase_success_message, items.get(position).getPoints(), Preferences.INSTANCE.getAvailablePoints(getApplicationContext()).toString()));
                                            // The confirm dialog closes on either outcome, leaving
                                            // only the alert dialog on screen.
                                            dialog.dismiss();
                                        } else {
                                            AppUtils.showAlertDialog(RewardPointActivity.this, getString(R.string.faield), model.getResponse().getMessage() + "");
                                            dialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                    }
                                });
                            }
                        });
                    }
                    dialog.show();
                }
            });

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Looks up the row's views once. view is the whole row, so a tap anywhere on it opens the
         * dialog.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView tvDataName;
            TextView tvDataPoints;
            TextView tvDataDuration;

            CustomViewHolder(View convertView) {
                super(convertView);
                view = convertView;
                tvDataName = convertView.findViewById(R.id.tvMb);
                tvDataPoints = convertView.findViewById(R.id.poins);
                tvDataDuration = convertView.findViewById(R.id.tvDuration);
            }
        }

    }
}
