/*
 * Shows the saved admin's notification rows whose waba column is "1" as a chat list, and lets the
 * user quote an entry by swiping it and record a reply. Rows flow from the local "notification"
 * table through updateNotificationHistory into NotificationHistoryAdapter's SortedList, kept in
 * date order. That method also reports delivered rows to the server as read and marks them read
 * locally, so every reload has that side effect. The list reloads on create, on each broadcast
 * with the registered action, after a swipe, after clearing, and after a reply. A reply row is
 * stored by updateTable only once onActionComplete gets a PUSH_INBOUND_NOTIFICATION result whose
 * first part is "200".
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

public class WhatsappNotificationActivity extends BaseActivity {
	/**
	 * Any broadcast with the action registered in onCreate reloads the whole list, which also
	 * marks any newly delivered rows as read.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.replaceAll(updateNotificationHistory());
		}
	};
	InputMethodManager inputMethodManager;

	/**
	 * Dates are compared as strings, so the list is chronological only when the stored date text
	 * sorts the same way as the dates it holds.
	 */
	private static final Comparator<NotificationHistory> DATE_COMPARATOR = Comparators.comparing(NotificationHistory::getDate);
	private NotificationHistoryAdapter mAdapter;
	private RecyclerView mRecyclerView;

	private TextView txt_quote;
	/**
	 * Raw HTML of the quoted entry, or empty when nothing is quoted; the close button and a stored
	 * reply both reset it.
	 */
	private String str_Quote;
	private View view_quote;
	private ImageView closeButton;
	private EditText txt_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification_history);

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Set up the input
		View rootLayout = findViewById(R.id.mainLayout);

		rootLayout.setOnFocusChangeListener((v, hasFocus) -> {
			// Handle focus change
			if (!hasFocus) {
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});

		mRecyclerView = findViewById(android.R.id.list);
		view_quote = findViewById(R.id.view_quote);
		view_quote.setVisibility(View.GONE);
		txt_quote = findViewById(R.id.txt_quote);
		closeButton = findViewById(R.id.closeButton);
		str_Quote = "";

		// The swipe listener reads mAdapter and txt_content only when a swipe happens, by which
		// time later lines of onCreate have assigned both.
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchReplyCallback() {
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				// The binding position indexes the SortedList directly because the adapter shows
				// that list in its own order.
				int position = viewHolder.getBindingAdapterPosition();
				// Quote the swiped notification as the start of a reply
				NotificationHistory mNotification = mAdapter.getSortedList().get(position);
				// With a body "Hi", the quote becomes "<blockquote>Hi</blockquote>\n", and a reply
				// "Ok" is later stored as "<blockquote>Hi</blockquote>\nOk".
				String replyText = "<blockquote>"+mNotification.getBody()+"</blockquote>\n";

				// FROM_HTML_MODE_LEGACY needs API 24 (N); older releases only have the
				// one-argument fromHtml.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					txt_quote.setText(Html.fromHtml(replyText, Html.FROM_HTML_MODE_LEGACY));
				} else {
					txt_quote.setText(Html.fromHtml(replyText));
				}
				str_Quote = replyText;
				txt_content.setSelection(txt_content.getText().length());
				view_quote.setVisibility(View.VISIBLE);
				// Reloading replaces every entry (see replaceAll), which also redraws the row that
				// was swiped.
				mAdapter.replaceAll(updateNotificationHistory());
				txt_content.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(txt_content, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		// Attach the ItemTouchHelper to the RecyclerView
		itemTouchHelper.attachToRecyclerView(mRecyclerView);

		txt_content = findViewById(R.id.text_content);
		txt_content.setVisibility(View.GONE);
		findViewById(R.id.btn_send).setVisibility(View.GONE);

		// Hides the keyboard when the reply field loses focus, using whichever view holds focus at
		// that moment.
		txt_content.setOnFocusChangeListener((v, hasFocus) -> {
			InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Handle focus change
			if (imm != null)
			{
				if (!hasFocus && getCurrentFocus() != null)
				{
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		closeButton.setOnClickListener(v -> {
			str_Quote = "";
			txt_quote.setText("");
			view_quote.setVisibility(View.GONE);
		});

		// The adapter is created here but attached to the RecyclerView only in onResume.
		mAdapter = new NotificationHistoryAdapter(DATE_COMPARATOR);
		mAdapter.replaceAll(updateNotificationHistory());

		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("com.privirex.bizcloud.helper.BizCloudFirebaseMessagingService.INTENT_FILTER_MESSAGE"));
	}

	/**
	 * Reads the matching rows in ascending date order, collects the fcmuuid of each row still
	 * marked "DELIVERED", sends those ids to the server as read, then sets their local status to
	 * "READ" before returning the list.
	 */
	private List<NotificationHistory> updateNotificationHistory() {
		// Obtain new database.
		DatabaseHelper databaseHelper = new DatabaseHelper(this);
		SQLiteDatabase database = databaseHelper.getWritableDatabase();

		// Compose the query.
		String table = "notification";
		String[] columns = {
				"title",
				"subtitle",
				"body",
				"date",
				"fcmuuid",
				"waba",
				"status",
		};

		String selection = String.format("%s = ? AND %s = ?", "uuid", "waba");
		// The admin uuid comes from the inherited preferences; "1" matches the waba value that
		// updateTable writes for replies.
		String[] selectionArgs = {mSharedPreferences.getString(getString(R.string.saved_admin_uuid), ""), "1"};

		String orderBy = String.format("%s ASC", "date");

		// Execute the query.
		Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, orderBy);

		/*
		 Map the results into the notification history.
		 - When reading notifications, we also ensure that
		   all pending notifications are marked as read.
		*/
		List<NotificationHistory> notificationHistories = new ArrayList<>();
		List<String> unreadFcmuuids = new ArrayList<>();

		while (cursor.moveToNext()) {
			// Columns 0 to 3 are title, subtitle, body and date, in the order of the columns
			// array.
			notificationHistories.add(new NotificationHistory(
					cursor.getString(0),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3)
			));

			// Add unread to unreadFcmuuids list for later update to database.
			String status = CursorHelper.getString(cursor, "status");
			String fcmuuid = CursorHelper.getString(cursor, "fcmuuid");
			// Only "DELIVERED" rows are collected, so rows already marked "READ" are not sent to
			// the server again on later reloads.
			if (status.contentEquals("DELIVERED")) unreadFcmuuids.add(fcmuuid);
		}

		// Close the cursor.
		cursor.close();

		// Tell the server that the unread notifications have been read.
		if (!unreadFcmuuids.isEmpty())
			mServerActionHelper.getAction(ServerActionHelper.ServerAction.EMPLOYEE_NOTIFICATION_PUSH, "READ", TextUtils.join(",", unreadFcmuuids));

		// Update the table to reflect that we've read them all.
		for (String fcmuuid : unreadFcmuuids) {
			String whereArgs[] = {fcmuuid};
			ContentValues contentValues = new ContentValues();
			contentValues.put("status", "READ");
			database.update(
					"notification",
					contentValues,
					String.format("%s = ?", "fcmuuid"),
					whereArgs
			);
		}

		databaseHelper.close();

		// Return the list.
		return notificationHistories;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.notification_history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_clear_history) clearHistory();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The confirmed delete uses the same uuid and waba selection as the query, so only the rows
	 * this screen shows are removed, and the list is then reloaded.
	 */
	private void clearHistory() {
		try (DatabaseHelper databaseHelper = new DatabaseHelper(this)) {
			new AlertDialog.Builder(this)
					.setTitle("Clear history?")
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, (dialog, which) -> {
						SQLiteDatabase database = databaseHelper.getWritableDatabase();

						String table = "notification";
						String selection = String.format("%s = ? AND %s = ?", "uuid", "waba");
						String[] selectionArgs = {mSharedPreferences.getString(getString(R.string.saved_admin_uuid), ""), "1"};

						database.delete(table, selection, selectionArgs);
						databaseHelper.close();
						mAdapter.replaceAll(updateNotificationHistory());
					})
					.show();
		}
	}
	/**
	 * Stores the typed reply, prefixed by any quote, as a "READ" row titled "Reply Notification"
	 * with the server-returned fcmuuid, then clears the input and quote. A blank or
	 * whitespace-only reply stores nothing, but the list still scrolls to the last entry.
	 */
	public void updateTable(String fcmuuid){
		String replyMsg = txt_content.getText().toString().trim();
		if(!TextUtils.isEmpty(replyMsg)){
			// The current time is stored in the server date format, so the reply sorts among the
			// received rows by the same string comparison.
			String currentDate = FormatHelper.SERVER_DATE_FORMAT.format(new Date());
			String adminuuid = mSharedPreferences.getString(getString(R.string.saved_admin_uuid), "");

			ContentValues contentValues = new ContentValues();
			contentValues.put("status", "READ");
			contentValues.put("uuid", adminuuid);
			contentValues.put("title", "Reply Notification");
			contentValues.put("subtitle", "");

			String finalText;
			if(!TextUtils.isEmpty(str_Quote)){
				finalText = str_Quote + replyMsg;
			}else{
				finalText = replyMsg;
			}

			contentValues.put("body", finalText);
			contentValues.put("date", currentDate);
			contentValues.put("waba", "1");
			contentValues.put("fcmuuid", fcmuuid);

			// Get or create our database.
			try (DatabaseHelper databaseHelper = new DatabaseHelper(this)) {
				// Insert row into table.
				SQLiteDatabase database = databaseHelper.getWritableDatabase();
				database.insert("notification", null, contentValues);
			}

			// Reloading here shows the new reply; its "READ" status keeps it out of the unread ids
			// sent to the server.
			mAdapter.replaceAll(updateNotificationHistory());

			txt_content.setText("");
			str_Quote="";
			txt_quote.setText("");
			view_quote.setVisibility(View.GONE);
		}

		if (mAdapter.getItemCount() > 0) {
			mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The adapter and layout manager are attached only when missing, and the view then
		// scrolls to the newest entry.
		if (mRecyclerView.getAdapter() != mAdapter) {
			mRecyclerView.setAdapter(mAdapter);
		}
		if (mRecyclerView.getLayoutManager() == null) {
			mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		}

		/*
		 * Scroll down to most recent notification.
		 */
		if (mAdapter.getItemCount() > 0) {
			mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the receiver stops reloading the list once
		// the activity is gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
		// Read acknowledgements sent by updateNotificationHistory come back here, and their result
		// is only printed.
		if(serverAction == ServerActionHelper.ServerAction.EMPLOYEE_NOTIFICATION_PUSH){
			System.out.println(result);
		}
		if(serverAction == ServerActionHelper.ServerAction.PUSH_INBOUND_NOTIFICATION){
			if(isSuccess) {
				// A reply is stored only when the split result has at least two parts and the
				// first is "200"; the second part becomes the row's fcmuuid. Any other outcome
				// shows the same retry toast.
				String[] results = FormatHelper.splitInputString(result);
				if (results.length > 1) {
					if (results[0].equals("200")) {
						updateTable(results[1]);
					} else {
						Toast.makeText(this, "Something wrong when sending your message, please try again.", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, "Something wrong when sending your message, please try again.", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(this, "Something wrong when sending your message, please try again.", Toast.LENGTH_LONG).show();
			}
		}
		super.onActionComplete(serverAction, result, isSuccess);
	}

	/**
	 * Holds one row's display text; equals is not overridden, so two instances are equal only when
	 * they are the same object.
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

	/**
	 * Displays NotificationHistory entries through a SortedList whose callbacks forward each
	 * insert, removal and move to the matching RecyclerView notification.
	 */
	static class NotificationHistoryAdapter extends RecyclerView.Adapter<NotificationHistoryAdapter.NotificationHistoryViewHolder> {
		private final SortedList<NotificationHistory> mSortedList;
		private final Comparator<NotificationHistory> mComparator;

		public NotificationHistoryAdapter(Comparator<NotificationHistory> comparator) {
			// The compare callback reads mComparator when the list sorts, so no item may be added
			// before the field is assigned below.
			this.mSortedList = new SortedList<>(NotificationHistory.class, new SortedList.Callback<NotificationHistory>() {
				@Override public int compare(NotificationHistory o1, NotificationHistory o2) { return mComparator.compare(o1, o2); }
				@Override public void onInserted(int position, int count) { notifyItemRangeInserted(position, count); }
				@Override public void onRemoved(int position, int count) { notifyItemRangeRemoved(position, count); }
				@Override public void onMoved(int fromPosition, int toPosition) { notifyItemMoved(fromPosition, toPosition); }
				@Override public void onChanged(int position, int count) { notifyItemRangeInserted(position, count); }
				@Override public boolean areContentsTheSame(NotificationHistory oldItem, NotificationHistory newItem) { return oldItem.equals(newItem); }
				// Items count as the same only when they are the same object.
				@Override public boolean areItemsTheSame(NotificationHistory item1, NotificationHistory item2) { return item1 == item2; }
			});

			this.mComparator = comparator;
		}

		@Override
		public NotificationHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			// Type 0 uses the received-message layout and type 1 the sender layout, matching
			// getItemViewType.
			if(viewType == 0){
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.activity_notification_history_chat_entry, parent, false);
			}else {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.activity_notification_history_chat_me_entry, parent, false);
			}
			return new NotificationHistoryViewHolder(view);
		}

		@Override
		public int getItemViewType(int position) {
			int VIEW_SECTION = 0;
			// Rows titled "Reply Notification", the title updateTable writes, get type 1; any
			// other title gets 0.
			if(mSortedList.get(position).getTitle().equals("Reply Notification")){
				VIEW_SECTION = 1;
			}
			return VIEW_SECTION;
		}

		@Override
		public void onBindViewHolder(NotificationHistoryViewHolder holder, int position) {
			// Shown numbers start at 1, so position 0 is titled "1  " followed by the title.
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
		 * Because contains relies on the default equals, entries from an earlier load never match
		 * fresh ones, so each call removes all old entries and adds the new list.
		 */
		public void replaceAll(List<NotificationHistory> notifications) {
			// Batching merges the removals and additions into grouped change notifications sent at
			// endBatchedUpdates.
			mSortedList.beginBatchedUpdates();

			// Remove outdated results.
			for (int i = mSortedList.size() - 1; i >= 0; i--) {
				final NotificationHistory notificationHistory = mSortedList.get(i);
				if (!notifications.contains(notificationHistory)) {
					mSortedList.remove(notificationHistory);
				}
			}

			// Add or update new or existing results.
			mSortedList.addAll(notifications);
			mSortedList.endBatchedUpdates();
		}

		static class NotificationHistoryViewHolder extends RecyclerView.ViewHolder {
			private final TextView textTitle;
			private final TextView textSubtitle;
			private final TextView textBody;
			private final TextView textDate;

			public NotificationHistoryViewHolder(View itemView) {
				super(itemView);
				this.textTitle = itemView.findViewById(R.id.notification_history_title);
				this.textSubtitle = itemView.findViewById(R.id.notification_history_subtitle);
				this.textBody = itemView.findViewById(R.id.notification_history_body);
				this.textDate = itemView.findViewById(R.id.notification_history_date);
			}

			/**
			 * The body is rendered as HTML so quoted replies show their blockquote; other fields
			 * are set as plain text.
			 */
			public void bindData(NotificationHistory notificationHistory, int index) {
				this.textTitle.setText(String.format("%s  %s", index, notificationHistory.getTitle()));
				this.textSubtitle.setText(notificationHistory.getSubtitle());
				String html = notificationHistory.getBody();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					this.textBody.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
				} else {
					this.textBody.setText(Html.fromHtml(html));
				}
				this.textDate.setText(notificationHistory.getDate());
			}
		}
	}
}
