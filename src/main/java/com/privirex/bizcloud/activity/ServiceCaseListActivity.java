/*
 * Shows service cases as a scrolling list loaded from the server, and opens a detail screen when
 * one is tapped. The activity sets its server action, then reuses the list fragment found under a
 * fixed tag or creates one, hands it the action as an argument, and adds it only on a fresh start.
 * The fragment's executeTask parses the response on a one-off background thread into immutable
 * ServiceCaseItem rows, numbering them as it goes. On the UI thread it then replaces the rows
 * (page 0) or appends them. The adapter keeps rows in a SortedList ordered by that number, and a
 * tap looks up the row by layout position and passes its UUID to ServiceCaseDetailActivity.
 */
package com.privirex.bizcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ListActivity;
import com.privirex.bizcloud.helper.RecyclerFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import java9.util.Comparators;

public class ServiceCaseListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the superclass runs
        // its own creation steps.
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_SERVICE_CASE_LIST;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After a configuration change the FragmentManager restores the fragment under this tag,
        // so it is reused rather than a second one being built.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new ServiceCaseListActivity.ServiceCaseListFragment();
        }

        // Arguments are set on every create, on a restored fragment as well as a new one, so the
        // fragment always carries this screen's server action.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Only a fresh start adds the fragment. On recreation the FragmentManager re-adds the
        // restored one itself, and adding it here too would show it twice.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class ServiceCaseListFragment extends RecyclerFragment {
        /**
         * Sorts rows by ascending index. Since executeTask numbers rows in parse order, the
         * SortedList shows them in the order the server sent them.
         */
        private final static Comparator<ServiceCaseItem> INDEX_COMPARATOR = Comparators.comparing(ServiceCaseItem::getIndex);
        private ServiceCaseItemAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new ServiceCaseItemAdapter(INDEX_COMPARATOR);
            // The same case UUID goes under two extra keys, and the slide animation is applied
            // right after startActivity so it belongs to this transition.
            mAdapter.setOnServiceCaseClickListener((view, serviceCaseItem) -> {
                Intent intent = new Intent(getContext(), ServiceCaseDetailActivity.class);
                intent.putExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY", serviceCaseItem.getUuid());
                intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", serviceCaseItem.getUuid());
                startActivity(intent);
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // The adapter lives in the fragment from onCreate on, so rows loaded earlier are still
            // there after resuming; keeping the layout manager keeps the scroll position.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            // A layout manager is installed only when none is set, so an existing one and its
            // scroll state survive onResume.
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // Threads are marked daemon so a parse still running does not hold the process open.
            final ThreadFactory backgroundThreadFactory = runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            };

            // Read on the calling thread before the task starts. Page 0 starts at 0 because its
            // rows replace the list. Otherwise numbering continues from the rows already shown:
            // with 20 rows shown, the next page gets indexes 20, 21, and so on, and sorts after
            // them.
            final int firstIndex = pageCount == 0 ? 0 : mAdapter.getItemCount();

            // A new single-thread executor is made for each call. The shutdown below lets the task
            // already queued run, and the thread ends afterwards.
            final ExecutorService executorService = Executors.newSingleThreadExecutor(backgroundThreadFactory);
            executorService.execute(() -> {
                // The fragment may be detached before the task runs. In that case the task returns
                // without touching any view, and the progress bar is never shown.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Views may only be changed on the UI thread, so the progress bar is shown through
                // runOnUiThread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                List<ServiceCaseItem> caseItemList = new ArrayList<>();
                // Later pages continue the index after the rows already shown, so the list keeps
                // server order across pages.
                int index = firstIndex;
                // The response is split into one string per case, and each case into its fields,
                // which are picked by position through ServiceCaseItemColumn.
                for (String caseItem : FormatHelper.splitLevel2InputString(data)) {
                    String[] valueArray = FormatHelper.splitInputString(caseItem);
                    // Each of the three date fields stays empty when empty, and otherwise keeps
                    // its first 10 characters. A non-empty value shorter than 10 characters makes
                    // substring throw, ending this task.
                    ServiceCaseItem serviceCaseItem = new ServiceCaseItem(
                            index,
                            valueArray[ServiceCaseItemColumn.SUBJECT.getColumn()],
                            valueArray[ServiceCaseItemColumn.CUSTOMER.getColumn()],
                            valueArray[ServiceCaseItemColumn.REMINDER.getColumn()].isEmpty() ?
                                    "" : valueArray[ServiceCaseItemColumn.REMINDER.getColumn()].substring(0, 10),
                            valueArray[ServiceCaseItemColumn.DATE.getColumn()].isEmpty() ?
                                    "" : valueArray[ServiceCaseItemColumn.DATE.getColumn()].substring(0, 10),
                            valueArray[ServiceCaseItemColumn.DUE.getColumn()].isEmpty() ?
                                    "" : valueArray[ServiceCaseItemColumn.DUE.getColumn()].substring(0, 10),
                            valueArray[ServiceCaseItemColumn.STATUS.getColumn()],
                            valueArray[ServiceCaseItemColumn.OTHSTATUS.getColumn()],
                            valueArray[ServiceCaseItemColumn.PRIORITY.getColumn()],
                            valueArray[ServiceCaseItemColumn.BRANCH.getColumn()],
                            valueArray[ServiceCaseItemColumn.ENTRY.getColumn()],
                            valueArray[ServiceCaseItemColumn.UUID.getColumn()]
                    );
                    caseItemList.add(serviceCaseItem);
                    index++;
                }

                // Checked again because parsing takes time, and the fragment may have been
                // detached meanwhile.
                activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // pageCount is read here, when the result is applied on the UI thread, whereas
                    // firstIndex used the value it had when the task was queued.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(caseItemList);
                    } else {
                        mAdapter.addAll(caseItemList);
                    }

                    // Hidden only after the rows are applied, so the bar covers both parsing and
                    // the list update.
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executorService.shutdown();
        }

        /**
         * Field positions within one split case record. The highest is 56, so every record needs
         * at least 57 fields, or the array lookup throws. Constants are looked up by name, so
         * their order here does not matter.
         */
        private enum ServiceCaseItemColumn {
            SUBJECT(2),
            CUSTOMER(49),
            REMINDER(19),
            DATE(32),
            DUE(35),
            STATUS(9),
            OTHSTATUS(56),
            PRIORITY(10),
            BRANCH(53),
            ENTRY(48),
            UUID(1);

            private final int column;

            ServiceCaseItemColumn(int column) {
                this.column = column;
            }

            int getColumn() {
                return column;
            }
        }

        /**
         * Adapts the sorted rows to the RecyclerView, and also serves as the click listener for
         * every row view it inflates.
         */
        private static class ServiceCaseItemAdapter extends SortedListAdapter<ServiceCaseItemAdapter.ServiceCaseItemViewHolder, ServiceCaseItem> implements View.OnClickListener {
            private OnServiceCaseClickListener onServiceCaseClickListener;

            interface OnServiceCaseClickListener {
                void onServiceCaseClick(View view, ServiceCaseItem serviceCaseItem);
            }

            public ServiceCaseItemAdapter(final Comparator<ServiceCaseItem> comparator) {
                super();

                // The SortedList callback forwards each insert, remove, move and change to the
                // matching RecyclerView notify method, so the displayed rows stay in step with the
                // sorted data.
                mSortedList = new SortedList<>(ServiceCaseItem.class, new SortedList.Callback<ServiceCaseItem>() {
                    @Override
                    public int compare(ServiceCaseItem o1, ServiceCaseItem o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeChanged(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(ServiceCaseItem oldItem, ServiceCaseItem newItem) {
                        // ServiceCaseItem does not override equals, so this is reference identity,
                        // the same test as areItemsTheSame. A freshly parsed row is never matched
                        // to an older one, even when every field is equal.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(ServiceCaseItem item1, ServiceCaseItem item2) {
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
            }

            /**
             * May be left unset; onClick checks for null before calling it.
             */
            void setOnServiceCaseClickListener(OnServiceCaseClickListener onServiceCaseClickListener) {
                this.onServiceCaseClickListener = onServiceCaseClickListener;
            }

            @NonNull
            @Override
            public ServiceCaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                // Inflated without attaching, because the RecyclerView attaches it. The click
                // listener is set once per created view rather than per bind, so recycled views
                // keep it.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_service_case_list_entry, viewGroup, false);
                view.setOnClickListener(this);
                return new ServiceCaseItemViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull ServiceCaseItemViewHolder serviceCaseItemViewHolder, int position) {
                // Binds whatever item currently sits at this position in sorted order.
                serviceCaseItemViewHolder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(View v) {
                if (onServiceCaseClickListener != null) {
                    // The row's position comes from its parent RecyclerView. NO_POSITION, which
                    // can occur while the layout is changing, drops the click instead of indexing
                    // the list with it.
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);
                    if (position != RecyclerView.NO_POSITION) {
                        onServiceCaseClickListener.onServiceCaseClick(v, mSortedList.get(position));
                    }
                }
            }

            /**
             * Looks each child view up once per row view, so binding a recycled row only sets
             * text.
             */
            static class ServiceCaseItemViewHolder extends RecyclerView.ViewHolder {
                private final TextView textSubject;
                private final TextView textStatus;
                private final EntryFieldView entryCustomer;
                private final EntryFieldView entryReminder;
                private final EntryFieldView entryDate;
                private final EntryFieldView entryDue;
                private final EntryFieldView entryOthStatus;
                private final EntryFieldView entryPriority;
                private final EntryFieldView entryBranch;
                private final EntryFieldView entryEntry;

                ServiceCaseItemViewHolder(View itemView) {
                    super(itemView);
                    this.textSubject = itemView.findViewById(R.id.service_case_list_subject);
                    this.textStatus = itemView.findViewById(R.id.service_case_list_status);
                    this.entryCustomer = itemView.findViewById(R.id.service_case_list_customer);
                    this.entryReminder = itemView.findViewById(R.id.service_case_list_reminder);
                    this.entryDate = itemView.findViewById(R.id.service_case_list_date);
                    this.entryDue = itemView.findViewById(R.id.service_case_list_due);
                    this.entryOthStatus = itemView.findViewById(R.id.service_case_list_other_status);
                    this.entryPriority = itemView.findViewById(R.id.service_case_list_priority);
                    this.entryBranch = itemView.findViewById(R.id.service_case_list_branch);
                    this.entryEntry = itemView.findViewById(R.id.service_case_list_entry);
                }

                /**
                 * Copies each field into its view. The dates arrive already cut to 10 characters
                 * by executeTask.
                 */
                private void bindData(ServiceCaseItem serviceCaseItem) {
                    this.textSubject.setText(serviceCaseItem.getSubject());
                    this.textStatus.setText(serviceCaseItem.getStatus());
                    this.entryCustomer.setValue(serviceCaseItem.getCustomer());
                    this.entryReminder.setValue(serviceCaseItem.getReminder());
                    this.entryDate.setValue(serviceCaseItem.getDate());
                    this.entryDue.setValue(serviceCaseItem.getDue());
                    this.entryOthStatus.setValue(serviceCaseItem.getOthstatus());
                    this.entryPriority.setValue(serviceCaseItem.getPriority());
                    this.entryBranch.setValue(serviceCaseItem.getBranch());
                    this.entryEntry.setValue(serviceCaseItem.getEntry());
                }
            }
        }

        /**
         * Immutable list row. index decides sort order only, and uuid is what a tap hands to the
         * detail screen.
         */
        private static class ServiceCaseItem {
            private final int index;
            private final String subject;
            private final String customer;
            private final String reminder;
            private final String date;
            private final String due;
            private final String status;
            private final String othstatus;
            private final String priority;
            private final String branch;
            private final String entry;
            private final String uuid;

            ServiceCaseItem(int index, String subject, String customer, String reminder, String date, String due, String status, String othstatus, String priority, String branch, String entry, String uuid) {
                this.index = index;
                this.subject = subject;
                this.customer = customer;
                this.reminder = reminder;
                this.date = date;
                this.due = due;
                this.status = status;
                this.othstatus = othstatus;
                this.priority = priority;
                this.branch = branch;
                this.entry = entry;
                this.uuid = uuid;
            }

            public int getIndex() {
                return index;
            }

            String getSubject() {
                return subject;
            }

            String getCustomer() {
                return customer;
            }

            String getReminder() {
                return reminder;
            }

            String getDate() {
                return date;
            }

            String getDue() {
                return due;
            }

            String getStatus() {
                return status;
            }

            String getOthstatus() {
                return othstatus;
            }

            String getPriority() {
                return priority;
            }

            String getBranch() {
                return branch;
            }

            String getEntry() {
                return entry;
            }

            String getUuid() {
                return uuid;
            }
        }


    }
}
