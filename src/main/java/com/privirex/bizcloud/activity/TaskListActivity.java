/*
 * Shows a paged list of tasks and opens a task's detail screen when a row is tapped. The activity
 * hosts one list fragment, reusing the fragment the fragment manager already holds under a fixed
 * tag. The fragment's executeTask parses one page of delimited text on a background thread into
 * Task rows and gives each a running index. On the UI thread it then either replaces the list
 * (first page) or appends to it. The adapter keeps rows in a SortedList ordered by that index, and
 * TaskColumn maps each field to its position in a parsed record.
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

public class TaskListActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is already in place while the base class's
		// onCreate runs; the same value is also handed to the fragment below.
		mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_TASK_LIST;

		super.onCreate(savedInstanceState);

		/* Configure the recycler and add it to the activity if it has not yet been added */
		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the fragment manager restores the fragment added earlier,
		// so looking it up by tag reuses it instead of creating a second one.
		mRecyclerFragment = (RecyclerFragment) fm.findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");

		if (mRecyclerFragment == null) {
			mRecyclerFragment = new TaskListFragment();
		}

		Bundle args = new Bundle();
		args.putSerializable("com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION", mTableServerAction);
		mRecyclerFragment.setArguments(args);

		// Only add on a fresh start; when state is being restored the fragment is already in the
		// container.
		if (savedInstanceState == null) {
			fm.beginTransaction()
					.add(R.id.container, mRecyclerFragment, "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
					.commit();
		}
	}

	public static class TaskListFragment extends RecyclerFragment {
		/**
		 * Rows are kept in load order. The index is the row's position, counted across pages.
		 */
		private static final Comparator<Task> INDEX_COMPARATOR =
				Comparators.comparing(Task::getIndex);

		private TaskAdapter mAdapter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Made in onCreate, so the adapter lives as long as the fragment instance and is ready
			// before onResume attaches it to the view.
			mAdapter = new TaskAdapter(INDEX_COMPARATOR);
			mAdapter.setOnTaskClickListener((view, task) -> {
				Intent intent = new Intent(getContext(), TaskDetailActivity.class);
				intent.putExtra("com.privirex.bizcloud.BaseActivity.INPUT_KEY", task.getUuid());
				intent.putExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY", task.getUuid());
				startActivity(intent);
			});
		}

		@Override
		public void onResume() {
			super.onResume();

			// Both checks make onResume repeatable: the adapter and layout manager are set only
			// when the current view lacks them, so coming back to the screen does not swap them
			// out and rebind the list.
			if (mRecyclerView.getAdapter() != mAdapter) {
				mRecyclerView.setAdapter(mAdapter);
			}
			if (mRecyclerView.getLayoutManager() == null) {
				mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			}
		}

		@Override
		protected void executeTask(String data) {
			// A fresh single-thread executor is made for each call, and its one thread is marked
			// daemon.
			ExecutorService singleExe = Executors.newSingleThreadExecutor(runnable -> {
				Thread thread = new Thread(runnable);
				thread.setDaemon(true);
				return thread;
			});
			singleExe.execute(() -> {
				FragmentActivity activity = getActivity();
				// The fragment may already be detached when the job starts; getActivity() then
				// returns null, and the page is dropped without touching any views.
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

				List<Task> taskList = new ArrayList<>();
				// A later page counts on from the rows already shown, so its rows follow them.
				int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
				// Each level-2 part becomes one Task. Example: with 20 rows on screen and
				// pageCount 1, the new indices run 20, 21 and so on; with pageCount 0 they start
				// at 0, matching the replace below.
				for (String partitionedString : FormatHelper.splitLevel2InputString(data)) {
					// Each record needs at least 21 fields, as TO reads index 20.
					String[] values = FormatHelper.splitInputString(partitionedString);
					Task task = new Task(index,
							values[TaskColumn.SUBJECT.column],
							values[TaskColumn.RELATED_TO_TYPE.column],
							values[TaskColumn.RELATED_TO_NAME.column],
							values[TaskColumn.RELATED_TO_DESCRIPTION.column],
							values[TaskColumn.REMINDER.column],
							values[TaskColumn.DATE.column],
							values[TaskColumn.DUE.column],
							values[TaskColumn.STATUS.column],
							values[TaskColumn.PRIORITY.column],
							values[TaskColumn.CUSTOMER.column],
							values[TaskColumn.BRANCH.column],
							values[TaskColumn.ENTRY.column],
							values[TaskColumn.TO.column],
							values[TaskColumn.UUID.column]);
					taskList.add(task);
					index++;
				}

				activity.runOnUiThread(() -> {
					// The first page (pageCount 0) replaces every row; later pages are added and
					// placed by their index.
					if (pageCount == 0) {
						mAdapter.replaceAll(taskList);
					} else {
						mAdapter.addAll(taskList);
					}

					mProgressBar.setVisibility(View.GONE);
				});
			});
			// shutdown() lets the queued job run to the end and then lets the thread finish; it
			// does not wait, so executeTask returns at once.
			singleExe.shutdown();
		}

		/**
		 * Adapter over a SortedList whose callback forwards each change to RecyclerView
		 * notifications; it is also the click listener for every row view it inflates.
		 */
		private static class TaskAdapter extends SortedListAdapter<TaskAdapter.TaskViewHolder, Task>
				implements View.OnClickListener {
			private OnTaskClickListener onTaskClickListener;

			public TaskAdapter(Comparator<Task> comparator) {
				super();
				mSortedList = new SortedList<>(Task.class, new SortedList.Callback<Task>() {
					@Override
					public int compare(Task o1, Task o2) {
						return comparator.compare(o1, o2);
					}

					@Override
					public void onChanged(int position, int count) {
						notifyItemRangeInserted(position, count);
					}

					@Override
					public boolean areContentsTheSame(Task oldItem, Task newItem) {
						// Task does not override equals, so this is reference equality, like
						// areItemsTheSame below: a newly parsed Task never matches an existing
						// one.
						return oldItem.equals(newItem);
					}

					@Override
					public boolean areItemsTheSame(Task item1, Task item2) {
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

			void setOnTaskClickListener(OnTaskClickListener onTaskClickListener) {
				this.onTaskClickListener = onTaskClickListener;
			}

			@Override
			public TaskAdapter.TaskViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
				View v = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.activity_activity_task_list_entry, viewGroup, false);
				// One shared listener serves all rows; onClick works out which task was tapped
				// from the view's position in its parent.
				v.setOnClickListener(this);
				return new TaskViewHolder(v);
			}

			@Override
			public void onBindViewHolder(TaskViewHolder taskViewHolder, int position) {
				taskViewHolder.bindData(mSortedList.get(position));
			}

			@Override
			public void onClick(View v) {
				if (onTaskClickListener != null) {
					// Row views are direct children of the RecyclerView, so the parent cast holds;
					// NO_POSITION comes back for a view the recycler cannot place, and such clicks
					// are ignored.
					RecyclerView recyclerView = (RecyclerView) v.getParent();
					int position = recyclerView.getChildLayoutPosition(v);
					if (position != RecyclerView.NO_POSITION) {
						onTaskClickListener.onTaskClick(v, mSortedList.get(position));
					}
				}
			}

			/**
			 * Holds the row's subviews, looked up once per inflated view so that binding only sets
			 * text.
			 */
			static class TaskViewHolder extends RecyclerView.ViewHolder {
				private final TextView textSubject;
				private final TextView textStatus;
				private final EntryFieldView entryRelatedToItemProperties;
				private final EntryFieldView entryReminder;
				private final EntryFieldView entryDate;
				private final EntryFieldView entryDue;
				private final EntryFieldView entryPriority;
				private final EntryFieldView entryCustomer;
				private final EntryFieldView entryBranch;
				private final EntryFieldView entryEntry;
				private final EntryFieldView entryTo;

				TaskViewHolder(View v) {
					super(v);
					textSubject = v.findViewById(R.id.task_list_subject);
					textStatus = v.findViewById(R.id.task_list_status);
					entryRelatedToItemProperties = v.findViewById(R.id.task_list_related_to_item_properties);
					entryReminder = v.findViewById(R.id.task_list_reminder);
					entryDate = v.findViewById(R.id.task_list_date);
					entryDue = v.findViewById(R.id.task_list_due);
					entryPriority = v.findViewById(R.id.task_list_priority);
					entryCustomer = v.findViewById(R.id.task_list_customer);
					entryBranch = v.findViewById(R.id.task_list_branch);
					entryEntry = v.findViewById(R.id.task_list_entry);
					entryTo = v.findViewById(R.id.task_list_to);
				}

				/**
				 * Runs on every bind; all fields are overwritten, so no text from a recycled row's
				 * previous task remains.
				 */
				private void bindData(Task task) {
					textSubject.setText(task.getSubject());
					textStatus.setText(task.getStatus());
					entryRelatedToItemProperties.setValue(task.getRelatedToItemProperties());
					entryReminder.setValue(task.getReminder());
					entryDate.setValue(task.getDate());
					entryDue.setValue(task.getDue());
					entryPriority.setValue(task.getPriority());
					entryCustomer.setValue(task.getCustomer());
					entryBranch.setValue(task.getBranch());
					entryEntry.setValue(task.getEntry());
					entryTo.setValue(task.getTo());
				}
			}

			interface OnTaskClickListener {
				void onTaskClick(View view, Task task);
			}
		}

		/**
		 * Immutable row model built from one parsed record; every field is set once in the
		 * constructor.
		 */
		private static class Task {
			private final int index;
			private final String subject;
			private final String relatedToItemProperties;
			private final String reminder;
			private final String date;
			private final String due;
			private final String status;
			private final String priority;
			private final String customer;
			private final String branch;
			private final String entry;
			private final String to;
			private final String uuid;

			Task(int index,
			     String subject,
			     String relatedToType,
			     String relatedToName,
			     String relatedToDescription,
			     String reminder,
			     String date,
			     String due,
			     String status,
			     String priority,
			     String customer,
			     String branch,
			     String entry,
			     String to,
			     String uuid) {
				super();
				this.index = index;
				this.subject = subject;
				// The three related-to fields are merged into one two-line value. For example,
				// type "Deal", name "North" and description "Call back" give "Deal(North)", a line
				// separator, then "Call back".
				this.relatedToItemProperties = String.format("%s(%s)%n%s",
						relatedToType,
						relatedToName,
						relatedToDescription);
				this.reminder = reminder;
				this.date = date;
				this.due = due;
				this.status = status;
				this.priority = priority;
				this.customer = customer;
				this.branch = branch;
				this.entry = entry;
				this.to = to;
				this.uuid = uuid;
			}

			/**
			 * @return order in which the {@link Task} was loaded
			 */
			public int getIndex() {
				return index;
			}

			String getSubject() {
				return subject;
			}

			String getRelatedToItemProperties() {
				return relatedToItemProperties;
			}

			String getReminder() {
				return reminder;
			}

			String getDate() {
				return date;
			}

			String getDue() {
				return due;
			}

			String getStatus() {
				return status;
			}

			String getPriority() {
				return priority;
			}

			String getCustomer() {
				return customer;
			}

			String getBranch() {
				return branch;
			}

			String getEntry() {
				return entry;
			}

			String getTo() {
				return to;
			}

			/**
			 * Retrieves the unique identifier of this {@link Task}
			 *
			 * @return unique identifier {@link String} of this {@link Task}
			 */
			String getUuid() {
				return uuid;
			}
		}

		/**
		 * Field positions within one split record. They are not contiguous: fields 12 to 18 are
		 * not read, and TO comes from 20 while UUID comes from 19.
		 */
		private enum TaskColumn {
			SUBJECT(0),
			RELATED_TO_TYPE(1),
			RELATED_TO_NAME(2),
			RELATED_TO_DESCRIPTION(3),
			REMINDER(4),
			DATE(5),
			DUE(6),
			STATUS(7),
			PRIORITY(8),
			CUSTOMER(9),
			BRANCH(10),
			ENTRY(11),
			TO(20),
			UUID(19);

			final int column;

			TaskColumn(int column) {
				this.column = column;
			}
		}
	}
}
