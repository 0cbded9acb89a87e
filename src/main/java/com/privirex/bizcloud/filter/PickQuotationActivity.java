/*
 * Presents a list of quotations from the server and returns the one the user taps. The activity
 * sets the PICK_QUOTATION action, then reuses or creates a PickQuotationFragment and passes that
 * action to it in its arguments. The fragment parses the server text on a daemon worker thread
 * into PickQuotation objects numbered in arrival order. The adapter keeps them sorted by that
 * number, so the server order is shown unchanged. A tap puts the quotation's name and UUID into
 * the result intent and closes the activity.
 */
package com.privirex.bizcloud.filter;

import android.app.Activity;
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

public class PickQuotationActivity extends ListActivity {

    /**
     * Result extras: the tapped quotation's name goes under QUOTATION_NUMBER and its UUID under
     * QUOTATION_UUID.
     */
    public static final String QUOTATION_NUMBER = "com.privirex.bizcloud.filter.PickQuotationActivity.QUOTATION_NUMBER";
    public static final String QUOTATION_UUID = "com.privirex.bizcloud.filter.PickQuotationActivity.QUOTATION_UUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the field is already set while the superclass runs
        // its own setup.
        mTableServerAction = ServerActionHelper.ServerAction.PICK_QUOTATION;
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has restored the fragment under this tag, so it is
        // reused instead of creating a second one.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new PickQuotationFragment();
        }
        Bundle bundle = new Bundle();
        // The action travels as a Serializable fragment argument, which the system keeps with the
        // fragment when it recreates it.
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // Added only on a fresh start. On recreation the restored fragment is already in the
        // container, and adding it again would place a second copy there.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class PickQuotationFragment extends RecyclerFragment {

        /**
         * Sorting by parse index keeps server order: records parsed as 0, 1 and 2 appear in
         * exactly that order, whatever their names.
         */
        private static final Comparator<PickQuotation> INDEX_COMPARATOR = Comparators.comparing(PickQuotation::getIndex);

        private PickQuotationAdapter mAdapter;
        private List<PickQuotation> quotations;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAdapter = new PickQuotationAdapter(INDEX_COMPARATOR);
            // Picking is single-shot: the first tap sets the result and finishes, and a slide from
            // the top replaces the default exit transition.
            mAdapter.setOnQuotationClickListener(pickQuotation -> {
                Intent intent = new Intent();
                intent.putExtra(QUOTATION_NUMBER, pickQuotation.getName());
                intent.putExtra(QUOTATION_UUID, pickQuotation.getUuid());
                requireActivity().setResult(Activity.RESULT_OK, intent);
                requireActivity().finish();
                requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Attached only when missing, so returning to the fragment keeps the current adapter
            // and its scroll position.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data) {
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                final Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            executor.execute(() -> {
                // Read once on the worker thread and reused for both UI posts. If the fragment is
                // already detached, no parsing or UI work is done.
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                final List<PickQuotation> pickQuotationList = new ArrayList<>();
                final String[] pickQuotationArray = FormatHelper.splitLevel2InputString(data);
                // The counter gives each record its arrival position, which is the sort key used
                // by INDEX_COMPARATOR.
                int index = 0;
                for (String s : pickQuotationArray) {
                    // Only fields 0 and 14 are read, so each record must have at least fifteen
                    // fields.
                    final String[] valueArray = FormatHelper.splitInputString(s);
                    PickQuotation pickQuotation = new PickQuotation(
                            index,
                            valueArray[PickQuotationColumn.NAME.getColumn()],
                            valueArray[PickQuotationColumn.UUID.getColumn()]
                    );
                    pickQuotationList.add(pickQuotation);
                    index++;
                }

                activity.runOnUiThread(() -> {
                    // Replaced on the UI thread together with the adapter, so both hold the same
                    // data.
                    this.quotations = pickQuotationList;
                    mAdapter.replaceAll(pickQuotationList);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            executor.shutdown();
        }

        /**
         * SortedListAdapter supplies the mSortedList field. This subclass fills it with a callback
         * that forwards SortedList changes to RecyclerView notifications.
         */
        private static class PickQuotationAdapter extends SortedListAdapter<PickQuotationAdapter.PickQuotationViewHolder, PickQuotation>
                implements View.OnClickListener {

            private OnQuotationClickListener onQuotationClickListener;

            public PickQuotationAdapter(Comparator<PickQuotation> comparator) {
                mSortedList = new SortedList<>(PickQuotation.class, new SortedList.Callback<PickQuotation>() {
                    @Override
                    public int compare(PickQuotation o1, PickQuotation o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    // PickQuotation does not override equals, so both this check and the next
                    // compare identity.
                    @Override
                    public boolean areContentsTheSame(PickQuotation oldItem, PickQuotation newItem) {
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(PickQuotation item1, PickQuotation item2) {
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

            public void setOnQuotationClickListener(OnQuotationClickListener onQuotationClickListener) {
                this.onQuotationClickListener = onQuotationClickListener;
            }

            /**
             * Returns the live sorted list, not a copy. Changes made through it reach the
             * RecyclerView through the callback.
             */
            public SortedList<PickQuotation> getQuotationList() {
                return mSortedList;
            }

            @Override
            public void onClick(View v) {
                if (onQuotationClickListener != null) {
                    final RecyclerView recyclerView = (RecyclerView) v.getParent();
                    final int position = recyclerView.getChildLayoutPosition(v);
                    // Ignores clicks on rows no longer laid out. No rebind is needed, because the
                    // tap ends the activity.
                    if (position != RecyclerView.NO_POSITION) {
                        onQuotationClickListener.onQuotationClicked(mSortedList.get(position));
                    }
                }
            }

            @Override
            public PickQuotationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_pick_quotation_entry, parent, false);
                view.setOnClickListener(this);
                return new PickQuotationViewHolder(view);
            }

            @Override
            public void onBindViewHolder(PickQuotationViewHolder holder, int position) {
                holder.bindData(mSortedList.get(position));
            }

            interface OnQuotationClickListener {
                void onQuotationClicked(PickQuotation pickQuotation);
            }

            static class PickQuotationViewHolder extends RecyclerView.ViewHolder {

                private final TextView textName;

                public PickQuotationViewHolder(View itemView) {
                    super(itemView);
                    textName = itemView.findViewById(R.id.pick_quotation_name);
                }

                private void bindData(PickQuotation pickQuotation) {
                    textName.setText(pickQuotation.getName());
                }

            }
        }

        /**
         * Immutable record. index is its position in the server data, and name is what gets
         * returned under QUOTATION_NUMBER.
         */
        private static class PickQuotation {

            private final int index;
            private final String name;
            private final String uuid;

            public PickQuotation(int index, String name, String uuid) {
                this.index = index;
                this.name = name;
                this.uuid = uuid;
            }

            public int getIndex() {
                return index;
            }

            public String getName() {
                return name;
            }

            public String getUuid() {
                return uuid;
            }
        }

        /**
         * Field indices within a split quotation record: the name is at 0 and the UUID is at 14.
         */
        private enum PickQuotationColumn {

            NAME(0),
            UUID(14);

            private final int column;

            PickQuotationColumn(int column) {
                this.column = column;
            }

            public int getColumn() {
                return column;
            }
        }

    }

}
