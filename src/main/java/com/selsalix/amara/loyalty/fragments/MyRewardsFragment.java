/*
 * Lists the user's redeemable rewards, asking the server for them each time the fragment resumes.
 * On a status-200 response with at least one reward, and only while the fragment is visible, it
 * builds a fresh adapter for the list. With zero rewards it hides the list instead. Each row loads
 * the promo image, shows a localized name and an optional end date, and opens RedeemDealActivity
 * with that reward when tapped.
 */
package com.selsalix.amara.loyalty.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selsalix.amara.Preferences;
import com.selsalix.amara.R;
import com.selsalix.amara.loyalty.Api.ApiHelper;
import com.selsalix.amara.loyalty.Model.MyRewardsModel;
import com.selsalix.amara.loyalty.RedeemDealActivity;
import com.selsalix.amara.loyalty.utils.DataListener;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MyRewardsFragment extends Fragment {
    ListView listView;
    public MyRewardsFragment() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_my_rewards, container, false);
        listView = (ListView) rootView.findViewById(R.id.listview_my_reward);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The call is made in onResume, so the list refreshes after coming back from
        // RedeemDealActivity.
        ApiHelper.callMyReward(getContext(), new DataListener<MyRewardsModel>() {
            @Override
            public void onStartCall() {

            }

            @Override
            public void onResponse(MyRewardsModel model) {
                if (model.getMeta().getStatus() == 200) {
                    // An empty reward list hides the ListView even when the fragment is not
                    // visible. A non-empty one is applied only when isVisible() is true.
                    if(model.getResponse().getRewards().size()>0){
                        if(isVisible()) {
                            // A new adapter is built for each response instead of updating the old
                            // one, so the rows always mirror the latest server list.
                            MyRewardsAdapter adapter = new MyRewardsAdapter(getContext(), R.layout.item_my_rewards, model.getResponse().getRewards());
                            listView.setVisibility(View.VISIBLE);
                            listView.setAdapter(adapter);
                        }
                    }else{
                        listView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(String error) {

            }
        });

    }

    public class MyRewardsAdapter extends ArrayAdapter {

        private List<MyRewardsModel.ResponseBean.RewardsBean> items;
        private int resource;
        private LayoutInflater inflater;

        /**
         * The list passed in backs both the ArrayAdapter's count and the `items` lookups in
         * getView.
         */
        public MyRewardsAdapter(Context context, int resource, List<MyRewardsModel.ResponseBean.RewardsBean> imageAndTexts) {
            super(context, resource, imageAndTexts);
            this.resource = resource;
            this.items = imageAndTexts;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated only when no recycled view is offered. The null parent means
                // the layout's root layout parameters are not applied from a parent.
                convertView = inflater.inflate(resource, null, false);
            }

            TextView textView = convertView.findViewById(R.id.textView);
            TextView tvDuration = convertView.findViewById(R.id.textView3);
            ImageView logo = convertView.findViewById(R.id.ivLogo);
            Log.d("imageUrlMyReward", items.get(position).getPromo().getImage());
            Picasso.get().load(items.get(position).getPromo().getImage()).error(R.drawable.ic_placeholder).into(logo);
            // Under the "my" locale the Burmese name is preferred and the default name is used
            // when it is null. The leading "" turns a null name into the text "null" instead of
            // failing.
            if (Preferences.INSTANCE.getCurrentLocale(getContext()).equals("my")) {
                textView.setText("" + (items.get(position).getPromo().getPromo_name_burmese() != null ? items.get(position).getPromo().getPromo_name_burmese() : items.get(position).getPromo().getPromo_name()));
            } else {
                textView.setText("" + items.get(position).getPromo().getPromo_name());
            }
            // A null end date hides the duration line. The visibility is set in both branches so a
            // recycled row does not keep the previous reward's state.
            if (items.get(position).getPromo().getEnd_date() != null) {
                tvDuration.setText(getString(R.string.duration_text_my_reward, items.get(position).getPromo().getEnd_date()));
                tvDuration.setVisibility(View.VISIBLE);
            } else {
                tvDuration.setVisibility(View.GONE);
            }

            // The listener is replaced on every getView, so a recycled row opens the reward at its
            // current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reward is passed under the key "item" as a Parcelable extra.
                    startActivity(new Intent(getContext(), RedeemDealActivity.class).putExtra("item", (Parcelable) items.get(position)));
                }
            });
            return convertView;
        }

    }
}
