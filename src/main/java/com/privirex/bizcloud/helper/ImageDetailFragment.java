/*
 * Abstract detail screen that shows a record as label/value rows in a ListView. The first onResume
 * loads data through the inherited server helper, passing the key from the launching intent when
 * there is one; later resumes rebuild from the cached mSaveData instead. onActionComplete caches
 * each result of the table action and hands it to the subclass's generateList. Subclasses turn
 * that text into Entry rows with generateEntry and show them through EntryArrayAdapter, which
 * picks a title, plain or selectable layout for each row. For the receipt report, the adapter also
 * shows HTML values in a WebView dialog.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.privirex.bizcloud.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ImageDetailFragment extends DetailFragment {

    private final int entryLayout;
    /**
     * Set in onCreateView; onActionComplete uses it, so results must not arrive before the view
     * exists.
     */
    private ListView mListView;

    public ImageDetailFragment() {
        this.entryLayout = R.layout.fragment_detail_entry;
    }

    /**
     * The returned layout must contain a ListView with id android.R.id.list, otherwise
     * onCreateView throws NullPointerException.
     */
    protected abstract int getLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(getLayout(), container, false);
        mListView = view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // An empty cache means no result has arrived yet, so the data is fetched; the key-less
        // getAction is used when the intent carries no key.
        if (TextUtils.isEmpty(mSaveData)) {
            String mKeyPassing =  getActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY");
            System.out.println("Key Passing : "+mKeyPassing);

            if (!TextUtils.isEmpty(mKeyPassing)) {
                mServerActionHelper.getAction(mTableServerAction, mKeyPassing);
            } else {
                mServerActionHelper.getAction(mTableServerAction);
            }
        } else {
            generateList(mSaveData);
        }
    }

    protected abstract void generateList(String data);

    /**
     * TITLE ignores the value and keeps only the label; BOOLEAN shows "Yes" only for "1", "Y" or
     * "Yes" and "No" otherwise; LIST puts comma items on separate lines; LIST_DAY first turns
     * digits into day names, so "1,3" shows Monday and Wednesday on two lines; SELECT marks the
     * row for the select layout.
     */
    protected Entry generateEntry(String parameter, String value, Type type) {
        switch(type) {
            case TITLE:
                return new Entry(parameter, "", true);
            case STRING:
                return new Entry(parameter, value);
            case BOOLEAN:
                return new Entry(parameter, FormatHelper.formatBoolean(value));
            case LIST:
                return new Entry(parameter, FormatHelper.formatList(value));
            case LIST_DAY:
                return new Entry(parameter, FormatHelper.formatList(FormatHelper.formatDay(value)));
            case SELECT:
                return new Entry(parameter, value, false, true);
        }

        return null;
    }


    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // Results of other actions are ignored and isSuccess is not consulted; storing the result
        // in mSaveData lets the next onResume rebuild without fetching again.
        if (serverAction == mTableServerAction) {
            mSaveData = result;
            if (TextUtils.isEmpty(result)) {
                mListView.setAdapter(null);
                mListView.setVisibility(View.GONE);
            } else {
                mListView.setVisibility(View.VISIBLE);
                generateList(result);
            }
        }
    }

    public enum Type {
        STRING,
        BOOLEAN,
        LIST,
        LIST_DAY,
        TITLE,
        SELECT
    }

    /**
     * Immutable row; a title row shows only its parameter, and a selectable row uses the select
     * layout.
     */
    protected static class Entry {
        private final String parameter;
        private final String value;
        private final boolean title;
        private final boolean selectable;

        Entry(String parameter, String value, boolean title, boolean selectable) {
            this.parameter = parameter;
            this.value = value;
            this.title = title;
            this.selectable = selectable;
        }

        Entry(String parameter, String value, boolean title) {
            this(parameter, value, title, false);
        }

        Entry(String parameter, String value) {
            this(parameter, value, false, false);
        }

        String getParameter() {
            return parameter;
        }

        String getValue() {
            return value;
        }

        boolean isTitle() {
            return title;
        }

        boolean isSelectable() {
            return selectable;
        }
    }

    class EntryArrayAdapter extends ArrayAdapter<Entry> {
        private final List<Entry> values;
        private final LayoutInflater inflater;
        /**
         * Entries whose HTML dialog has already been shown; Entry defines no equals or hashCode,
         * so membership goes by object identity and two entries with the same text each get their
         * own dialog.
         */
        private final Set<Entry> shownHtmlEntries = new HashSet<>();

        public EntryArrayAdapter(Context context, List<Entry> values) {
            super(context, R.layout.fragment_detail_entry, values);
            this.values = values;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new view; convertView is not reused.
            final Entry entry = values.get(position);
            if (entry.isTitle()) {
                final TextView titleView = (TextView) inflater.inflate(R.layout.fragment_detail_title, parent, false);
                titleView.setText(entry.getParameter());
                return titleView;
            }

            final View entryView;
            if (entry.isSelectable()) {
                entryView = inflater.inflate(R.layout.fragment_detail_entry_select, parent, false);
            } else {
                entryView = inflater.inflate(R.layout.fragment_detail_entry, parent, false);
            }

            TextView textView = entryView.findViewById(R.id.detail_parameter);
            textView.setText(entry.getParameter());
            textView = entryView.findViewById(R.id.detail_value);
            textView.setText(entry.getValue());

            // For the receipt report, an HTML value hides both texts and opens a WebView dialog.
            // The dialog opens once per entry of this adapter.
            if (mTableServerAction == ServerActionHelper.ServerAction.RECEIPT_REPORT) {
                if(entry.getValue().contains("<html")) {
                    System.out.println("receipt data in html YES : "+entry.getValue());
                    textView.setVisibility(View.GONE);
                    textView = entryView.findViewById(R.id.detail_parameter);
                    textView.setVisibility(View.GONE);
                    // Set.add returns false for an entry already present, so scrolling a row back
                    // into view does not reopen its dialog.
                    if (shownHtmlEntries.add(entry)) {
                        WebView webview = new WebView(getContext());
                        webview.loadData(entry.getValue(),"text/html",null);
                        new AlertDialog.Builder(getContext())
                                .setView(webview)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }
            }

            return entryView;
        }
    }
}
