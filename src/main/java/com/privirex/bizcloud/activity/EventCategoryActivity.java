/*
 * Shows event categories fetched from the server as a scrolling list. The activity picks the
 * event-category server action and hosts one EventCategoryFragment. The fragment's executeTask
 * splits a page of raw data on a worker thread into EventCategory rows, numbers them, and posts
 * them to the UI thread, where the first page replaces the adapter's rows and later pages are
 * appended. The running index kept in mNextIndex carries the numbering from one page to the next,
 * and the adapter's SortedList orders rows by it, so display order follows arrival order.
 */
package com.privirex.bizcloud.activity;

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

public class EventCategoryActivity extends ListActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Assigned before super.onCreate, so any use of it inside the base class's onCreate already
    // sees the event-category action.
    mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_EVENT_CATEGORY;
    super.onCreate(savedInstanceState);

    FragmentManager fragmentManager = getSupportFragmentManager();

    // A fragment restored under this tag after a configuration change is reused; a new one is
    // created only when none exists.
    mRecyclerFragment = (RecyclerFragment) fragmentManager
      .findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
    if (mRecyclerFragment == null) {
      mRecyclerFragment = new EventCategoryFragment();
    }

    Bundle bundle = new Bundle();
    bundle.putSerializable(
      "com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
      mTableServerAction);
    mRecyclerFragment.setArguments(bundle);

    // Only on first creation; on recreation the FragmentManager puts the restored fragment back
    // itself, so it is not added a second time.
    if (savedInstanceState == null) {
      fragmentManager.beginTransaction()
        .add(R.id.container, mRecyclerFragment,
          "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
        .commit();
    }
  }

  public static class EventCategoryFragment extends RecyclerFragment {

    /**
     * Sorting by index alone keeps rows in parse order across pages instead of by name.
     */
    private static final Comparator<EventCategory> INDEX_COMPARATOR =
      Comparators.comparing(EventCategory::getIndex);

    private EventCategoryAdapter mAdapter;

    /**
     * Index the next appended page starts from, so later pages sort after earlier ones.
     */
    private volatile int mNextIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Built once per fragment instance, so its rows outlive the fragment's views and are
      // reattached in onResume.
      mAdapter = new EventCategoryAdapter(INDEX_COMPARATOR);
    }

    @Override
    public void onResume() {
      super.onResume();

      // Reattached only when missing. The same adapter keeps its current rows, and the layout
      // manager keeps the scroll position.
      if (mRecyclerView.getAdapter() != mAdapter) {
        mRecyclerView.setAdapter(mAdapter);
      }
      if (mRecyclerView.getLayoutManager() == null) {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
      }
    }

    /**
     * Parses one page off the UI thread and publishes it on the UI thread; pageCount decides
     * replace versus append.
     */
    @Override
    protected void executeTask(String data) {
      // A new single-thread executor per call, with a daemon thread so it cannot keep the process
      // alive; shutdown below lets the submitted task finish.
      ExecutorService executor = Executors
        .newSingleThreadExecutor(runnable -> {
          Thread thread = new Thread(runnable);
          thread.setDaemon(true);
          return thread;
        });

      executor.execute(() -> {
        // getActivity is null once the fragment is detached, and the page is then dropped, before
        // mNextIndex is touched.
        FragmentActivity activity = getActivity();
        if (activity == null) {
          return;
        }
        activity
          .runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

        List<EventCategory> eventCategoryList = new ArrayList<>();

        // Yields one string per row; each row is then split into fields by splitInputString.
        String[] eventCategoryArray = FormatHelper.splitLevel2InputString(data);

        // The index restarts at 0 for the first page and continues from the previous page after it.
        int index = pageCount == 0 ? 0 : mNextIndex;
        for (String category : eventCategoryArray) {
          String[] valueArray = FormatHelper.splitInputString(category);

          // Fields are picked by fixed positions from EventCategoryColumn; a row with fewer than
          // five fields throws ArrayIndexOutOfBoundsException on the worker thread.
          EventCategory eventCategory = new EventCategory(index++,
            valueArray[EventCategoryColumn.EVENT_TYPE_NAME.getColumn()],
            valueArray[EventCategoryColumn.BACKGROUND_COLOR.getColumn()]);

          eventCategoryList.add(eventCategory);
        }
        // Written on this worker thread and read by the next call's worker, hence volatile; for
        // example, a first page of four rows gets indexes 0 to 3 and leaves 4 here for the next
        // page.
        mNextIndex = index;

        // Fetched again because the fragment may have been detached during parsing; in that case
        // the rows are dropped, though mNextIndex has already advanced.
        activity = getActivity();
        if (activity == null) {
          return;
        }
        activity.runOnUiThread(() -> {
          // pageCount is read when this block runs on the UI thread.
          if (pageCount == 0) {
            mAdapter.replaceAll(eventCategoryList);
          } else {
            mAdapter.addAll(eventCategoryList);
          }

          mProgressBar.setVisibility(View.GONE);
        });
      });
      // Stops the executor from accepting more work without cancelling the task already submitted.
      executor.shutdown();
    }

    /**
     * Keeps rows in a SortedList whose callback relays each change to the RecyclerView notify
     * methods.
     */
    private static class EventCategoryAdapter
      extends SortedListAdapter<EventCategoryAdapter.EventCategoryViewHolder,
      EventCategory> {

      public EventCategoryAdapter(Comparator<EventCategory> comparator) {
        super();
        mSortedList = new SortedList<>(EventCategory.class,
          new SortedList.Callback<EventCategory>() {
            @Override
            public int compare(EventCategory o1, EventCategory o2) {
              return comparator.compare(o1, o2);
            }

            @Override
            public void onChanged(int position, int count) {
              notifyItemRangeInserted(position, count);
            }

            @Override
            public boolean areContentsTheSame(EventCategory oldItem,
                                              EventCategory newItem) {
              // EventCategory declares no equals, so contents match only for the same instance.
              return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(EventCategory item1,
                                           EventCategory item2) {
              // Identity only: a reloaded category with equal fields is a different item.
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
      public EventCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                        int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(
          R.layout.activity_activity_event_category_entry, viewGroup, false);
        return new EventCategoryViewHolder(view);
      }

      @Override
      public void onBindViewHolder(EventCategoryViewHolder
                                     eventCategoryViewHolder, int i) {
        // Position i is the i-th row of the sorted list, i.e. in index order.
        eventCategoryViewHolder.bindData(mSortedList.get(i));
      }

      static class EventCategoryViewHolder extends RecyclerView.ViewHolder {

        private final TextView textName;
        private final TextView textBackgroundColor;

        EventCategoryViewHolder(View itemView) {
          super(itemView);

          textName = itemView.findViewById(R.id.event_category_name);
          textBackgroundColor = itemView
            .findViewById(R.id.event_category_background_color);
        }

        private void bindData(EventCategory eventCategory) {
          textName.setText(eventCategory.getEventTypeName());
          textBackgroundColor.setText(eventCategory.getBackgroundColor());
        }
      }
    }

    /**
     * Immutable row for one event category; index orders rows and is never shown.
     */
    private static class EventCategory {

      private final int index;
      private final String eventTypeName;
      private final String backgroundColor;

      EventCategory(int index, String eventTypeName, String backgroundColor) {
        this.index = index;
        this.eventTypeName = eventTypeName;
        this.backgroundColor = backgroundColor;
      }

      public int getIndex() {
        return index;
      }

      String getEventTypeName() {
        return eventTypeName;
      }

      String getBackgroundColor() {
        return backgroundColor;
      }
    }

    /**
     * Field positions in a split row: for fields f0 to f4, the name is f3 and the background color
     * f4.
     */
    private enum EventCategoryColumn {
      EVENT_TYPE_NAME(3),
      BACKGROUND_COLOR(4);

      private final int column;

      EventCategoryColumn(int column) {
        this.column = column;
      }

      int getColumn() {
        return column;
      }
    }
  }
}
