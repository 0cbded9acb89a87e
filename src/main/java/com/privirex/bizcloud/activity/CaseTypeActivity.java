/*
 * Shows case types fetched from the server as a scrolling list. The activity picks the case-type
 * server action and hosts one CaseTypeFragment. The fragment's executeTask parses a page of raw
 * data on a worker thread into CaseType rows and hands them to the UI thread. There the first page
 * replaces the adapter's rows and later pages are appended. Each row carries an index, and the
 * adapter's SortedList orders rows by it, so display order follows the order in which rows were
 * parsed across pages.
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

public class CaseTypeActivity extends ListActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Assigned before super.onCreate, so any use of it inside the base class's onCreate already
    // sees the case-type action.
    mTableServerAction = ServerActionHelper.ServerAction.ACTIVITY_CASE_TYPE;
    super.onCreate(savedInstanceState);

    FragmentManager fragmentManager = getSupportFragmentManager();

    // After a configuration change the FragmentManager has already restored the fragment under
    // this tag, so that instance is reused instead of creating a second one.
    mRecyclerFragment = (RecyclerFragment) fragmentManager
      .findFragmentByTag("com.privirex.bizcloud.helper.RecyclerFragment.TAG");
    if (mRecyclerFragment == null) {
      mRecyclerFragment = new CaseTypeFragment();
    }

    Bundle bundle = new Bundle();
    // Hands the same server action to the fragment as a Serializable argument.
    bundle.putSerializable(
      "com.privirex.bizcloud.helper.RecyclerFragment.ARG_TABLE_SERVER_ACTION",
      mTableServerAction);
    mRecyclerFragment.setArguments(bundle);

    // Only on first creation; on recreation the restored fragment is put back into the container
    // by the FragmentManager, so no second add is needed.
    if (savedInstanceState == null) {
      fragmentManager.beginTransaction()
        .add(R.id.container, mRecyclerFragment,
          "com.privirex.bizcloud.helper.RecyclerFragment.TAG")
        .commit();
    }
  }

  public static class CaseTypeFragment extends RecyclerFragment {

    /**
     * Orders rows by their index alone, which keeps the sequence in which rows were parsed rather
     * than sorting by name.
     */
    private static final Comparator<CaseType> INDEX_COMPARATOR =
      Comparators.comparing(CaseType::getIndex);

    private CaseTypeAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Built once per fragment instance, so the rows it holds outlive the fragment's views
      // between onResume calls.
      mAdapter = new CaseTypeAdapter(INDEX_COMPARATOR);
    }

    @Override
    public void onResume() {
      super.onResume();

      // Reattached only when missing. The same adapter keeps the rows it already holds, and the
      // layout manager keeps the scroll position.
      if (mRecyclerView.getAdapter() != mAdapter) {
        mRecyclerView.setAdapter(mAdapter);
      }
      if (mRecyclerView.getLayoutManager() == null) {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
      }
    }

    /**
     * Parses one page of server data off the UI thread and publishes the rows on it; pageCount
     * decides whether the page replaces or extends the list.
     */
    @Override
    protected void executeTask(String data) {
      // A new single-thread executor for each call; its thread is a daemon, so it cannot keep the
      // process alive.
      ExecutorService executor = Executors
        .newSingleThreadExecutor(runnable -> {
          Thread thread = new Thread(runnable);
          thread.setDaemon(true);
          return thread;
        });

      executor.execute(() -> {
        // getActivity returns null once the fragment is detached; there is then no UI thread to
        // post to, and the page is dropped.
        FragmentActivity activity = getActivity();
        if (activity == null) {
          return;
        }
        activity
          .runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));

        List<CaseType> caseTypeList = new ArrayList<>();

        // splitLevel2InputString yields one string per row, and splitInputString below splits each
        // row into fields.
        String[] caseTypeArray = FormatHelper.splitLevel2InputString(data);

        // Appended pages continue from the rows already held, so they sort after them.
        int index = pageCount == 0 ? 0 : mAdapter.getItemCount();
        // For example, with 20 rows already held, a three-row page gets indexes 20, 21 and 22,
        // while a first page always starts at 0.
        for (String caseType : caseTypeArray) {
          String[] valueArray = FormatHelper.splitInputString(caseType);

          // Fields are picked by the fixed positions in CaseTypeColumn; a row with fewer than
          // seven fields throws ArrayIndexOutOfBoundsException on the worker thread.
          CaseType caseTypeObject = new CaseType(index++,
            valueArray[CaseTypeColumn.CASE_TYPE_NAME.getColumn()],
            valueArray[CaseTypeColumn.REMARK.getColumn()],
            valueArray[CaseTypeColumn.BACK_COLOR.getColumn()]);

          caseTypeList.add(caseTypeObject);
        }

        // Fetched again because the fragment may have been detached while the page was being
        // parsed.
        activity = getActivity();
        if (activity == null) {
          return;
        }
        activity.runOnUiThread(() -> {
          // pageCount is read when this block runs on the UI thread, not when parsing started.
          if (pageCount == 0) {
            mAdapter.replaceAll(caseTypeList);
          } else {
            mAdapter.addAll(caseTypeList);
          }

          mProgressBar.setVisibility(View.GONE);
        });
      });
      // Stops the executor from taking more work; the task already submitted still runs, and the
      // thread then ends.
      executor.shutdown();
    }

    /**
     * Wraps a SortedList whose callback forwards each change to the RecyclerView notify methods,
     * so inserts, removals and moves show up in the list.
     */
    private static class CaseTypeAdapter
      extends SortedListAdapter<CaseTypeAdapter.CaseTypeViewHolder,
      CaseType> {

      public CaseTypeAdapter(Comparator<CaseType> comparator) {
        super();
        mSortedList = new SortedList<>(CaseType.class,
          new SortedList.Callback<CaseType>() {
            @Override
            public int compare(CaseType o1, CaseType o2) {
              return comparator.compare(o1, o2);
            }

            @Override
            public void onChanged(int position, int count) {
              notifyItemRangeInserted(position, count);
            }

            @Override
            public boolean areContentsTheSame(CaseType oldItem,
                                              CaseType newItem) {
              // CaseType declares no equals, so this falls back to identity, the same test as
              // areItemsTheSame.
              return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(CaseType item1, CaseType item2) {
              // Two rows count as the same item only when they are the same object, so a reloaded
              // row with identical fields is treated as a new one.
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
      public CaseTypeViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                   int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
          .inflate(R.layout.activity_case_type_entry, viewGroup, false);
        return new CaseTypeViewHolder(view);
      }

      @Override
      public void onBindViewHolder(CaseTypeViewHolder caseTypeViewHolder,
                                   int i) {
        // Positions come from the sorted list, so position i is the i-th row in index order.
        caseTypeViewHolder.bindData(mSortedList.get(i));
      }

      static class CaseTypeViewHolder extends RecyclerView.ViewHolder {

        private final TextView textName;
        private final TextView textRemark;
        private final TextView textBackColor;

        CaseTypeViewHolder(View itemView) {
          super(itemView);

          textName = itemView.findViewById(R.id.case_type_name);
          textRemark = itemView.findViewById(R.id.case_type_remark);
          textBackColor = itemView
            .findViewById(R.id.case_type_background_color);
        }

        private void bindData(CaseType caseType) {
          textName.setText(caseType.getCaseTypeName());
          textRemark.setText(caseType.getRemark());
          textBackColor.setText(caseType.getBackColor());
        }
      }
    }

    /**
     * Immutable row for one case type; index is used only for ordering and is never bound to a
     * view.
     */
    private static class CaseType {
      private final int index;
      private final String caseTypeName;
      private final String remark;
      private final String backColor;

      CaseType(int index, String caseTypeName, String remark, String backColor) {
        this.index = index;
        this.caseTypeName = caseTypeName;
        this.remark = remark;
        this.backColor = backColor;
      }

      public int getIndex() {
        return index;
      }

      String getCaseTypeName() {
        return caseTypeName;
      }

      String getRemark() {
        return remark;
      }

      String getBackColor() {
        return backColor;
      }
    }

    /**
     * Positions of fields in a split row: for fields f0 to f6, the name is f3, the background
     * color f5 and the remark f6.
     */
    private enum CaseTypeColumn {
      CASE_TYPE_NAME(3),
      REMARK(6),
      BACK_COLOR(5);

      private final int column;

      CaseTypeColumn(int column) {
        this.column = column;
      }

      int getColumn() {
        return column;
      }
    }
  }
}
