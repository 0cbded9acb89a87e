/*
 * Shows the saved admin's notification history as a chat list and lets the user send a reply,
 * optionally quoting a message picked by swiping its row. updateNotificationHistory reads the
 * admin's rows with waba "0" from the local SQLite table and reports any DELIVERED rows to the
 * server as READ. Every refresh (create, broadcast, swipe, clear, stored reply) passes that list
 * to the adapter's replaceAll. A reply is sent through mServerActionHelper, and onActionComplete
 * hands a "200" result's id to updateTable, which stores the reply locally. str_Quote holds the
 * pending quote and is shared by the swipe handler, send, close button and updateTable.
 */
package com.privirex.bizcloud;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.CursorHelper;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ItemTouchReplyCallback;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import java9.util.Comparators;

public class NotificationHistoryActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private NotificationHistoryAdapter mAdapter;
    private EditText txt_content;
    private String str_Quote;
    private TextView txt_quote;
    private View view_quote;
    private ImageView closeButton;
    InputMethodManager inputMethodManager;
    /**
     * Compares the stored date strings with String ordering, so rows are ordered by the text as
     * stored, matching the query's "date ASC".
     */
    private static final Comparator<NotificationHistory> DATE_COMPARATOR =
            Comparators.comparing(NotificationHistory::getDate);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_history);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final View rootLayout = findViewById(R.id.mainLayout);
        // Hides the soft keyboard whenever the root layout loses focus.
        rootLayout.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
        mRecyclerView = findViewById(android.R.id.list);
        view_quote = findViewById(R.id.view_quote);
        view_quote.setVisibility(View.GONE);
        txt_quote = findViewById(R.id.txt_quote);
        closeButton = findViewById(R.id.closeButton);
        // An empty str_Quote means no quote is attached; send and updateTable both test it with
        // TextUtils.isEmpty before prefixing it.
        str_Quote = "";
        // A swipe does not delete anything: it turns the swiped row into the pending quote, and
        // the replaceAll refresh redraws the list so the swiped row returns to its place.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchReplyCallback() {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getBindingAdapterPosition();
                NotificationHistory mNotification = mAdapter.getSortedList().get(position);
                // The raw HTML, for example "<blockquote>Hi</blockquote>\n", is kept in str_Quote
                // and later prefixed to the reply text, so the stored reply body renders the quote
                // as a block.
                final String replyText = "<blockquote>" + mNotification.body + "</blockquote>\n";
                // The two-argument fromHtml exists only from API 24 (N); older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    txt_quote.setText(Html.fromHtml(replyText, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    txt_quote.setText(Html.fromHtml(replyText));
                }
                str_Quote = replyText;
                // txt_content is assigned later in onCreate, but a swipe can only happen after
                // onCreate returns, so the field is set by then. The cursor is moved to the end of
                // any text already typed.
                txt_content.setSelection(txt_content.getText().length());
                view_quote.setVisibility(View.VISIBLE);
                // This refresh also reports and marks any newly DELIVERED rows as READ.
                mAdapter.replaceAll(updateNotificationHistory());
                txt_content.requestFocus();
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(txt_content, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        txt_content = findViewById(R.id.text_content);
        // Nothing is stored locally here. The row is written by updateTable once the server
        // answers, and it re-reads txt_content and str_Quote at that moment. Text that is empty
        // after trimming sends nothing, but the keyboard is still hidden.
        findViewById(R.id.btn_send).setOnClickListener(v -> {
            String replyMsg = txt_content.getText().toString().trim();
            if (!TextUtils.isEmpty(replyMsg)) {
                String finalText;
                if (!TextUtils.isEmpty(str_Quote)){
                    // With quote "<blockquote>Hi</blockquote>\n" and reply "OK", the server
                    // receives "<blockquote>Hi</blockquote>\nOK".
                    finalText = str_Quote + replyMsg;
                } else {
                    finalText = replyMsg;
                }
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.PUSH_INBOUND_NOTIFICATION, finalText);
            }
            if (getCurrentFocus() != null){
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        txt_content.setOnFocusChangeListener((v, hasFocus) -> {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && !hasFocus){
                if (getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // Drops the pending quote without touching the typed reply.
        closeButton.setOnClickListener(v -> {
            str_Quote = "";
            txt_quote.setText("");
            view_quote.setVisibility(View.GONE);
        });
        // The adapter is filled here but attached to the RecyclerView only in onResume.
        mAdapter = new NotificationHistoryAdapter(DATE_COMPARATOR);
        mAdapter.replaceAll(updateNotificationHistory());

        // Registered for the activity's lifetime and unregistered in onDestroy. Any local
        // broadcast with this action reloads the list.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mMessageReceiver,
                        new IntentFilter("com.privirex.bizcloud.helper.BizCloudFirebaseMessagingService.INTENT_FILTER_MESSAGE"));
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.replaceAll(updateNotificationHistory());
        }
    };

    /**
     * Every call has a side effect: rows with status DELIVERED are reported to the server as READ
     * in one call and then marked READ locally. Any refresh therefore counts as reading the list.
     * The database it opens is closed before returning.
     */
    private List<NotificationHistory> updateNotificationHistory() {
        // The helper is closed at the end of this method, so the database handle is not kept
        // between calls.
        final DatabaseHelper databaseHelper = new DatabaseHelper(this);
        final SQLiteDatabase database = databaseHelper.getWritableDatabase();
        final List<NotificationHistory> notificationHistories = new ArrayList<>();
        final List<String> unreadFcmuuids = new ArrayList<>();

        final String table = "notification";
        final String[] columns = {"title",
                "subtitle",
                "body",
                "date",
                "fcmuuid",
                "status"};
        // Matches rows for the saved admin uuid with waba "0". If no uuid is saved, an empty
        // string is used as the argument.
        final String selection = String.format("%s = ? AND %s = ?",
                "uuid",
                "waba");

        final String[] selectionArgs = {
                mSharedPreferences.getString(getString(R.string.saved_admin_uuid), ""),
                "0"
        };
        final String orderBy = String.format("%s ASC", "date");

        final Cursor cursor = database.query(table, columns, selection, selectionArgs,
                null, null, orderBy);

        // The first four values are read by index, so they depend on title, subtitle, body and
        // date keeping their positions in columns. Status and fcmuuid are read by name.
        while (cursor.moveToNext()) {
            notificationHistories.add(new NotificationHistory(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3))
            );

            final String status = CursorHelper.getString(cursor, "status");
            final String fcmuuid = CursorHelper.getString(cursor, "fcmuuid");
            if (status.contentEquals("DELIVERED")) {
                unreadFcmuuids.add(fcmuuid);
            }
        }

        cursor.close();

        // One server call covers all unread rows, with the ids comma-joined, e.g. ["a1","b2"]
        // becomes "a1,b2". Nothing is sent when there are none.
        if (!unreadFcmuuids.isEmpty()) {
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.EMPLOYEE_NOTIFICATION_PUSH, "READ", TextUtils.join(",", unreadFcmuuids));
        }

        for (String fcmuuid : unreadFcmuuids) {
            // THIS ASSUMES THE SERVER SIDE UPDATE SUCCEEDED!!!
            final String[] whereArgs = {fcmuuid};
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", "READ");
            // The update matches on fcmuuid alone, without the uuid and waba filter used by the
            // query.
            final String whereClause = String.format("%s = ?", "fcmuuid");
            database.update(table, contentValues, whereClause, whereArgs);
        }

        databaseHelper.close();
        return notificationHistories;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notification_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu click still falls through to super after the dialog is shown.
        if (item.getItemId() == R.id.action_clear_history) {
            clearHistory();
        }

        return super.onOptionsItemSelected(item);
    }

    private void clearHistory() {
        // The try block ends as soon as show() returns, so the helper is closed before the user
        // answers. The positive handler opens its database again through the same helper and
        // closes it itself.
        try (final DatabaseHelper databaseHelper = new DatabaseHelper(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Clear history?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                        final SQLiteDatabase database = databaseHelper.getWritableDatabase();
                        final String table = "notification";
                        final String whereClause = String.format("%s = ? AND %s = ?",
                                "uuid",
                                "waba");

                        final String[] whereArgs = {
                                mSharedPreferences.getString(getString(R.string.saved_admin_uuid), ""),
                                "0"
                        };
                        // Deletes only this admin's rows with waba "0", the same set the list
                        // shows. The refresh that follows therefore yields an empty list.
                        database.delete(table, whereClause, whereArgs);
                        databaseHelper.close();
                        mAdapter.replaceAll(updateNotificationHistory());
                    })
                    .show();
        }
    }

    /**
     * Called from onActionComplete with the id returned by the server for a sent reply. It uses
     * the input field's current text, so if the field was emptied meanwhile, no row is stored, but
     * the list still scrolls.
     */
    public void updateTable(String fcmuuid){
        String replyMsg = txt_content.getText().toString().trim();
        String adminuuid;
        if (!TextUtils.isEmpty(replyMsg)){
            // Uses the server date format so the new row sorts among received rows by its date
            // text.
            String currentDate = FormatHelper.SERVER_DATE_FORMAT.format(new Date());
            adminuuid = mSharedPreferences.getString(getString(R.string.saved_admin_uuid), "");
            ContentValues contentValues = new ContentValues();
            // Stored as READ so the next refresh never reports it. The title "Reply Notification"
            // makes the adapter pick the outgoing layout.
            contentValues.put("status", "READ");
            contentValues.put("uuid", adminuuid);
            contentValues.put("title", "Reply Notification");
            contentValues.put("subtitle", "");
            String finalText;
            if (!TextUtils.isEmpty(str_Quote)){
                finalText = str_Quote + replyMsg;
            } else {
                finalText = replyMsg;
            }
            contentValues.put("body", finalText);
            contentValues.put("date", currentDate);
            contentValues.put("waba", "0");
            contentValues.put("fcmuuid", fcmuuid);
            try (final DatabaseHelper databaseHelper = new DatabaseHelper(this)) {
                final SQLiteDatabase database = databaseHelper.getWritableDatabase();
                database.insert("notification", null, contentValues);
            }
            mAdapter.replaceAll(updateNotificationHistory());
            txt_content.setText("");
            str_Quote = "";
            txt_quote.setText("");
            view_quote.setVisibility(View.GONE);
        }
        // Rows are oldest first, so the last position is the newest, normally the reply just
        // stored.
        if (mAdapter.getItemCount() > 0)
            mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter and layout manager are attached only when missing. Rows are sorted oldest
        // first, so the last position is the newest message.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        if (mAdapter.getItemCount() > 0)
            mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        if (serverAction == ServerActionHelper.ServerAction.EMPLOYEE_NOTIFICATION_PUSH){
            System.out.println(result);
        }
        if (serverAction == ServerActionHelper.ServerAction.PUSH_INBOUND_NOTIFICATION){
            if (isSuccess){
                String[] results = FormatHelper.splitInputString(result);
                if (results.length > 1) {
                    if (results[0].equals("200")){
                        updateTable(results[1]);
                    } else {
                        Toast.makeText(this, "Something wrong when sending your message, please try again.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Something wrong when sending your message, please try again.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "Something wrong when sending your message, please try again.", Toast.LENGTH_LONG).show();
            }
        }
        super.onActionComplete(serverAction, result, isSuccess);
    }



    /**
     * Holds one displayed row. It does not override equals, so two instances built from the same
     * database row are different objects to the adapter.
     */
    static class NotificationHistory {
        private final String title;
        private final String subtitle;
        private final String body;
        private final String date;

        public NotificationHistory(String title, String subtitle, String body, String date) {
            this.title = title;
            this.subtitle = subtitle;
            this.body = body;
            this.date = date;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getBody() {
            return body;
        }

        public String getDate() {
            return date;
        }
    }

    static class NotificationHistoryAdapter
            extends RecyclerView.Adapter<NotificationHistoryAdapter.NotificationHistoryViewHolder> {

        private final SortedList<NotificationHistory> mSortedList;
        /**
         * Assigned after the SortedList is built, but compare is only called when items are added,
         * which happens after the constructor returns.
         */
        private final Comparator<NotificationHistory> mComparator;

        public NotificationHistoryAdapter(Comparator<NotificationHistory> comparator) {
            mSortedList = new SortedList<>(NotificationHistory.class, new SortedList.Callback<NotificationHistory>() {
                @Override
                public int compare(NotificationHistory o1, NotificationHistory o2) {
                    return mComparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(NotificationHistory oldItem, NotificationHistory newItem) {
                    // With Object.equals this is true only for the same instance.
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(NotificationHistory item1, NotificationHistory item2) {
                    // Items are matched by identity, so a freshly loaded copy of a row counts as a
                    // different item.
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

            mComparator = comparator;
        }

        @Override
        public int getItemViewType(int position) {
            final int VIEW_SECTION = 0;
            if (mSortedList.get(position).title.equals("Reply Notification")){
                return 1;
            } else {
                return VIEW_SECTION;
            }
        }

        @Override
        public NotificationHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Here we inflate the corresponding layout of the viewType we have
            View view;
            // Type 0 uses the incoming entry layout; any other type uses the "me" layout.
            if (viewType == 0){
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.activity_notification_history_chat_entry, parent, false);
            } else {
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.activity_notification_history_chat_me_entry, parent, false);
            }

            return new NotificationHistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NotificationHistoryViewHolder holder, int position) {
            // The displayed index is 1-based: position 2 shows "3  " before the title.
            holder.bindData(mSortedList.get(position), position + 1);
        }

        @Override
        public int getItemCount() {
            return mSortedList.size();
        }

        public SortedList<NotificationHistory> getSortedList() {
            return mSortedList;
        }

        /**
         * Removes items absent from the new list, then adds the new ones, inside one batch so the
         * RecyclerView gets merged notifications. The loop runs backwards so a removal never
         * shifts an index not yet visited. Since contains uses Object.equals and each refresh
         * builds new objects, every old item is removed and every new one inserted on each call.
         */
        public void replaceAll(List<NotificationHistory> notificationHistories) {
            mSortedList.beginBatchedUpdates();
            for (int i = mSortedList.size() - 1; i >= 0; i--) {
                final NotificationHistory notificationHistory = mSortedList.get(i);
                if (!notificationHistories.contains(notificationHistory)) {
                    mSortedList.remove(notificationHistory);
                }
            }
            mSortedList.addAll(notificationHistories);
            mSortedList.endBatchedUpdates();
        }

        static class NotificationHistoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView textTitle;
            private final TextView textSubtitle;
            private final TextView textBody;
            private final TextView textDate;

            public NotificationHistoryViewHolder(View itemView) {
                super(itemView);

                // Get reference to each View in the item layout
                textTitle = itemView.findViewById(R.id.notification_history_title);
                textSubtitle = itemView.findViewById(R.id.notification_history_subtitle);
                textBody = itemView.findViewById(R.id.notification_history_body);
                textDate = itemView.findViewById(R.id.notification_history_date);
            }

            public void bindData(final NotificationHistory notificationHistory, final int index) {
                // Map your data to the View
                textTitle.setText(String.format("%s  %s", index, notificationHistory.getTitle()));
                textSubtitle.setText(notificationHistory.getSubtitle());
                // The body may carry the blockquote HTML of a quoted reply, so it is rendered as
                // HTML rather than shown as plain text.
                String html = notificationHistory.getBody();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textBody.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    textBody.setText(Html.fromHtml(html));
                }
                textDate.setText(notificationHistory.getDate());
            }
        }

    }
}
