/*
 * Shows a contact's service history as a clickable list and opens a record's full view on tap.
 * executeTask splits the data into records on a background daemon thread, keeps three fields of
 * each in a ContactDetailService numbered by its place in the data, and hands the list to the
 * adapter on the UI thread. The adapter sorts by that number, so row position equals record
 * position. The click listener relies on this: it splits the inherited mSaveData again and sends
 * the raw record at the clicked position to ServiceHistoryActivity. mSaveData must still hold the
 * same records as the displayed list when a row is tapped.
 */
package com.privirex.bizcloud.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.RecyclerDetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class ContactDetailServiceFragment extends RecyclerDetailFragment {

    private static final String TITLE = "Service History";
    /**
     * Sorting by index keeps rows in the order the records arrive, so adapter position 0 is the
     * first record, position 1 the second, and so on.
     */
    private static final Comparator<ContactDetailService> INDEX_COMPARATOR =
            Comparators.comparing(ContactDetailService::getIndex);
    private ContactDetailServiceAdapter mAdapter;

    /**
     * Field positions inside one record after splitInputString; STATUS at 19 means each record
     * needs at least 20 fields.
     */
    private enum ContactDetailServiceColumn {
        DESCRIPTION(2),
        DATE(7),
        STATUS(19);

        final int column;

        ContactDetailServiceColumn(int column) {
            this.column = column;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTableServerAction = ServerActionHelper.ServerAction.CONTACT_SERVICE_HISTORY;
        mAdapter = new ContactDetailServiceAdapter(INDEX_COMPARATOR);
        // The position given here indexes straight into a fresh split of mSaveData, which only
        // works while the adapter order matches the data order set up by INDEX_COMPARATOR and the
        // zero-based counter in executeTask.
        mAdapter.setOnContactDetailServiceClickListener(position -> {
            String[] serviceHistories = FormatHelper.splitLevel2InputString(mSaveData);
            Intent intent = new Intent(getActivity(), ServiceHistoryActivity.class);
            intent.putExtra("com.privirex.bizcloud.ServiceHistoryActivity.INPUT_KEY", serviceHistories[position]);
            startActivity(intent);
            requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            mSaveData = ""; // reset mSaveData after starting the transition
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaches the adapter and a layout manager only when missing, so each later resume leaves
        // the existing ones in place.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_contact_contact_detail_service;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected void executeTask(String data) {
        // Each call makes its own single-thread executor whose thread is a daemon, so a pending
        // parse does not keep the process alive.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable ->
        {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });

        executor.execute(() ->
        {
            // The fragment may already be detached when the task starts; then it stops without
            // touching the progress bar or the list.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // View changes must run on the UI thread, so they are posted from the worker.
            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

            List<ContactDetailService> contactDetailServiceList = new ArrayList<>();

            String[] contactDetailServiceArray = FormatHelper.splitLevel2InputString(data);
            // The counter starts at zero and becomes each record's index, which is both its sort
            // key and its later click position.
            int i = 0;
            for (String s : contactDetailServiceArray) {
                String[] valueArray = FormatHelper.splitInputString(s);
                // A record with fewer than 20 fields throws ArrayIndexOutOfBoundsException here,
                // on the worker thread, before the list is shown.
                ContactDetailService contactDetailService = new ContactDetailService(i,
                        valueArray[ContactDetailServiceColumn.DESCRIPTION.column],
                        valueArray[ContactDetailServiceColumn.DATE.column],
                        valueArray[ContactDetailServiceColumn.STATUS.column]);
                contactDetailServiceList.add(contactDetailService);
                i++;
            }

            // Read again because the fragment can detach while the records are being parsed.
            activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() ->
            {
                // The whole list is swapped in and the progress bar hidden in the same UI-thread
                // step.
                mAdapter.replaceAll(contactDetailServiceList);
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // shutdown lets the already queued task finish and then allows the executor's thread to
        // end.
        executor.shutdown();
    }

    /**
     * Backs the service rows with a SortedList and serves as the single click listener for every
     * row view.
     */
    private static class ContactDetailServiceAdapter
            extends SortedListAdapter<ContactDetailServiceAdapter.ContactDetailServiceViewHolder,
            ContactDetailService>
            implements View.OnClickListener {

        private OnContactDetailServiceClickListener onContactDetailServiceClickListener;

        interface OnContactDetailServiceClickListener {
            void onContactDetailServiceClick(int index);
        }

        void setOnContactDetailServiceClickListener(OnContactDetailServiceClickListener onContactDetailServiceClickListener) {
            this.onContactDetailServiceClickListener = onContactDetailServiceClickListener;
        }

        public ContactDetailServiceAdapter(Comparator<ContactDetailService> comparator) {
            // compare delegates to the given comparator. areItemsTheSame is reference identity,
            // and areContentsTheSame uses equals, which ContactDetailService does not override, so
            // a newly parsed record never matches an earlier object.
            mSortedList = new SortedList<>(ContactDetailService.class,
                    new SortedList.Callback<ContactDetailService>() {
                        @Override
                        public int compare(ContactDetailService o1, ContactDetailService o2) {
                            return comparator.compare(o1, o2);
                        }

                        @Override
                        public void onChanged(int position, int count) {
                            notifyItemRangeInserted(position, count);
                        }

                        @Override
                        public boolean areContentsTheSame(ContactDetailService oldItem,
                                                          ContactDetailService newItem) {
                            return oldItem.equals(newItem);
                        }

                        @Override
                        public boolean areItemsTheSame(ContactDetailService item1,
                                                       ContactDetailService item2) {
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
        public ContactDetailServiceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.fragment_contact_contact_detail_service_entry, viewGroup, false);
            // Every row shares the adapter as its click listener; onClick works out which row was
            // tapped.
            view.setOnClickListener(this);
            return new ContactDetailServiceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ContactDetailServiceViewHolder contactDetailServiceViewHolder, int i) {
            contactDetailServiceViewHolder.bindData(mSortedList.get(i), i);
        }

        @Override
        public void onClick(View v) {
            if (onContactDetailServiceClickListener != null) {
                // Assumes the row view is a direct child of the RecyclerView; NO_POSITION comes
                // back for a view that has no layout position, and such taps are ignored.
                RecyclerView recyclerView = (RecyclerView) v.getParent();
                int position = recyclerView.getChildLayoutPosition(v);
                if (position != RecyclerView.NO_POSITION) {
                    onContactDetailServiceClickListener.onContactDetailServiceClick(position);
                }
            }
        }

        static class ContactDetailServiceViewHolder extends RecyclerView.ViewHolder {
            private final TextView textDescription;
            private final EntryFieldView entryHistoryDate;
            private final EntryFieldView entryStatus;

            ContactDetailServiceViewHolder(View itemView) {
                super(itemView);
                textDescription = itemView.findViewById(R.id.contact_service_description);
                entryHistoryDate = itemView.findViewById(R.id.contact_service_date);
                entryStatus = itemView.findViewById(R.id.contact_service_status);
            }

            private void bindData(ContactDetailService contactDetailService, int position) {
                textDescription.setText(contactDetailService.getDescription());
                entryHistoryDate.setValue(contactDetailService.getDate());
                entryStatus.setValue(contactDetailService.getStatus());
            }
        }
    }

    /**
     * Immutable holder for the three displayed fields of one service record plus index, its place
     * in the data, used for sorting.
     */
    private static class ContactDetailService {
        private final int index;
        private final String description;
        private final String date;
        private final String status;

        ContactDetailService(int index, String description, String date, String status) {
            this.index = index;
            this.description = description;
            this.date = date;
            this.status = status;
        }

        public int getIndex() {
            return index;
        }

        String getDescription() {
            return description;
        }

        String getDate() {
            return date;
        }

        String getStatus() {
            return status;
        }
    }
}
