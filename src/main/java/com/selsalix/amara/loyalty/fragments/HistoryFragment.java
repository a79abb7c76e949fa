/*
 * Fetches the user's point history once each time the view is created and shows it as a scrolling
 * list. The fragment owns one list, `items`, that it hands to the adapter. A successful response
 * with status 200 replaces its contents in place and tells the adapter to redraw. Each row's text
 * depends on locale: under "my" it is built from local strings, the entry's numeric type and its
 * point value. Under any other locale it is the server's message read as HTML. The time column
 * shows the entry's `created_at` text as received.
 */
package com.selsalix.amara.loyalty.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsalix.amara.Preferences;
import com.selsalix.amara.R;
import com.selsalix.amara.loyalty.Api.ApiHelper;
import com.selsalix.amara.loyalty.Model.HistoryModel;
import com.selsalix.amara.loyalty.utils.AppConst;
import com.selsalix.amara.loyalty.utils.DataListener;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {
    /**
     * The adapter keeps a reference to this same list object, so the list is only cleared and
     * refilled, never reassigned. Reassigning it would leave the adapter drawing the old list.
     */
    ArrayList<HistoryModel.ResponseBean.LogsSeparateBean> items = new ArrayList<>();
    MyRecyclerViewAdapter adapter;
    RecyclerView recyclerView;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_history, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recylerView1);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with the empty list; rows appear only after getLog's response fills
        // it.
        adapter = new MyRecyclerViewAdapter(getContext(), items);
        recyclerView.setAdapter(adapter);
        // The request starts on every view creation, for example when returning from the back
        // stack. Each successful response replaces the list rather than appending to it.
        getLog();
        return rootView;
    }

    private void getLog() {
        ApiHelper.callHistory(getContext(), new DataListener<HistoryModel>() {
            @Override
            public void onStartCall() {

            }

            @Override
            public void onResponse(HistoryModel model) {
                // Any other status, and any call that ends in onError, leaves the current rows
                // untouched. Both onStartCall and onError do nothing.
                if (model.getMeta().getStatus() == 200) {
                    // Clearing before adding keeps a second successful response from doubling
                    // every row.
                    items.clear();
                    // notifyDataSetChanged must follow the change so the RecyclerView re-reads the
                    // count and rebinds all visible rows.
                    items.addAll(model.getResponse().getLogs_separate());
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * The adapter is an inner class so binding can use the fragment's getString and getContext. It
     * reads rows through the fragment's `items`, which is the same list as `mData`.
     */
    public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

        private ArrayList<HistoryModel.ResponseBean.LogsSeparateBean> mData;
        private LayoutInflater mInflater;

        // data is passed into the constructor
        MyRecyclerViewAdapter(Context context, ArrayList<HistoryModel.ResponseBean.LogsSeparateBean> data) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = data;
        }

        // inflates the row layout from xml when needed
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.items_history, parent, false);
            return new ViewHolder(view);
        }

        // binds the data to the TextView in each row
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            {
                // The locale is read again on every bind, so rows drawn after a language change
                // follow the new setting.
                if (Preferences.INSTANCE.getCurrentLocale(getContext()).equals("my")) {
                    // The type arrives as a string, and a non-numeric value throws
                    // NumberFormatException. A value outside the five log constants shows the
                    // server message parsed as HTML.
                    switch (Integer.parseInt(items.get(position).getType())) {
                        case AppConst.LOG_TYPE_PURCHASE:
                            holder.tvMessage.setText(getString(R.string.log_purchase_text, items.get(position).getPoint()));
                            break;
                        case AppConst.LOG_TYPE_EXPIRED:
                            holder.tvMessage.setText(getString(R.string.log_expired_text, items.get(position).getPoint()));
                            break;
                        case AppConst.LOG_TYPE_EARNED:
                            holder.tvMessage.setText(getString(R.string.log_earned_text, items.get(position).getPoint()));
                            break;
                        // Type 4 reuses the earned text, so types 3 and 4 look the same to the
                        // user.
                        case AppConst.LOG_TYPE_EARNED_CHUNK_USER:
                            holder.tvMessage.setText(getString(R.string.log_earned_text, items.get(position).getPoint()));
                            break;
                        case AppConst.LOG_TYPE_CUSTOMER_CARE:
                            holder.tvMessage.setText(getString(R.string.log_customer_care_text, items.get(position).getPoint()));
                            break;
                        default:
                            holder.tvMessage.setText(Html.fromHtml(items.get(position).getMessage()));
                            break;
                    }

                } else {
                    // Outside the "my" locale the type is never parsed, and every row shows the
                    // server message.
                    holder.tvMessage.setText(Html.fromHtml(items.get(position).getMessage()));
                }
                // The timestamp is shown exactly as the server sent it, with no parsing or
                // reformatting.
                holder.tvTime.setText(items.get(position).getCreated_at());
            }
        }

        // total number of rows
        @Override
        public int getItemCount() {
            // The count comes from `mData`, which is the list the fragment fills, so it always
            // matches what onBindViewHolder indexes.
            return mData.size();
        }


        // stores and recycles views as they are scrolled off screen
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvMessage;
            TextView tvTime;

            /**
             * The two TextViews are looked up once per inflated row and reused for every later
             * bind of that row.
             */
            ViewHolder(View itemView) {
                super(itemView);
                tvMessage = itemView.findViewById(R.id.tv_message);
                tvTime = itemView.findViewById(R.id.tv_time);
            }
        }
    }
}
