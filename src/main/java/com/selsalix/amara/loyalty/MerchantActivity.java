/*
 * Shows a received reward and collects a code typed across four text boxes, then sends the joined
 * code with the reward id to ApiHelper.callRedeemVarify. The reward arrives as the "item"
 * parcelable extra and must be present before onCreate reads it. Text watchers move focus forward
 * as each box gets one character and back as boxes empty, so the four boxes behave like one code
 * field. On a 200 status the user gets a success dialog, whose OK button returns to
 * LoyaltyActivity, and a notification. Any other status, or an error string, is shown in an alert
 * and the user stays on this screen.
 */
package com.selsalix.amara.loyalty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selsalix.amara.Preferences;
import com.selsalix.amara.R;
import com.selsalix.amara.loyalty.Api.ApiHelper;
import com.selsalix.amara.loyalty.Model.MyRewardsModel;
import com.selsalix.amara.loyalty.Model.ReedemVarifyModel;
import com.selsalix.amara.loyalty.utils.AppUtils;
import com.selsalix.amara.loyalty.utils.DataListener;
import com.squareup.picasso.Picasso;

public class MerchantActivity extends AppCompatActivity {

    private EditText etText1;
    private EditText etText2;
    private EditText etText3;
    private EditText etText4;
    private TextView tvPromoName;
    private ImageView ivLogo;
    private TextView tvText;
    private ImageView close;
    private Button btnOk;

    /**
     * Reward handed over by the caller under the "item" key, for example by RedeemDealActivity. It
     * is read once in onCreate and then supplies the logo, the name and the id sent with the code.
     */
    private MyRewardsModel.ResponseBean.RewardsBean rewardsBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant);

        tvPromoName = findViewById(R.id.number);
        tvText = findViewById(R.id.TvText);
        ivLogo = findViewById(R.id.ivLogo);
        close = findViewById(R.id.close);
        btnOk = findViewById(R.id.btn_ok);
        etText1 = findViewById(R.id.editText1);
        etText2 = findViewById(R.id.editText2);
        etText3 = findViewById(R.id.editText3);
        etText4 = findViewById(R.id.editText4);

        // Precondition: the extra must be set, because every following use dereferences
        // rewardsBean without a check.
        rewardsBean = getIntent().getParcelableExtra("item");

        Picasso.get().load(rewardsBean.getPromo().getImage()).into(ivLogo);
        // Locale "my" selects the getPromo_name_burmese text and any other locale the default
        // name. Concatenating with "" means a null name is displayed as the word null.
        if(Preferences.INSTANCE.getCurrentLocale(this).equals("my")){
            tvPromoName.setText("" + rewardsBean.getPromo().getPromo_name_burmese());
        }else{
            tvPromoName.setText("" + rewardsBean.getPromo().getPromo_name());
        }
        tvText.setText(R.string.loyalty_activity_ask_cashier_to_enter_pin_below);

        // Listeners are attached only after all views are bound, since each watcher touches
        // neighbouring boxes.
        setEditTextWatcher();
        initClickListener();
    }

    private void initClickListener() {
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(MerchantActivity.this);
                // All four boxes must be non-empty. A single blank box falls to the else branch,
                // which shows the invalid-code alert and makes no network call.
                if (!etText1.getText().toString().isEmpty()
                        && !etText2.getText().toString().isEmpty()
                        && !etText3.getText().toString().isEmpty()
                        && !etText4.getText().toString().isEmpty()) {
                    // Boxes join in screen order, so boxes holding 1, 2, 3 and 4 produce "1234".
                    String kycText = etText1.getText().toString() + etText2.getText().toString() + etText3.getText().toString()
                            + etText4.getText().toString();
                    // The request gets the application context and the reward id as a string. The
                    // dialogs below use the activity itself, because an AlertDialog needs an
                    // activity window.
                    ApiHelper.callRedeemVarify(MerchantActivity.this.getApplicationContext(), kycText,
                            String.valueOf(rewardsBean.getId()), new DataListener<ReedemVarifyModel>() {
                                @Override
                                public void onStartCall() {

                                }

                                @Override
                                public void onResponse(ReedemVarifyModel response) {
                                    // Only meta status 200 counts as success. Anything else shows
                                    // the server's message and leaves the entered code in place
                                    // for another try.
                                    if (response.getMeta().getStatus() == 200) {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MerchantActivity.this);
                                        alertDialog.setTitle(MerchantActivity.this.getString(R.string.message));
                                        alertDialog.setMessage(R.string.reward_has_been_used_successfully);
                                        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(MerchantActivity.this.getApplicationContext(), LoyaltyActivity.class);
                                                // CLEAR_TOP with SINGLE_TOP returns to an existing
                                                // LoyaltyActivity in the task, finishing this screen
                                                // and everything above it, and hands the intent to
                                                // that instance instead of creating a new one.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                MerchantActivity.this.startActivity(intent);
                                                dialog.dismiss();
                                            }
                                        });
                                        alertDialog.show();
                                         // The notification is posted immediately, while the
                                         // dialog is still open, using the message text from the
                                         // response.
                                         AppUtils.showNotification(MerchantActivity.this.getApplicationContext(), MerchantActivity.this.getString(R.string.success), response.getResponse().getMessage());
                                    } else{
                                        AppUtils.showAlertDialog(MerchantActivity.this, MerchantActivity.this.getString(R.string.message), "" + response.getResponse().getMessage());
                                    }

                                }

                                @Override
                                public void onError(String error) {
                                    AppUtils.showAlertDialog(MerchantActivity.this, MerchantActivity.this.getString(R.string.message), "" + error);
                                }
                            });
                } else {
                    AppUtils.showAlertDialog(MerchantActivity.this, getString(R.string.message), getString(R.string.merchant_activity_please_enter_a_valid_code));
                }
            }
        });

        // The keyboard is hidden before going back, so it does not stay open over the previous
        // screen.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(MerchantActivity.this);
                onBackPressed();
            }
        });
    }

    /**
     * Each watcher acts in afterTextChanged, once the box's new content is in place; the other two
     * callbacks are required by TextWatcher but do nothing.
     */
    private void setEditTextWatcher() {
        etText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The first box only moves forward. Clearing it moves focus nowhere, because there
                // is no earlier box.
                if (etText1.getText().length() == 1) {
                    etText2.requestFocus();

                }
            }
        });

        etText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etText2.getText().length() == 1) {
                    etText3.requestFocus();
                } else if (etText4.getText().length() == 0) {
                    etText1.requestFocus();
                }
            }
        });

        etText3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (etText3.getText().length() == 1) {
                    etText4.requestFocus();
                } else if (etText4.getText().length() == 0) {
                    etText2.requestFocus();
                }
            }
        });

        etText4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filling the last box closes the keyboard instead of moving focus. Clearing it
                // steps back to box 3.
                if (etText4.getText().length() == 1) {
                    AppUtils.hideKeyboard(MerchantActivity.this);
                } else if (etText4.getText().length() == 0) {
                    etText3.requestFocus();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Touches that reach the activity, rather than being consumed by a view, dismiss the keyboard.
     * The event is still passed on to the default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AppUtils.hideKeyboard(MerchantActivity.this);
        return super.onTouchEvent(event);
    }
}
