/*
 * Detail screen that fetches one record for the table server action and shows its fields as rows
 * in a RecyclerView. On resume it reuses mSaveData if it is already set; otherwise it asks the
 * server, passing the intent's input key when there is one. onActionComplete stores the reply and
 * hands it to executeListTask. executeListTask runs the subclass's generateList on a background
 * thread and then puts the entries into EntryAdapter on the UI thread. generateEntry helps
 * subclasses build typed rows, and each row's flags choose one of three layouts.
 */
package com.privirex.bizcloud.helper;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Base detail fragment with recycler view
 */
public abstract class RecyclerListDetailFragment extends DetailFragment {

    /**
     * Built once in onCreate and attached to the list on every resume, so the entries it holds
     * survive view re-creation.
     */
    protected EntryAdapter mAdapter;
    // Recycler layout
    private RecyclerView mRecyclerView;
    // Layout id for field entries
    protected int entryLayout = R.layout.fragment_detail_entry;
    // Progress bar
    private MaterialProgressBar mProgressBar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the adapter is built, because the adapter keeps the value mTableServerAction
        // holds at that point and does not read the field again.
        super.onCreate(savedInstanceState);
        // Initialize local variable
        mAdapter = new EntryAdapter(mTableServerAction);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_detail, container, false);
        // Initialize progressbar and recycler view
        mProgressBar = view.findViewById(R.id.recycler_detail_progress);

        mRecyclerView = view.findViewById(android.R.id.list);
        // A vertical linear layout manager, so the field rows stack one per line.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set adapter
        mRecyclerView.setAdapter(mAdapter);
        // Check if data exists
        if (TextUtils.isEmpty(mSaveData)) {

            // Stays empty when no activity is attached, so the request then goes out with no
            // parameters.
            String input = "";
            if (getActivity() != null) {
                // getStringExtra returns null when the extra is absent, which TextUtils.isEmpty
                // below treats like an empty string.
                input = getActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY");
            }

            System.out.println("Key Passing : "+input);
            // Query for input
            if (!TextUtils.isEmpty(input)) {
                // Sends the key as the only parameter, so the server returns that one record.
                mServerActionHelper.getAction(mTableServerAction, input);
            } else {
                mServerActionHelper.getAction(mTableServerAction);
            }
        } else {
            // Process data
            executeListTask(mSaveData);
        }
    }

    /**
     * Each call starts a new daemon thread, so it does not keep the process alive. generateList
     * runs off the UI thread, and every view change is posted back to the UI thread.
     * The task stops if the fragment has been detached by the time it runs.
     */
    private void executeListTask(String data) {
        // Create a single thread executor
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });
        // Execute background task
        executor.execute(() -> {
            // Run on UI thread
            Activity activity = getActivity();
            // The fragment may have been detached before the thread started; leaving here skips
            // the progress bar and the parse.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
            // Run background task
            List<Entry> entries = generateList(data);
            // Run on UI thread
            activity = getActivity();
            // Checked again because generateList can take long enough for the fragment to detach
            // while it runs.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                // setEntries does not notify by itself, so notifyDataSetChanged must follow it for
                // the rows to be redrawn.
                mAdapter.setEntries(entries);
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            });
        });
        // Accepts no new tasks, but the task already submitted still runs, and the thread then
        // ends.
        executor.shutdown();
    }

    protected abstract List<Entry> generateList(String data);

    /**
     * Builds one row from a key, a raw value and a type; for example, TITLE drops the value and
     * makes a heading, LIST_DAY formats the value as a day before list formatting, and SELECT
     * marks the row as selectable so it gets the select layout.
     */
    protected Entry generateEntry(String key, String value, Type type) {
        switch (type) {
            case TITLE:
                return new Entry(key, "", true);
            case STRING:
                return new Entry(key, value);
            case BOOLEAN:
                return new Entry(key, FormatHelper.formatBoolean(value));
            case LIST:
                return new Entry(key, FormatHelper.formatList(value));
            case LIST_DAY:
                return new Entry(key, FormatHelper.formatList(FormatHelper.formatDay(value)));
            case SELECT:
                return new Entry(key, value, false, true);
            default:
                return null;
        }
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String data, boolean success) {
        // Replies for other actions are ignored and are not passed to super.
        if (serverAction == mTableServerAction) {
            // Update saved data
            mSaveData = data;
            // Process fields
            if (TextUtils.isEmpty(data)) {
                // An empty reply is still stored, so the next onResume finds mSaveData empty and
                // asks the server again.
                return;
            }
            // executeListTask needs an attached activity to post its UI work.
            if (getActivity() != null) {
                executeListTask(data);
            }
        }
    }

    /**
     * Enum to denote entry type
     */
    public enum Type {
        /**
         * Each constant chooses one branch of generateEntry.
         */
        STRING,
        BOOLEAN,
        LIST,
        LIST_DAY,
        TITLE,
        SELECT
    }

    /**
     * Entry item contain parameter and its value
     */
    public static class Entry {

        private final String parameter;
        private final String value;
        /**
         * A title row shows only its parameter as a heading; getItemViewType checks this flag
         * before selectable.
         */
        private final boolean title;
        private final boolean selectable;

        /**
         * Callers outside this file can use only the three-argument public constructor, so they
         * cannot create selectable rows.
         */
        Entry(String parameter, String value, boolean title, boolean selectable) {
            this.parameter = parameter;
            this.value = value;
            this.title = title;
            this.selectable = selectable;
        }

        Entry(String parameter, String value) {
            this(parameter, value, false, false);
        }

        public Entry(String parameter, String value, boolean title) {
            this(parameter, value, title, false);
        }

        String getParameter() {
            return parameter;
        }

        public String getValue() {
            return value;
        }

        boolean isTitle() {
            return title;
        }

        boolean isSelectable() {
            return selectable;
        }
    }

    /**
     * Adapter to display the RecyclerView
     */
    public static class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

        /**
         * Row kinds returned by getItemViewType and switched on when creating and binding holders.
         */
        private static final int VIEW_TYPE_TITLE = 0;
        private static final int VIEW_TYPE_ENTRY = 1;
        private static final int VIEW_TYPE_SELECTABLE = 2;
        /**
         * Used only to detect receipt reports, whose HTML values are hidden when bound.
         */
        private final ServerActionHelper.ServerAction mTableServerAction;
        /**
         * Null until the first setEntries; getItemCount treats null as an empty list.
         */
        private List<Entry> entries;
        /**
         * Optional; clicks are ignored while it is null.
         */
        private OnEntryClickListener onEntryClickListener;

        EntryAdapter(ServerActionHelper.ServerAction mTableServerAction) {
            this.mTableServerAction = mTableServerAction;
        }

        void setEntries(List<Entry> entries) {
            this.entries = entries;
        }

        public void setOnEntryClickListener(OnEntryClickListener onEntryClickListener) {
            this.onEntryClickListener = onEntryClickListener;
        }

        @Override
        public int getItemViewType(int position) {
            Entry entry = entries.get(position);
            // Title wins over selectable: an entry with both flags set is shown as a heading.
            if (entry.isTitle()) {
                return VIEW_TYPE_TITLE;
            }
            if (entry.isSelectable()) {
                return VIEW_TYPE_SELECTABLE;
            }
            return VIEW_TYPE_ENTRY;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Check view type
            switch (viewType) {
                case VIEW_TYPE_TITLE:
                    View viewTitle = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_detail_title,
                            parent, false);
                    // Every row view uses this adapter as its click listener, and onClick works
                    // out the position when the click happens.
                    viewTitle.setOnClickListener(this);
                    return new TitleViewHolder(viewTitle);
                case VIEW_TYPE_SELECTABLE:
                    View viewSelect = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_detail_entry_select,
                            parent, false);
                    viewSelect.setOnClickListener(this);
                    // Selectable and plain rows share EntryViewHolder but use different layouts;
                    // any unknown type falls to the plain layout below.
                    return new EntryViewHolder(viewSelect);
                case VIEW_TYPE_ENTRY:
                default:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_detail_entry,
                            parent, false);
                    view.setOnClickListener(this);
                    return new EntryViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Works out the type again from the entry, so the holder cast matches the holder that
            // onCreateViewHolder made for that type.
            switch (getItemViewType(position)) {
                case VIEW_TYPE_TITLE:
                    TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                    titleViewHolder.bindData(entries.get(position));
                    break;
                case VIEW_TYPE_SELECTABLE:
                case VIEW_TYPE_ENTRY:
                    EntryViewHolder entryViewHolder = (EntryViewHolder) holder;
                    entryViewHolder.bindData(entries.get(position));
                    // Manage RTF reports
                    if (mTableServerAction == ServerActionHelper.ServerAction.RECEIPT_REPORT
                            && entries.get(position).getValue().contains("<html")) {
                        // A receipt report value holding an HTML document is hidden; the else
                        // branch makes the value visible again, because a recycled holder may have
                        // been hidden by an earlier row.
                        entryViewHolder.entryValue.setVisibility(View.GONE);
                    } else {
                        entryViewHolder.entryValue.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return (entries == null) ? 0 : entries.size();
        }

        @Override
        public void onClick(View v) {
            if (onEntryClickListener != null) {
                // The cast assumes the clicked view is a direct child of the RecyclerView, which
                // holds for the row views created above.
                RecyclerView recyclerView = (RecyclerView) v.getParent();
                int position = recyclerView.getChildLayoutPosition(v);
                // getChildLayoutPosition gives NO_POSITION for a view that has no layout position,
                // so such clicks are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    onEntryClickListener.onEntryClick(position);
                }
            }
        }

        public interface OnEntryClickListener {
            void onEntryClick(int position);
        }

        static class TitleViewHolder extends RecyclerView.ViewHolder {

            private final TextView textTitle;

            TitleViewHolder(View itemView) {
                super(itemView);
                // The root of the title layout must itself be a TextView, or this cast fails.
                textTitle = (TextView) itemView;
            }

            private void bindData(Entry entry) {
                textTitle.setText(entry.getParameter());
            }
        }

        static class EntryViewHolder extends RecyclerView.ViewHolder {

            private final EntryFieldView entryValue;

            EntryViewHolder(View itemView) {
                super(itemView);
                // Both entry layouts must contain an EntryFieldView with this id, since binding
                // uses it without a null check.
                entryValue = itemView.findViewById(R.id.detail_value);

            }

            private void bindData(Entry entry) {
                entryValue.setLabel(entry.getParameter());
                entryValue.setValue(entry.getValue());
            }
        }
    }
}
