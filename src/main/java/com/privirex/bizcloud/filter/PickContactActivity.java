/*
 * Shows a list of contacts fetched through the CONTACT_LIST server action and returns the tapped
 * contact to the caller. The activity sets its server action, reuses or creates the list fragment,
 * and passes the action to it in its arguments. The fragment's executeTask receives the raw
 * response and parses it into rows on a background thread. It then swaps those rows into a sorted
 * adapter on the UI thread. A tap on a row goes from the adapter's click handler to the fragment's
 * listener, which sets an OK result holding the contact's name and uuid and finishes the activity.
 */
package com.privirex.bizcloud.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class PickContactActivity extends ListActivity {
    /**
     * Intent extra key under which the picked contact's name is returned; CONTACT_UUID carries its
     * uuid the same way.
     */
    public static final String CONTACT_NAME = "com.privirex.bizcloud.filter.PickContactActivity.CONTACT_NAME";
    public static final String CONTACT_UUID = "com.privirex.bizcloud.filter.PickContactActivity.CONTACT_UUID";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the server action is already set while the base
        // class's onCreate runs.
        mTableServerAction = ServerActionHelper.ServerAction.CONTACT_LIST;
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the fragment
        // under this tag, so that instance is reused instead of a second one being created.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new PickContactFragment();
        }

        // The arguments are set on both the reused and the new fragment, and carry the server
        // action under the ARG_TABLE_SERVER_ACTION key.
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // The fragment is added only on a fresh start; on recreation the restored fragment is
        // already in the container, and adding it again would put a second copy there.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    public static class PickContactFragment extends RecyclerFragment {
        /**
         * One parsed row; index is its position in the server response and serves as the sort key,
         * so the list keeps the server's order.
         */
        private static class PickContact {
            private final int index;
            private final String name;
            private final String uuid;

            public PickContact(int index, String name, String uuid) {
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
         * Positions of the fields inside one split row. A row needs at least 6 fields because UUID
         * reads index 5; a shorter row makes the parse throw ArrayIndexOutOfBoundsException on the
         * worker thread.
         */
        private enum PickContactColumn {
            NAME (3),
            UUID (5),
            ;

            private final int column;

            PickContactColumn(int column) {
                this.column = column;
            }

            public int getColumn() {
                return column;
            }
        }

        /**
         * Sorting by index keeps arrival order: rows numbered 0, 1 and 2 stay in that order
         * whatever their names are.
         */
        private static final Comparator<PickContact> INDEX_COMPARATOR = Comparators.comparing(PickContact::getIndex);
        private PickContactAdapter mAdapter;
        @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
        private List<PickContact> contacts;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter is built in the fragment's onCreate, not with the view, so onResume can
            // reattach the same instance and its rows.
            mAdapter = new PickContactAdapter(INDEX_COMPARATOR);
            // Tapping a row returns the contact to the caller. The result intent holds name and
            // uuid, the activity finishes, and overridePendingTransition right after finish sets
            // the exit slide animation.
            mAdapter.setOnContactClickListener(pickContact -> {
                Intent intent = new Intent();
                intent.putExtra(CONTACT_NAME, pickContact.getName());
                intent.putExtra(CONTACT_UUID, pickContact.getUuid());

                requireActivity().setResult(Activity.RESULT_OK, intent);
                requireActivity().finish();
                requireActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // Adapter and layout manager are set only when missing, so the scroll position is kept
            // across resumes.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String data){
            // Create a new worker thread
            final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                final Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });

            executor.execute(() -> {
                // getActivity returns null once the fragment is detached, and the task then stops
                // before touching any view.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                final List<PickContact> pickContactList = new ArrayList<>();
                // splitLevel2InputString splits the response into rows and splitInputString splits
                // each row into fields. The indexes count up from 0, so three rows get 0, 1 and 2.
                final String[] pickContactArray = FormatHelper.splitLevel2InputString(data);
                int index = 0;
                for (String pickContactString : pickContactArray) {
                    final String[] valueArray = FormatHelper.splitInputString(pickContactString);
                    final PickContact pickContact = new PickContact(
                            index,
                            valueArray[PickContactColumn.NAME.getColumn()],
                            valueArray[PickContactColumn.UUID.getColumn()]
                    );
                    pickContactList.add(pickContact);
                    index++;
                }

                // Runs this on the UI thread
                activity = getActivity();
                // Checked again because the fragment may have detached while parsing ran.
                if (activity == null) {
                    return;
                }
                // The field and the adapter are changed only on the UI thread, where RecyclerView
                // expects its data to change; replaceAll swaps the previous rows for the new ones.
                activity.runOnUiThread(() -> {
                    contacts = pickContactList;
                    mAdapter.replaceAll(pickContactList);
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // shutdown lets the already submitted task finish and then ends the thread, so each
            // call leaves no idle thread behind.
            executor.shutdown();
        }

        /**
         * Adapter backed by a SortedList kept in index order; the adapter itself is the click
         * listener of every row view.
         */
        private static class PickContactAdapter extends SortedListAdapter<PickContactAdapter.PickContactViewHolder, PickContact>
                implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                if (onContactClickListener != null) {
                    // The clicked view is a row root set up in onCreateViewHolder, so its parent
                    // is the RecyclerView. NO_POSITION means the row is not laid out at that
                    // moment, and the tap is then ignored.
                    RecyclerView recyclerView = (RecyclerView) view.getParent();
                    int position = recyclerView.getChildLayoutPosition(view);
                    if (position != RecyclerView.NO_POSITION) {
                        onContactClickListener.onContactClicked(mSortedList.get(position));
                    }
                }
            }

            interface OnContactClickListener {
                void onContactClicked(PickContact pickContact);
            }

            static class PickContactViewHolder extends RecyclerView.ViewHolder {
                private final TextView textName;

                public PickContactViewHolder(View itemView) {
                    super(itemView);
                    textName = itemView.findViewById(R.id.pick_contact_name);
                }

                private void bindData(PickContact pickContact) {
                    textName.setText(pickContact.getName());
                }
            }

            private OnContactClickListener onContactClickListener;

            public PickContactAdapter(Comparator<PickContact> comparator) {
                super();

                // The callback turns SortedList changes into RecyclerView notifications, so
                // inserts, removals and moves show in the list.
                mSortedList = new SortedList<>(PickContact.class, new SortedList.Callback<PickContact>() {
                    @Override
                    public int compare(PickContact o1, PickContact o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(PickContact oldItem, PickContact newItem) {
                        // PickContact does not override equals, so this compares references;
                        // areItemsTheSame below also uses identity, so a freshly parsed row never
                        // matches an earlier object.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(PickContact item1, PickContact item2) {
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

            public void setOnContactClickListener(OnContactClickListener onContactClickListener) {
                this.onContactClickListener = onContactClickListener;
            }

            @NonNull
            @Override
            public PickContactViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
                // attachToRoot is false because RecyclerView attaches the row itself; the parent
                // is still passed so the layout params from the XML apply.
                View layoutView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.activity_pick_contact_entry, viewGroup, false);
                layoutView.setOnClickListener(this);
                return new PickContactViewHolder(layoutView);
            }

            @Override
            public void onBindViewHolder(@NonNull PickContactViewHolder pickContactViewHolder, int position) {
                pickContactViewHolder.bindData(mSortedList.get(position));
            }

            /**
             * Returns the adapter's own SortedList field, so changes through it alter the rows
             * shown.
             */
            public SortedList<PickContact> getContactList() {
                return mSortedList;
            }
        }
    }
}
