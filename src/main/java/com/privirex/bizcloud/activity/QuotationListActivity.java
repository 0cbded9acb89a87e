/*
 * Shows the quotation list: the activity hosts one list fragment, which parses the server response
 * text into Quotation rows on a background thread and hands them to a sorted adapter on the UI
 * thread. Records are split into fields by FormatHelper and read at fixed positions given by
 * QuotationColumn. Each row gets a running index, and the adapter's SortedList orders rows by that
 * index, so rows keep response order across pages. A first page (pageCount 0) replaces all rows
 * and later pages append to them. Tapping a row starts QuotationDetailActivity with that row's
 * uuid.
 */
package com.privirex.bizcloud.activity;

import android.content.Intent;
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

public class QuotationListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs; it is also passed to the fragment below.
        mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_QUOTATION_LIST;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under this tag,
        // so a new QuotationListFragment is built only when none is found.
        mRecyclerFragment = (RecyclerFragment)
                fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new QuotationListFragment();
        }
        // Arguments are set on every create, whether the fragment was found or newly built, so it
        // always carries the server action.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // The add transaction runs only on a first start; on a restore the fragment is already in
        // the container, and adding it again would place a second copy there.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG").commit();
        }
    }

    /**
     * List fragment that keeps one adapter for its lifetime and fills it in executeTask from the
     * response text passed in.
     */
    public static class QuotationListFragment extends RecyclerFragment {
        /**
         * Orders rows by their running index, the position assigned while parsing, rather than by
         * any field value.
         */
        private static final Comparator<Quotation> INDEX_COMPARATOR = Comparators.comparing(Quotation::getIndex);
        private QuotationAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new QuotationAdapter(INDEX_COMPARATOR);
            // The click handler opens the detail screen with the tapped row's uuid as the input
            // key and plays a slide-up transition.
            mAdapter.setOnQuotationListClickListener((v, quotation) -> {
                Intent intent = new Intent(getContext(), QuotationDetailActivity.class);
                intent.putExtra(
                        "com.privirex.bizcloud.DetailFragment.INPUT_KEY",
                        quotation.getUuid());
                startActivity(intent);
                // The transition is applied on the hosting activity right after startActivity,
                // which is when the platform picks it up.
                requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Adapter and layout manager are attached only when missing, and the adapter instance
            // lives in the fragment, so rows loaded earlier survive a pause.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String output) {
            // A new single-thread executor is made on each call; its daemon thread does not hold
            // the process open if the task is still running at exit.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                // The fragment may be detached by the time the task runs; with no activity there
                // is no UI thread to post to, so the task returns.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Views may only be touched on the UI thread, so progress and list changes are
                // posted through runOnUiThread while parsing stays on the worker.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                List<Quotation> quotationList = new ArrayList<>();

                // The response is split into records, then each record into fields; every record
                // needs at least 15 fields because UUID reads position 14, otherwise the array
                // access throws.
                String[] fullArray = FormatHelper.splitLevel2InputString(output);
                // Index records each record's position, starting at 0 (the third record gets 2) and
                // counting on from the rows already shown for a later page.
                int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
                for (String data : fullArray) {
                    String[] splitArray = FormatHelper.splitInputString(data);

                    // Arguments follow the constructor's order, not the field order in Quotation;
                    // the total is formatted as currency here, so the row binds it as it is.
                    Quotation quotation = new Quotation(
                            index,
                            splitArray[QuotationColumn.QUOTATION_NUMBER.column],
                            splitArray[QuotationColumn.TITLE.column],
                            splitArray[QuotationColumn.DATE.column],
                            splitArray[QuotationColumn.INTERNAL_BRANCH.column],
                            splitArray[QuotationColumn.INTERNAL_PERSON_IN_CHARGE.column],
                            splitArray[QuotationColumn.CONTACT_CUSTOMER.column],
                            splitArray[QuotationColumn.CONTACT_ATTENTION.column],
                            splitArray[QuotationColumn.STATUS.column],
                            splitArray[QuotationColumn.ENTRY.column],
                            FormatHelper.formatCurrency(splitArray[QuotationColumn.TOTAL.column]),
                            splitArray[QuotationColumn.UUID.column]);
                    quotationList.add(quotation);

                    index++;
                }

                // Runs once every record is parsed, so the adapter changes in a single batch.
                activity.runOnUiThread(() -> {
                    // Page 0 swaps the whole list, e.g. 20 old rows are replaced by the new ones;
                    // a later page adds its rows, whose indexes start at the current row count, so
                    // they sort after the existing rows.
                    if (pageCount == 0) {
                        mAdapter.replaceAll(quotationList);
                    } else {
                        mAdapter.addAll(quotationList);
                    }
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the queued task finish and the thread end afterwards; no further tasks
            // are accepted.
            executor.shutdown();
        }

        // Positions of the quotation fields within one record of the server response
        private enum QuotationColumn {
            QUOTATION_NUMBER(0),
            TITLE(1),
            DATE(2),
            INTERNAL_BRANCH(3),
            INTERNAL_PERSON_IN_CHARGE(4),
            CONTACT_CUSTOMER(5),
            CONTACT_ATTENTION(6),
            STATUS(7),
            ENTRY(8),
            TOTAL(9),
            /**
             * Positions 10 to 13 of a record are not read.
             */
            UUID(14);

            final int column;

            QuotationColumn(int column) {
                this.column = column;
            }
        }

        /**
         * Immutable row data; the index is the only field used for ordering.
         */
        private static class Quotation {
            private final int index;
            private final String quotationNumber;
            private final String status;
            private final String title;
            private final String date;
            private final String total;
            private final String branch;
            private final String personInCharge;
            private final String contact;
            private final String attention;
            private final String entry;
            private final String uuid;

            /**
             * Parameter order differs from field order (status comes after attention), so callers
             * must follow this signature, not the field list.
             */
            Quotation(int index, String quotationNumber, String title, String date,
                      String internalBranch, String internalPersonInCharge, String contactCustomer,
                      String contactAttention, String status, String entry, String total,
                      String uuid) {

                this.index = index;
                this.quotationNumber = quotationNumber;
                this.status = status;
                this.title = title;
                this.date = date;
                this.total = total;
                this.branch = internalBranch;
                this.personInCharge = internalPersonInCharge;
                this.contact = contactCustomer;
                this.attention = contactAttention;
                this.entry = entry;
                this.uuid = uuid;
            }

            public int getIndex() {
                return index;
            }

            String getQuotationNumber() {
                return quotationNumber;
            }

            String getStatus() {
                return status;
            }

            String getTitle() {
                return title;
            }

            String getDate() {
                return date;
            }

            String getTotal() {
                return total;
            }

            public String getBranch() {
                return branch;
            }

            public String getPersonInCharge() {
                return personInCharge;
            }

            String getContact() {
                return contact;
            }

            public String getAttention() {
                return attention;
            }

            String getEntry() {
                return entry;
            }

            String getUuid() {
                return uuid;
            }
        }

        /**
         * Holds rows in a SortedList whose callbacks forward changes to RecyclerView
         * notifications, and acts as the click listener of every row view.
         */
        private static class QuotationAdapter extends SortedListAdapter<QuotationAdapter.QuotationViewHolder, Quotation>
                implements View.OnClickListener {

            interface OnQuotationListClickListener {
                void onQuotationListClick(View view, Quotation quotation);
            }

            private OnQuotationListClickListener onQuotationListClickListener;

            public QuotationAdapter(Comparator<Quotation> comparator) {
                // SortedList places each row by the comparator passed in, so a row's position
                // comes from its index, not from the order it was added in.
                mSortedList = new SortedList<>(Quotation.class, new SortedList.Callback<Quotation>() {

                    @Override
                    public int compare(Quotation o1, Quotation o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(Quotation oldItem, Quotation newItem) {
                        // Quotation does not override equals, so this check and areItemsTheSame
                        // both compare by identity; a re-parsed row with the same text counts as a
                        // different item.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(Quotation item1, Quotation item2) {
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

            void setOnQuotationListClickListener(OnQuotationListClickListener onQuotationListClickListener) {
                this.onQuotationListClickListener = onQuotationListClickListener;
            }

            @Override
            public QuotationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                // attachToRoot is false because RecyclerView attaches item views itself; the
                // adapter registers itself as click listener on each inflated row.
                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_activity_quotation_list_entry, viewGroup, false);
                view.setOnClickListener(this);
                return new QuotationViewHolder(view);
            }

            @Override
            public void onBindViewHolder(QuotationViewHolder quotationViewHolder, int i) {
                // Position i is looked up in the sorted list, so the row shown matches the sort
                // order.
                quotationViewHolder.bindData(mSortedList.get(i));
            }

            /**
             * Maps the clicked view back to its row: item views are direct children of the
             * RecyclerView, so the parent cast holds, and NO_POSITION (e.g. a view being removed)
             * is ignored so no stale row is passed on.
             */
            @Override
            public void onClick(View v) {
                if (onQuotationListClickListener != null) {
                    RecyclerView recyclerView = (RecyclerView) v.getParent();
                    int position = recyclerView.getChildLayoutPosition(v);
                    if (position != RecyclerView.NO_POSITION) {
                        onQuotationListClickListener.onQuotationListClick(v, mSortedList.get(position));
                    }
                }
            }

            /**
             * Looks up every row view once when the holder is created, so binding only sets
             * values.
             */
            static class QuotationViewHolder extends RecyclerView.ViewHolder {
                private final TextView textQuotationNumber;
                private final TextView textDate;
                private final TextView textTitle;
                private final EntryFieldView entryStatus;
                private final EntryFieldView entryTotal;
                private final EntryFieldView entryBranch;
                private final EntryFieldView entryPersonInCharge;
                private final EntryFieldView entryContact;
                private final EntryFieldView entryAttention;
                private final EntryFieldView entryEntry;

                QuotationViewHolder(View itemView) {
                    super(itemView);
                    textQuotationNumber = itemView.findViewById(R.id.quotation_list_quotation);
                    textDate = itemView.findViewById(R.id.quotation_list_date);
                    textTitle = itemView.findViewById(R.id.quotation_list_title);
                    entryStatus = itemView.findViewById(R.id.quotation_list_status);
                    entryTotal = itemView.findViewById(R.id.quotation_list_total);
                    entryBranch = itemView.findViewById(R.id.quotation_list_branch);
                    entryPersonInCharge = itemView.findViewById(R.id.quotation_list_pic);
                    entryContact = itemView.findViewById(R.id.quotation_list_contact);
                    entryAttention = itemView.findViewById(R.id.quotation_list_attn);
                    entryEntry = itemView.findViewById(R.id.quotation_list_entry);
                }

                /**
                 * Header fields are plain TextViews; the rest go through EntryFieldView.setValue.
                 */
                private void bindData(Quotation quotation) {
                    textQuotationNumber.setText(quotation.getQuotationNumber());
                    textDate.setText(quotation.getDate());
                    textTitle.setText(quotation.getTitle());
                    entryStatus.setValue(quotation.getStatus());
                    entryTotal.setValue(quotation.getTotal());
                    entryBranch.setValue(quotation.getBranch());
                    entryPersonInCharge.setValue(quotation.getPersonInCharge());
                    entryContact.setValue(quotation.getContact());
                    entryAttention.setValue(quotation.getAttention());
                    entryEntry.setValue(quotation.getEntry());
                }

            }
        }

    }
}
