/*
 * Shows a paged list of notifications for the current user, filtered by channel, company, country
 * and account type. Page 1 is requested in onActivityCreated. Later pages are requested by the
 * scroll listener once the last row is visible, when the previous page was full and no request is
 * running. Each fetched page is appended to the adapter, and its ids are added to the app-wide set
 * of read notification ids. Tapping a row whose notification is flagged "Y" by getIsZoom sets
 * RESULT_OK and finishes the hosting activity.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordator.qr.qrbox.oversea.qr_box_os.QRBox;
import com.dordator.qr.qrbox.oversea.qr_box_os.R;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.api.ApiClient;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Notification;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.Notifications;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.model.User;
import com.dordator.qr.qrbox.oversea.qr_box_os.framework.service.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsFragment extends Fragment {

    private RecyclerView pageView;
    private LinearLayoutManager layoutManager;
    private NotificationAdapter adapter;


    /**
     * Number of the last page whose body arrived. It starts at 1, and the first request uses it.
     */
    private int pageNumber = 1;
    private boolean hasNextPage = false;
    /**
     * True while a request is in flight. The scroll listener checks it so that it does not start
     * another one.
     */
    private boolean loading = false;

    /**
     * The latest request. It is cancelled on destroy and before each new request.
     */
    private Call<Notifications> notificationsCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        pageView = view.findViewById(R.id.pageView);

        layoutManager = new LinearLayoutManager(getContext());
        pageView.setLayoutManager(layoutManager);
        pageView.addOnScrollListener(new OnRecyclerScrollListener());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new NotificationAdapter();
        pageView.setAdapter(adapter);

        getNotifications(pageNumber);
    }

    @Override
    public void onDestroy() {
        if (null != notificationsCall) {
            notificationsCall.cancel();
        }
        super.onDestroy();
    }

    private ApiClient getApiClient() {
        return ServiceLocator.getInstance().getService(ApiClient.class);
    }

    private void getNotifications(int page) {

        // A call that is still pending is cancelled before it is replaced. This leaves at most one
        // request outstanding.
        if (null != notificationsCall) {
            notificationsCall.cancel();
        }

        User user = QRBox.getInstance().getUser();

        int channelId = user.getCHANNEL_ID();
        int companyId = user.getCompanyID();
        int companyIdApi = companyId;
        int channelIdApi = channelId;
        // Non-positive ids are sent as -1. Example: companyId 0 goes out as -1, and companyId 12
        // goes out unchanged.
        if (companyId <= 0) {
            companyIdApi = -1;
        }

        if (channelId <= 0) {
            channelIdApi = -1;
        }

        loading = true;
        notificationsCall = getApiClient().getNotifications(
                page, channelIdApi, companyIdApi, user.getCountryId(), user.getAccountType());
        notificationsCall.enqueue(new Callback<Notifications>() {
            @Override
            public void onResponse(Call<Notifications> call, Response<Notifications> response) {

                // This is cleared before the body check. A null body ends loading without changing
                // the page or hasNextPage.
                loading = false;
                Notifications notifications = response.body();
                if (null == notifications) {
                    return;
                }
                // A page of 20 or more items counts as full. If page 2 returns 20 items, scrolling
                // to the end requests page 3. If it returns 5, no more pages are requested.
                hasNextPage = notifications.size() >= 20;
                pageNumber = page;
                adapter.addAll(notifications);

                // Each id on the fetched page is added as a string to the read set, which is then
                // stored again. Notifications therefore count as read when fetched, even before
                // their rows scroll into view.
                Set<String> readIds = QRBox.getInstance().getReadedNotification();
                for (Notification notification : notifications) {
                    readIds.add(String.valueOf(notification.getId()));
                }
                QRBox.getInstance().setReadedNotification(readIds);
            }

            @Override
            public void onFailure(Call<Notifications> call, Throwable t) {
                loading = false;
            }
        });
    }

    private class OnRecyclerScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Example: with 40 rows loaded, the request fires once position 39 is visible.
            if (hasNextPage && !loading && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                getNotifications(pageNumber + 1);
            }
        }
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {
        /**
         * Items from every page build up here and are never cleared.
         */
        private List<Notification> items = new ArrayList<>();

        void addAll(Collection<Notification> collection) {
            items.addAll(collection);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new NotificationViewHolder(LayoutInflater.from(getContext()).
                    inflate(R.layout.view_item_notification, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
            holder.bindData(items.get(position));
        }


        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class NotificationViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private final TextView titleTextView;
        private final TextView descriptionTextView;
        private final TextView dateTextView;
        /**
         * Holds the item bound most recently, so that a click acts on the row's current
         * notification after recycling.
         */
        private Notification notification;

        NotificationViewHolder(View itemView) {
            super(itemView);
            // The listener is set once per holder. Each click reads whatever notification is bound
            // at that moment.
            itemView.setOnClickListener(this);

            titleTextView = itemView.findViewById(R.id.titleTextView);
            descriptionTextView = itemView.findViewById(R.id.descriptionTextView);
            dateTextView = itemView.findViewById(R.id.dateTextView);
        }

        void bindData(Notification notification) {
            this.notification = notification;

            titleTextView.setText(notification.getTitle());
            descriptionTextView.setText(notification.getDescription());
            // replaceAll takes "T" as a pattern and replaces every T in the send date with a
            // space, not only the first one.
            dateTextView.setText(notification.getSendDate().replaceAll("T", " "));
        }

        @Override
        public void onClick(View v) {

            // A click can arrive after the fragment has detached, or before the holder is bound.
            // Both cases are ignored.
            if (null == getActivity()) {
                return;
            }

            if (null == notification) {
                return;
            }

            // Only notifications whose getIsZoom value is exactly "Y" react to a tap. A null or
            // any other value does nothing.
            if (!"Y".equals(notification.getIsZoom())) {
                return;
            }

            // The result is set before finish, so that the calling activity receives RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
