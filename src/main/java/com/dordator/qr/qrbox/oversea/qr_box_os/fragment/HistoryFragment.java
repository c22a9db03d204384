/*
 * Shows a paged list of history entries for one date and group, both taken from the hosting
 * activity's intent. onActivityCreated reads the date, shows it in the header, attaches the
 * adapter and requests page 1. Each reply is appended to the adapter. The scroll listener requests
 * the next page when the last row is visible, another page may follow and no request is running.
 * The fields pageNumber, hasNextPage and loading are shared between the Retrofit callback and the
 * scroll listener, and they gate paging.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.api.ApiClient;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.HistoryItem;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.HistoryItems;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryFragment extends Fragment {
    private RecyclerView pageView;
    private TextView dateView;
    private Date date;
    private String group;
    private LinearLayoutManager layoutManager;
    private HistoryAdapter adapter;
    /**
     * Number of the last page whose body arrived. It starts at 1, so the first request also uses
     * 1.
     */
    private int pageNumber = 1;
    /**
     * Set from the size of each returned page. While it is false, scrolling requests nothing more.
     */
    private boolean hasNextPage = false;
    /**
     * True from enqueue until the callback runs. It keeps the scroll listener from starting a
     * second request for the same page.
     */
    private boolean loading = false;

    /**
     * Kept so that onDestroy can cancel a request that is still pending.
     */
    private Call<HistoryItems> callHistory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        pageView = view.findViewById(R.id.pageView);
        dateView = view.findViewById(R.id.dateView);

        layoutManager = new LinearLayoutManager(getContext());
        pageView.setLayoutManager(layoutManager);
        pageView.addOnScrollListener(new OnRecyclerScrollListener());
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both values come from the activity intent's extras, under the keys "date" and
        // "group-id". The date is stored as a Serializable.
        date = (Date) getActivity().getIntent().getExtras().getSerializable("date");
        group = getActivity().getIntent().getExtras().getString("group-id");
        // The header shows the date as a two-digit day, an English short month name and a
        // four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        dateView.setText(String.format("Date: %s", dateFormat.format(date)));

        adapter = new HistoryAdapter();
        pageView.setAdapter(adapter);

        // The adapter must be set before this call, because the callback appends to it.
        loadData(pageNumber);
    }

    private void loadData(int page) {
        // Without a date no request is made and the list stays empty.
        if (null == date) {
            return;
        }

        // The API gets the date as yyyy-MM-dd, which differs from the header format.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        loading = true;
        callHistory = getApiClient().historyInSearchDate(page, dateFormat.format(date), group);

        callHistory.enqueue(new Callback<HistoryItems>() {
            @Override
            public void onResponse(Call<HistoryItems> call, Response<HistoryItems> response) {
                HistoryItems historyItems = response.body();
                if (null != historyItems) {
                    // A page of 20 or more items counts as full. If page 1 returns 20 items,
                    // hasNextPage becomes true. If page 2 then returns 7 items, it becomes false
                    // and paging stops.
                    hasNextPage = historyItems.size() >= 20;
                    // The page number moves forward only when a body arrives. After a failure or
                    // empty body, the next scroll asks for the same page again.
                    pageNumber = page;
                    adapter.addAll(historyItems);
                }
                // This is cleared whether or not a body came back. A null body leaves hasNextPage
                // and pageNumber unchanged.
                loading = false;
            }

            @Override
            public void onFailure(Call<HistoryItems> call, Throwable t) {
                loading = false;
                Log.e("ERROR", t.getMessage());
            }
        });
    }

    @Override
    public void onDestroy() {
        if (null != callHistory){
            callHistory.cancel();
        }
        super.onDestroy();
    }

    private ApiClient getApiClient() {
        return ServiceLocator.getInstance().getService(ApiClient.class);
    }

    private class OnRecyclerScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Example: with 20 rows loaded, the request fires once the last visible position
            // reaches 19, that is 20 - 1.
            if (hasNextPage && !loading && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                loadData(pageNumber + 1);
            }
        }
    }

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
        /**
         * Rows from every page build up here and are never cleared.
         */
        private List<HistoryItem> items = new ArrayList<>();

        void addAll(Collection<HistoryItem> collection) {
            items.addAll(collection);
            // Notifies a full data change, so all visible rows are rebound rather than only the
            // appended range.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new HistoryViewHolder(LayoutInflater.from(getContext()).
                    inflate(R.layout.view_item_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            holder.bindData(items.get(position));
        }


        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class HistoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView lineAView;
        private final TextView lineBView;
        private final TextView lineCView;

        HistoryViewHolder(View itemView) {
            super(itemView);
            lineAView = itemView.findViewById(R.id.lineAView);
            lineBView = itemView.findViewById(R.id.lineBView);
            lineCView = itemView.findViewById(R.id.lineCView);
        }

        void bindData(HistoryItem item) {
            lineAView.setText(item.getLineA());
            lineBView.setText(item.getLineB());
            // Line C is hidden when it is null or empty. Both branches are needed because recycled
            // holders keep the visibility set for an earlier item.
            if (StringUtils.isNotEmpty(item.getLineC())) {
                lineCView.setVisibility(View.VISIBLE);
                lineCView.setText(item.getLineC());
            }
            else {
                lineCView.setVisibility(View.GONE);
            }

        }
    }
}
