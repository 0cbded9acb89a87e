/*
 * Lists an employee's notifications and lets each one be marked as read. onCreate requests
 * EMPLOYEE_NOTIFICATION_ALERT through the inherited mServerActionHelper. onActionComplete splits
 * the response into records, hands them to the adapter's SortedList and switches between the list
 * and an empty message. Each row's button sends EMPLOYEE_NOTIFICATION_ALERT_UPDATE with the
 * record's uuid and Y, and that reply's text is shown in a Snackbar. Rows stay ordered by
 * DATE_COMPARATOR and are numbered from 1 in display order.
 */
package com.privirex.bizcloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import java9.util.Comparators;

public class EmployeeNotificationActivity extends BaseActivity{

    /**
     * Orders by the date text. String comparison matches time order only when every date uses one
     * zero-padded format.
     */
    private static final Comparator<EmployeeNotification> DATE_COMPARATOR =
            Comparators.comparing(EmployeeNotification::getDate);
    private RecyclerView mRecyclerView;
    private EmployeeNotificationAdapter mAdapter;
    private TextView mTextEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_employee_notification);


        mTextEmpty = findViewById(R.id.employee_notification_empty);
        mRecyclerView = findViewById(android.R.id.list);

        // The adapter is created here but attached to the RecyclerView in onResume.
        mAdapter = new EmployeeNotificationAdapter(DATE_COMPARATOR);
        // The click only sends the update request; the row is not removed here.
        mAdapter.setOnNotificationClickListener(employeeNotification -> {
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.EMPLOYEE_NOTIFICATION_ALERT_UPDATE,
                    employeeNotification.getUuid(), "Y");

        });
        updateEmployeeNotification();
    }

    private void updateEmployeeNotification() {
        // Only onCreate calls this, so the list is fetched once per activity creation; results
        // come back through onActionComplete.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.EMPLOYEE_NOTIFICATION_ALERT);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter and layout manager are attached only when missing, so the scroll position
        // is kept. The adapter and its sorted data persist across resumes.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {

        switch (serverAction) {
            case EMPLOYEE_NOTIFICATION_ALERT:
                // A failed or null response leaves the current rows and visibility untouched.
                if (!isSuccess || result == null) {
                    break;
                }
                List<EmployeeNotification> employeeNotifications = new ArrayList<>();
                // Each level-2 chunk is one record, with fields in the order uuid, date, body. A
                // record with fewer than three fields is skipped.
                for (String employeeNotificationString : FormatHelper.splitLevel2InputString(result)) {
                    String[] employeeNotificationValues = FormatHelper.splitInputString(employeeNotificationString);
                    if (employeeNotificationValues.length < 3) {
                        continue;
                    }
                    employeeNotifications.add(new EmployeeNotification(
                            employeeNotificationValues[0],
                            employeeNotificationValues[1],
                            employeeNotificationValues[2]));
                }
                // An empty list removes every row, and then the empty message replaces the list.
                mAdapter.replaceAll(employeeNotifications);

                if (employeeNotifications.isEmpty()) {
                    mTextEmpty.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mTextEmpty.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                break;
            case EMPLOYEE_NOTIFICATION_ALERT_UPDATE:

                // The server's reply text is shown as is, and the list is not refreshed here.
                Snackbar.make(mRecyclerView, result, Snackbar.LENGTH_SHORT).show();
                break;
        }
        // Base handling runs after the screen update, for both handled actions and any other
        // action.
        super.onActionComplete(serverAction, result, isSuccess);
    }

    /**
     * RecyclerView adapter backed by a SortedList, so rows stay in comparator order and changes
     * are reported to the view as item-range notifications.
     */
    static class EmployeeNotificationAdapter
            extends RecyclerView.Adapter<EmployeeNotificationAdapter.EmployeeNotificationViewHolder> {

        interface OnNotificationClickListener {

            void onNotificationClick(EmployeeNotification employeeNotification);
        }

        private final SortedList<EmployeeNotification> mSortedList;
        private final Comparator<EmployeeNotification> mComparator;

        private OnNotificationClickListener onNotificationClickListener;

        public EmployeeNotificationAdapter(Comparator<EmployeeNotification> comparator) {
            // The callback reads mComparator only when items are compared. It is assigned right
            // after this constructor call, before any item can be added, so compare never sees it
            // unset.
            mSortedList = new SortedList<>(EmployeeNotification.class, new SortedList.Callback<EmployeeNotification>() {
                @Override
                public int compare(EmployeeNotification o1, EmployeeNotification o2) {
                    return mComparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                // EmployeeNotification does not override equals, so both this check and
                // areItemsTheSame compare instances.
                @Override
                public boolean areContentsTheSame(EmployeeNotification oldItem, EmployeeNotification newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(EmployeeNotification item1, EmployeeNotification item2) {
                    return item1 == item2;
                }

                @Override
                public void onInserted(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    notifyItemMoved(fromPosition, toPosition);
                }
            });

            mComparator = comparator;
        }

        /**
         * Removes rows absent from the new list, then adds all new items, inside one batch so the
         * view gets coalesced notifications. Because equality is identity, freshly parsed records
         * never match old rows, so each response replaces every row.
         */
        public void replaceAll(List<EmployeeNotification> employeeNotifications) {
            mSortedList.beginBatchedUpdates();
            // Walks from the end so that removing an item does not shift the indices still to be
            // visited.
            for (int i = mSortedList.size() - 1; i >= 0; i--) {
                EmployeeNotification employeeNotification = mSortedList.get(i);
                if (!employeeNotifications.contains(employeeNotification)) {
                    mSortedList.remove(employeeNotification);
                }
            }
            // addAll sorts the incoming items with the comparator and merges them into place.
            mSortedList.addAll(employeeNotifications);
            mSortedList.endBatchedUpdates();
        }

        public void setOnNotificationClickListener(OnNotificationClickListener onNotificationClickListener) {
            this.onNotificationClickListener = onNotificationClickListener;
        }

        @Override
        public EmployeeNotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_employee_notification_entry, parent, false);
            return new EmployeeNotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EmployeeNotificationViewHolder holder, int position) {
            // Passes position + 1 so the body carries a 1-based number; for example, the third row
            // shows 3. followed by its body.
            holder.bindData(mSortedList.get(position), position + 1, onNotificationClickListener);
        }

        @Override
        public int getItemCount() {
            return mSortedList.size();
        }

        static class EmployeeNotificationViewHolder extends RecyclerView.ViewHolder {

            private final Button buttonMarkAsRead;
            private final TextView textBody;
            private final TextView textDate;

            public EmployeeNotificationViewHolder(View itemView) {
                super(itemView);

                buttonMarkAsRead = itemView.findViewById(R.id.employee_notification_mark_as_read);
                textBody = itemView.findViewById(R.id.employee_notification_body);
                textDate = itemView.findViewById(R.id.employee_notification_date);
            }

            public void bindData(EmployeeNotification employeeNotification,
                                 int index,
                                 OnNotificationClickListener onNotificationClickListener) {
                // The listener is rebound on every bind because a recycled holder may show a
                // different notification.
                buttonMarkAsRead.setOnClickListener(view ->
                        onNotificationClickListener.onNotificationClick(employeeNotification));
                textBody.setText(String.format("%s. %s", index, employeeNotification.getBody()));
                textDate.setText(employeeNotification.getDate());
            }
        }
    }

    /**
     * Immutable record of one parsed notification: the uuid is sent with the update request, the
     * date text is used for sorting and display, and the body is shown as text.
     */
    static class EmployeeNotification {

        private final String uuid;
        private final String date;
        private final String body;

        public EmployeeNotification(String uuid, String date, String body) {
            this.uuid = uuid;
            this.date = date;
            this.body = body;
        }

        public String getUuid() {
            return uuid;
        }

        public String getDate() {
            return date;
        }

        public String getBody() {
            return body;
        }
    }
}
