/*
 * Shows a handbook as a list of downloadable files. The activity sets the FILE_HANDBOOK server
 * action and hosts a HandbookFragment, which turns the server's text response into HandbookEntry
 * objects on a background thread. It then hands them to a sorted adapter on the UI thread. Rows
 * keep the server's order through a running index. Tapping a row asks the system to open the
 * entry's link.
 */
package com.privirex.bizcloud.file;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Formatter;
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.Comparators;

public class HandbookActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before the base onCreate runs, and passed to the fragment below as its table
        // action argument.
        mTableServerAction = ServerActionHelper.ServerAction.FILE_HANDBOOK;

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking up the fragment by its tag reuses an instance the FragmentManager already holds
        // instead of making a second one.
        mRecyclerFragment = (RecyclerFragment) fragmentManager.findFragmentByTag(
                "com.privirex.bizcloud.helper.RecyclerFragment.TAG");
        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (mRecyclerFragment == null) {
            mRecyclerFragment = new HandbookFragment();
        }
        // The arguments are set on both a new and a reused fragment, so either one carries the
        // same table action.
        Bundle args = new Bundle();
        args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
                mTableServerAction);
        mRecyclerFragment.setArguments(args);

        // Added only on a first start; after recreation the FragmentManager restores the fragment
        // into the container itself.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
                    .commit();
        }
    }

    /**
     * Parses the handbook response passed to executeTask and shows one row per entry, ordered by
     * the entry's position in that response.
     */
    public static class HandbookFragment extends RecyclerFragment {

        /**
         * Sorting on the parse index keeps the server's order: entries parsed as 0, 1, 2 are shown
         * top to bottom in that order.
         */
        private static final Comparator<HandbookEntry> INDEX_COMPARATOR =
                Comparators.comparing(HandbookEntry::getIndex);

        private HandbookEntryAdapter mAdapter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The adapter is built once per fragment instance; onResume attaches it to the
            // RecyclerView.
            mAdapter = new HandbookEntryAdapter(INDEX_COMPARATOR);
            mAdapter.setOnEntryClickListener((view, handbookEntry) -> {
                // If no installed app can handle the link, the exception is only logged and the
                // tap has no visible effect.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(handbookEntry.getLink()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set only when missing, so the list keeps its scroll position after each return to
            // the screen.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            if (mRecyclerView.getLayoutManager() == null) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        }

        @Override
        protected void executeTask(String output_string) {
            // Each call gets its own one-thread executor; its daemon thread does not keep the
            // process alive.
            ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
            // Parsing runs on the executor thread; the progress bar and adapter are only changed
            // through runOnUiThread.
            executor.execute(() -> {
                // Show ProgressBar
                FragmentActivity activity = getActivity();
                // A detached fragment has no activity, so the task stops before showing anything.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
                // Split input string to 2D array
                List<HandbookEntry> handbookEntries = new ArrayList<>();
                // The response is split into entries, and each entry into fields. Field 2 is the
                // name, 3 the description, 4 the size, 6 the date and 7 the link.
                String[] level1 = FormatHelper.splitLevel2InputString(output_string);
                int index = 0;
                for (String entry : level1) {
                    String[] level2 = FormatHelper.splitInputString(entry);
                    // Defaults to the current time, which is kept whenever field 6 does not parse
                    // with SERVER_DATE_FORMAT.
                    Date date = new Date();
                    try {
                        date = FormatHelper.SERVER_DATE_FORMAT.parse(level2[6]);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Field 4 must be decimal integer text for Integer.parseInt to accept it.
                    HandbookEntry handbookEntry = new HandbookEntry(
                            index,
                            level2[2],
                            Integer.parseInt(level2[4]),
                            level2[3],
                            date,
                            level2[7]);
                    handbookEntries.add(handbookEntry);
                    index++;
                }
                // The adapter and progress bar are touched only on the UI thread. Nothing is
                // shown if the fragment has been detached by the time parsing ends.
                activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // The whole list is swapped at once, so rows from an earlier response do not
                    // stay beside the new ones.
                    mAdapter.replaceAll(handbookEntries);
                    // Hide ProgressBar
                    mProgressBar.setVisibility(View.GONE);
                });
            });
            // Shutting down right after submitting lets the queued task finish; the executor
            // accepts no further work.
            executor.shutdown();
        }

        /**
         * Keeps the entries in a SortedList ordered by the given comparator and reports its
         * changes to the RecyclerView. It also acts as the click listener of every row.
         */
        private static class HandbookEntryAdapter extends
                SortedListAdapter<HandbookEntryAdapter.HandbookEntryViewHolder, HandbookEntry>
                implements View.OnClickListener {

            private OnEntryClickListener onEntryClickListener;

            public HandbookEntryAdapter(Comparator<HandbookEntry> comparator) {
                // The callback maps each SortedList change onto the matching RecyclerView
                // notification, so the visible rows follow the list.
                mSortedList = new SortedList<>(HandbookEntry.class,
                        new SortedList.Callback<HandbookEntry>() {

                            @Override
                            public int compare(HandbookEntry o1, HandbookEntry o2) {
                                return comparator.compare(o1, o2);
                            }

                            @Override
                            public void onChanged(int position, int count) {
                                HandbookEntryAdapter.this.notifyItemRangeInserted(position, count);
                            }

                            @Override
                            public boolean areContentsTheSame(HandbookEntry oldItem,
                                                              HandbookEntry newItem) {
                                // HandbookEntry does not override equals, so this is an identity
                                // check as well.
                                return oldItem.equals(newItem);
                            }

                            @Override
                            public boolean areItemsTheSame(HandbookEntry item1,
                                                           HandbookEntry item2) {
                                // With identity comparison, entries from a fresh parse never match
                                // earlier objects, so replaceAll treats them as new items.
                                return (item1 == item2);
                            }

                            @Override
                            public void onInserted(int position, int count) {
                                HandbookEntryAdapter.this.notifyItemRangeInserted(position, count);
                            }

                            @Override
                            public void onRemoved(int position, int count) {
                                HandbookEntryAdapter.this.notifyItemRangeRemoved(position, count);
                            }

                            @Override
                            public void onMoved(int fromPosition, int toPosition) {
                                HandbookEntryAdapter.this.notifyItemMoved(fromPosition, toPosition);
                            }
                        });
            }

            void setOnEntryClickListener(OnEntryClickListener onEntryClickListener) {
                this.onEntryClickListener = onEntryClickListener;
            }

            @NonNull
            @Override
            public HandbookEntryViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.activity_file_handbook_entry, viewGroup, false);
                // One listener serves all rows; onClick works out which entry was tapped from the
                // view's position.
                view.setOnClickListener(this);
                return new HandbookEntryViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull HandbookEntryViewHolder viewHolder,
                                         int position) {
                viewHolder.bindData(mSortedList.get(position));
            }

            @Override
            public void onClick(View view) {
                if (onEntryClickListener != null) {
                    // Assumes the row view is a direct child of the RecyclerView.
                    RecyclerView recyclerView = (RecyclerView) view.getParent();
                    int position = recyclerView.getChildLayoutPosition(view);
                    // NO_POSITION is skipped, since a row without a layout position has no entry
                    // to pass on.
                    if (position != RecyclerView.NO_POSITION) {
                        onEntryClickListener.onEntryClicked(view, mSortedList.get(position));
                    }
                }
            }

            interface OnEntryClickListener {
                void onEntryClicked(View view, HandbookEntry entry);
            }

            /**
             * Holds the row's views, found once per view holder, so binding only sets values.
             */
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

                private void bindData(HandbookEntry entry) {
                    textName.setText(entry.getName());
                    textDate.setText(FormatHelper.DATE_TIME_DISPLAY.format(entry.getDate()));
                    textDescription.setText(entry.getDescription());
                    // The byte count is shown as a short size with a unit, formatted for the row's
                    // context.
                    entrySize.setValue(String.valueOf(
                            Formatter.formatShortFileSize(entrySize.getContext(), entry.getSize())));
                    // Converting the parsed anchor back to a String drops the href. For any link
                    // the field shows just the text "Download", and the row click opens the link.
                    entryLink.setValue(String.valueOf(Html.fromHtml(String.format("<a href=\"%s\">Download</a>",
                            entry.getLink()))));
                }
            }
        }

        /**
         * Immutable data for one row; the index is used only for ordering.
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
