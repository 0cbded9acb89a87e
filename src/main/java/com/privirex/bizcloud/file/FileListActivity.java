/*
 * Lists handbook files returned by the FILE_FILE_LIST server action and opens a file's link when
 * its row is tapped. The activity installs FileListFragment in place of the default list fragment
 * and passes it the server action in its arguments. The fragment's executeTask parses the server
 * text on a daemon thread into HandbookEntry records. It then swaps them into HandbookEntryAdapter
 * on the UI thread. The adapter keeps entries in a SortedList ordered by each entry's position in
 * the server reply, and it forwards row taps to a listener that starts an ACTION_VIEW intent.
 */
package com.privirex.bizcloud.file;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

// This is the FileActivity to display a list of handbook entries

public class FileListActivity extends ListActivity {
    // Modifies ListActivity to add the click to view feature

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs; the same value is also put into the fragment arguments
        // below.
        mTableServerAction = ServerActionHelper.ServerAction.FILE_FILE_LIST;

        super.onCreate(savedInstanceState);

        // Setup a customized fragment, replacing the RecyclerFragment
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment under this tag, so a
        // new FileListFragment is only built when none is found.
        mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new FileListFragment();
        }

        // Determine the ServerAction to run
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
        mRecyclerFragment.setArguments(bundle);

        // The fragment is added only on first creation; on recreation the restored one is reused,
        // so no second copy is stacked in the container.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                .commit();
        }
    }

    // Customized ListActivity's Fragment, replacing RecyclerFragment to add the HandbookEntry function
    // This is only for this activity.
    public static class FileListFragment extends RecyclerFragment {
        // SortedList Helper
        private static final Comparator<HandbookEntry> INDEX_COMPARATOR =
            Comparators.comparing(HandbookEntry::getIndex);

        private HandbookEntryAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            mAdapter = new HandbookEntryAdapter(INDEX_COMPARATOR);
            // If no installed app can open the link, the exception is printed and the tap has no
            // other effect.
            mAdapter.setOnEntryClickListener((view, entry) -> {
                Intent intentPDF = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getLink()));
                try {
                    startActivity(intentPDF);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // The adapter and layout manager are set only when missing, so the scroll position is
            // kept across resumes.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String result) {

            // A new daemon-thread executor is made per call, so the thread does not keep the
            // process alive, and shutdown below lets it end after this one task.
            ExecutorService executor = Executors.newSingleThreadExecutor((r) -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });

            executor.execute(() -> {

                FragmentActivity activity = getActivity();
                // A null activity means the fragment is no longer attached, so the task stops
                // before touching any views.
                if (activity == null) {
                    return;
                }
                // Views are only changed from the UI thread, so every change is posted through
                // runOnUiThread.
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

                // Long running task
                List<HandbookEntry> handbookEntries = new ArrayList<>();

                String[] handbookStrings = FormatHelper.splitLevel2InputString(result);

                // Rows are numbered in reply order; this number is what INDEX_COMPARATOR sorts on.
                int index = 0;
                try {
                    for (String handbookString : handbookStrings) {
                        String[] handbookValues = FormatHelper.splitInputString(handbookString);

                        // If the date field does not parse, the entry keeps the current time and
                        // the row is still listed.
                        Date date = new Date();
                        try {
                            date = FormatHelper.SERVER_DATE_FORMAT.parse(handbookValues[6]);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        HandbookEntry handbookEntry;
                        // Field mapping: 2 name, 4 size, 3 description, 6 date, 7 link. Fields 0,
                        // 1 and 5 are not read. A non-integer size or a row of fewer than 8 fields
                        // ends the task before the UI update, with the progress bar hidden.
                        handbookEntry = new HandbookEntry(index,
                                handbookValues[2],
                                Integer.parseInt(handbookValues[4]),
                                handbookValues[3],
                                date,
                                handbookValues[7]);

                        handbookEntries.add(handbookEntry);
                        index++;
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // One bad row discards the whole parsed list, and the adapter keeps whatever
                    // it showed before.
                    activity.runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                    return;
                }

                // Update UI after task completion
                activity.runOnUiThread(() -> {
                    // The list is built fully on the worker thread and handed over in one step on
                    // the UI thread.
                    mAdapter.replaceAll(handbookEntries);

                    mProgressBar.setVisibility(View.GONE);
                });

            });
            executor.shutdown();

        }


        /**
         * The adapter is also the click listener for every row view it creates, and it resolves
         * the tapped entry from the row's position.
         */
        private static class HandbookEntryAdapter extends SortedListAdapter<HandbookEntryAdapter.HandbookEntryViewHolder, HandbookEntry>
            implements View.OnClickListener {

            interface OnEntryClickListener {
                void onEntryClicked(View view, HandbookEntry entry);
            }

            static class HandbookEntryViewHolder extends RecyclerView.ViewHolder {
                private final TextView textName;
                private final TextView textDate;
                private final TextView textDescription;
                private final EntryFieldView entrySize;
                private final EntryFieldView entryLink;

                HandbookEntryViewHolder(View itemView) {
                    super(itemView);

                    textName = itemView.findViewById(R.id.file_handbook_name);
                    textDate = itemView.findViewById(R.id.file_handbook_date);
                    textDescription = itemView.findViewById(R.id.file_handbook_description);
                    entrySize = itemView.findViewById(R.id.file_handbook_size);
                    entryLink = itemView.findViewById(R.id.file_handbook_link);
                }

                private void bindData(HandbookEntry handbookEntry) {
                    textName.setText(handbookEntry.getName());
                    // DATE_TIME_DISPLAY is applied to each bind on the UI thread.
                    textDate.setText(FormatHelper.DATE_TIME_DISPLAY.format(handbookEntry.getDate()));
                    textDescription.setText(handbookEntry.getDescription());

                    // The size field is treated as a byte count and shown in a short, locale-aware
                    // form.
                    entrySize.setValue(String.valueOf(Formatter.formatShortFileSize(entrySize.getContext(),
                            handbookEntry.getSize())));

                    // The URL itself is not shown; the row shows fixed text, and tapping the row
                    // opens the link.
                    entryLink.setValue("View File");
                }
            }

            private OnEntryClickListener onEntryClickListener;

            void setOnEntryClickListener(OnEntryClickListener listener) {
                onEntryClickListener = listener;
            }

            @Override
            public HandbookEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_file_handbook_entry, parent, false);
                // One listener serves all rows; the entry is looked up at click time, so recycled
                // views still map to the right entry.
                view.setOnClickListener(this);
                return new HandbookEntryViewHolder(view);
            }

            @Override
            public void onBindViewHolder(HandbookEntryViewHolder holder, int position) {
                holder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(View v) {
                if (onEntryClickListener != null) {
                    RecyclerView rv = (RecyclerView) v.getParent();
                    // NO_POSITION is returned for a view that is no longer laid out as a child,
                    // for example one being removed, and such taps are ignored.
                    int position = rv.getChildLayoutPosition(v);
                    if (position != RecyclerView.NO_POSITION) {
                        onEntryClickListener.onEntryClicked(v, mSortedList.get(position));
                    }
                }
            }

            public HandbookEntryAdapter(Comparator<HandbookEntry> comparator) {
                mSortedList = new SortedList<>(HandbookEntry.class, new SortedList.Callback<HandbookEntry>() {

                    @Override
                    public int compare(HandbookEntry o1, HandbookEntry o2) {
                        return comparator.compare(o1, o2);
                    }

                    @Override
                    public void onChanged(int position, int count) {
                        notifyItemRangeInserted(position, count);
                    }

                    @Override
                    public boolean areContentsTheSame(HandbookEntry oldItem, HandbookEntry newItem) {
                        // HandbookEntry does not override equals, so this is an identity check,
                        // the same test as areItemsTheSame.
                        return oldItem.equals(newItem);
                    }

                    @Override
                    public boolean areItemsTheSame(HandbookEntry item1, HandbookEntry item2) {
                        // Entries are new objects on each parse, so after a reload no old entry
                        // matches a new one.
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
        }

        /**
         * Holds one parsed row; index is its position in the server reply and is used only for
         * sorting.
         */
        private static class HandbookEntry {
            private final int index;
            private final String name;
            private final int size;
            private final String description;
            private final Date date;
            private final String link;

            HandbookEntry(int index, String name, int size, String description, Date date, String link) {
                this.index = index;
                this.name = name;
                this.size = size;
                this.description = description;
                this.date = date;
                this.link = link;
            }

            public int getIndex() {
                return index;
            }

            String getName() {
                return name;
            }

            int getSize() {
                return size;
            }

            String getDescription() {
                return description;
            }

            Date getDate() {
                return date;
            }

            String getLink() {
                return link;
            }
        }
    }

}
