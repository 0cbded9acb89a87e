/*
 * Shows a list of company events as rows in a RecyclerView. The activity sets its server action,
 * reuses or creates the list fragment, passes that action in the fragment's arguments and adds the
 * fragment to the container. When executeTask receives a data string, a worker thread splits it
 * into records and fields and builds one CompanyEvent per record, each with a running index. The
 * batch is then posted back to the main thread. The adapter keeps the rows in a SortedList ordered
 * by that index, so they appear in parse order, and each row's six fields are bound into the entry
 * layout.
 */
package com.privirex.bizcloud.hr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java9.util.Comparators;

public class CompanyEventActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set while the base class runs,
        // and later copied into the fragment's arguments.
        mTableServerAction = ServerActionHelper.ServerAction.HR_COMPANY_EVENT_LIST;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After a configuration change the FragmentManager has already restored the fragment under
        // this tag, so that instance is reused rather than a second list being built.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

        if (mRecyclerFragment == null) {
            mRecyclerFragment = new CompanyEventFragment();
        }

        Bundle fragmentBundle = new Bundle();

        // The arguments are set on both a new and a restored fragment, so the fragment carries
        // this activity's server action either way.
        fragmentBundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(fragmentBundle);

        // On recreation the FragmentManager re-attaches the restored fragment itself, so the add
        // transaction runs only on a first launch.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    public static class CompanyEventFragment extends RecyclerFragment {
        private CompanyEventAdapter mAdapter;
        /**
         * Orders rows only by the index given while parsing; rows parsed as 0, 1 and 2 show in
         * that order whatever their field values are.
         */
        private static final Comparator<CompanyEvent> INDEX_COMPARATOR = Comparators.comparing(CompanyEvent::getIndex);

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The adapter lives as long as this fragment instance, so the rows it holds outlast
            // onResume calls and view reattachment.
            mAdapter = new CompanyEventAdapter(INDEX_COMPARATOR);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Attached only when missing, so the scroll position is kept. Because the adapter is
            // reused, rows already loaded reappear without a new parse.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            // Each call gets its own single worker thread, marked as a daemon so it never keeps
            // the JVM alive on its own.
            ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);

                return t;
            });

            executor.execute(() -> {
                // Views may only be touched on the main thread, hence the hop back from the
                // worker. Nothing is shown if the fragment is no longer attached.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                // Becomes the sort key of each row. It starts at 0 for the first page and after the
                // rows already shown for later pages.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                List<CompanyEvent> companyEventList = new ArrayList<>();
                // The data string is first split into records, then each record into fields; if
                // there are no records, an empty batch still reaches the adapter.
                String[] companyEventArray = FormatHelper.splitLevel2InputString(data);
                String[] valueArray;

                for (String s : companyEventArray) {
                    valueArray = FormatHelper.splitInputString(s);

                    // Fields are read by position through CompanyEventColumn, so each record must
                    // yield at least six fields. A shorter record throws
                    // ArrayIndexOutOfBoundsException on the worker, and that batch never reaches
                    // the adapter.
                    CompanyEvent companyEvent = new CompanyEvent(index,
                                                                 valueArray[CompanyEventColumn.EVENT_NAME.column],
                                                                 valueArray[CompanyEventColumn.TYPE.column],
                                                                 valueArray[CompanyEventColumn.DAYS.column],
                                                                 valueArray[CompanyEventColumn.FROM.column],
                                                                 valueArray[CompanyEventColumn.TO.column],
                                                                 valueArray[CompanyEventColumn.REPLACEMENT.column]);

                    companyEventList.add(companyEvent);
                    // One increment per record keeps the sort keys distinct within a batch. For
                    // example, with 25 rows already shown, a later page's first three records get
                    // 25, 26 and 27 and sort after the existing rows.
                    index++;
                }

                // The whole batch is handed over in a single post, so the adapter update and the
                // hiding of the progress bar happen together on the main thread.
                activity.runOnUiThread(() -> {
                    // Page 0 sends the batch to replaceAll and any later page to addAll, which
                    // matches how the starting index was chosen for this batch.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(companyEventList);
                    } else {
                        mAdapter.addAll(companyEventList);
                    }

                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the task already submitted run to completion and then lets the worker
            // thread end; the executor accepts no new tasks.
            executor.shutdown();
        }

        /**
         * Position of each displayed field within a split record; if the record layout changes,
         * only these numbers need to change.
         */
        private enum CompanyEventColumn {
            EVENT_NAME(0),
            TYPE(1),
            DAYS(2),
            FROM(3),
            TO(4),
            REPLACEMENT(5);

            final int column;

            CompanyEventColumn(int column) {
                this.column = column;
            }
        }

        /**
         * Keeps rows in a SortedList whose callback turns each list change into the matching
         * RecyclerView notification.
         */
        private static class CompanyEventAdapter
                extends SortedListAdapter<CompanyEventAdapter.CompanyEventViewHolder, CompanyEvent> {
            public CompanyEventAdapter(Comparator<CompanyEvent> comparator) {
                super();

                mSortedList = new SortedList<>(CompanyEvent.class, new SortedList.Callback<CompanyEvent>() {
                    @Override
                    public int compare(CompanyEvent o1, CompanyEvent o2) {
                        // Delegates to the comparator passed in, which here is INDEX_COMPARATOR,
                        // so position follows the parse index.
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    // CompanyEvent does not override equals, so this check and areItemsTheSame
                    // both compare identity: two separately parsed events with equal fields count
                    // as different items.
                    @Override
                    public boolean areContentsTheSame(CompanyEvent oldItem, CompanyEvent newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(CompanyEvent item1, CompanyEvent item2) {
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

            @Override
            public CompanyEventViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // attachToRoot is false because the RecyclerView adds the row view to itself.
                View view = LayoutInflater.from(viewGroup.getContext())
                                          .inflate(R.layout.activity_hr_company_event_entry, viewGroup, false);

                return new CompanyEventViewHolder(view);
            }

            @Override
            public void onBindViewHolder(CompanyEventViewHolder companyEventViewHolder, int i) {
                // Position i is looked up in sorted order, so row i shows the event with the i-th
                // smallest index.
                companyEventViewHolder.bindData(mSortedList.get(i));
            }

            /**
             * Looks up the six child views once per inflated row, so rebinding a recycled row does
             * not search the view tree again.
             */
            static class CompanyEventViewHolder extends RecyclerView.ViewHolder {
                private final TextView textEventName;
                private final TextView textType;
                private final EntryFieldView entryDays;
                private final EntryFieldView entryFrom;
                private final EntryFieldView entryTo;
                private final EntryFieldView entryReplacement;

                CompanyEventViewHolder(View itemView) {
                    super(itemView);

                    textEventName = itemView.findViewById(R.id.company_event_name);
                    textType = itemView.findViewById(R.id.company_event_type);
                    entryDays = itemView.findViewById(R.id.company_event_days);
                    entryFrom = itemView.findViewById(R.id.company_event_from);
                    entryTo = itemView.findViewById(R.id.company_event_to);
                    entryReplacement = itemView.findViewById(R.id.company_event_replacement);
                }

                /**
                 * The name and type go into plain TextViews, while the remaining four values go
                 * through EntryFieldView.setValue.
                 */
                private void bindData(CompanyEvent companyEvent) {
                    textEventName.setText(companyEvent.getEventName());
                    textType.setText(companyEvent.getType());

                    entryDays.setValue(companyEvent.getDays());
                    entryFrom.setValue(companyEvent.getFrom());
                    entryTo.setValue(companyEvent.getTo());
                    entryReplacement.setValue(companyEvent.getReplacement());
                }
            }
        }

        /**
         * Immutable holder for one parsed event; index serves only as the sort key and is never
         * displayed.
         */
        private static class CompanyEvent {
            private final int index;
            private final String eventName;
            private final String type;
            private final String days;
            private final String from;
            private final String to;
            private final String replacement;

            CompanyEvent(int index, String eventName, String type, String days, String from, String to, String replacement) {
                this.index = index;
                this.eventName = eventName;
                this.type = type;
                this.days = days;
                this.from = from;
                this.to = to;
                this.replacement = replacement;
            }

            public int getIndex() {
                return index;
            }

            String getEventName() {
                return eventName;
            }

            String getType() {
                return type;
            }

            String getDays() {
                return days;
            }

            String getFrom() {
                return from;
            }

            String getTo() {
                return to;
            }

            String getReplacement() {
                return replacement;
            }
        }
    }
}
