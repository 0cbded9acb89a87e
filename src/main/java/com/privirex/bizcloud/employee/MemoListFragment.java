/*
 * Shows one page of memos, either the latest or the previous set, chosen by the Type stored in the
 * fragment's arguments. onCreate builds the adapter and asks the server helper for MEMO_INFO with
 * "latest" or "previous". onActionComplete parses the reply into Memo rows, stores them in
 * mMemoList and, when the page is resumed, swaps them into the adapter on the UI thread. onResume
 * attaches the adapter to the view rebuilt by onCreateView and replays any stored list. Tapping a
 * row opens MemoDetailActivity with that row's raw text, and a result carrying the read-checked
 * extra clears the list and requests it again.
 */
package com.privirex.bizcloud.employee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailFragment;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import java9.util.Comparators;

public class MemoListFragment extends DetailFragment {
    /**
     * Key under which newInstance stores the Type. Every read goes through requireArguments, so
     * the fragment must carry this argument, as newInstance arranges.
     */
    private static final String ARG_TYPE = "com.privirex.bizcloud.employee.MemoListFragment.ARG_TYPE";

    public enum Type {
        LATEST, PREVIOUS
    }

    /**
     * Sorts memos by their position in the server reply, so the list shows them in reply order.
     */
    private final static Comparator<Memo> INDEX_COMPARATOR = Comparators.comparing(Memo::getIndex);

    private MemoAdapter mAdapter;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    /**
     * Registered in onAttach, before the fragment is created, as the Activity Result API requires;
     * launched from the adapter's click callback.
     */
    private ActivityResultLauncher<Intent> memoDetailLauncher;
    // The latest parsed reply, shown again on resume when it arrived while the page was not resumed.
    private List<Memo> mMemoList;

    /**
     * Creates the fragment with its Type in the arguments, which getTitle, onCreate and the result
     * callback read later.
     */
    public static MemoListFragment newInstance(Type type) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);

        MemoListFragment fragment = new MemoListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The callback only runs after a launch, by which time onCreate has set mAdapter and
        // onCreateView has set mProgressBar. A cancelled result, or one without data, does
        // nothing.
        memoDetailLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() != Activity.RESULT_CANCELED && result.getData() != null) {
                if (result.getData().hasExtra("com.privirex.bizcloud.employee.MemoDetailActivity.MEMO_READ_CHECKED")) {
                    // Emptying the adapter before the new request keeps the old rows off screen
                    // while the progress bar shows; the reply refills it through onActionComplete.
                    mAdapter.replaceAll(new ArrayList<>());
                    mServerActionHelper.getAction(ServerActionHelper.ServerAction.MEMO_INFO, requireArguments().getSerializable(ARG_TYPE) == Type.LATEST ? "latest" : "previous");
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView so it survives view rebuilding; each tap passes
        // the memo's unparsed reply text to the detail screen.
        mAdapter = new MemoAdapter(INDEX_COMPARATOR, memoString -> {
            Intent intent = new Intent(getContext(), MemoDetailActivity.class);
            intent.putExtra("com.privirex.bizcloud.employee.MemoDetailActivity.INTENT_MEMO_STRING", memoString);
            memoDetailLauncher.launch(intent);
        });

        // The first load is requested once per fragment creation; the reply arrives in
        // onActionComplete.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.MEMO_INFO, requireArguments().getSerializable(ARG_TYPE) == Type.LATEST ? "latest" : "previous");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter lives from onCreate, while the RecyclerView is rebuilt with each
        // onCreateView, so the adapter and layout manager are attached whenever the RecyclerView
        // lacks them; an attached one keeps its scroll position.
        if (mRecyclerView.getAdapter() != mAdapter) {
            mRecyclerView.setAdapter(mAdapter);
        }
        if (mRecyclerView.getLayoutManager() == null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        // A list that arrived earlier is shown now. With no reply yet, the progress bar is left
        // untouched.
        if (mMemoList != null) {
            mAdapter.replaceAll(mMemoList);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_memo_list, container, false);

        mProgressBar = view.findViewById(R.id.progress_bar);
        mRecyclerView = view.findViewById(android.R.id.list);

        return view;
    }

    @Override
    public String getTitle() {
        // Any Type other than LATEST, including a null one, gives the previous-events title.
        return requireArguments().getSerializable(ARG_TYPE) == Type.LATEST ? "Latest Events" : "Previous Events";
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String responseData, boolean isSuccess) {
        // Only MEMO_INFO replies are parsed here; every action, this one included, is then passed
        // on to the base class.
        if (serverAction == ServerActionHelper.ServerAction.MEMO_INFO) {
            try {
                List<Memo> memoList = new ArrayList<>();
                Memo memo;

                // The reply is first run through decodeGZIP, whose IOException is rethrown below
                // as unchecked, and the result is split into one string per memo.
                String[] memoArray = FormatHelper.splitLevel2InputString(ServerActionHelper.decodeGZIP(responseData));
                String[] memoValueList;
                int index = 0;

                for (String memoString : memoArray) {
                    memoValueList = FormatHelper.splitInputString(memoString);
                    // Fields are taken by fixed position: the date is the part of field 6 before
                    // its first space, type is field 1, title field 2 and status field 24, so each
                    // memo needs at least 25 fields or the indexing throws. Example: field 6 "A B"
                    // gives the date "A".
                    memo = new Memo(index, memoValueList[6].split(" ")[0], memoValueList[1], memoValueList[2], memoValueList[24], memoString);
                    memoList.add(memo);
                    index++;
                }

                // A reply that arrives while the fragment is not resumed is kept and shown by
                // onResume.
                mMemoList = memoList;
                // runOnUiThread runs the update at once when already on the UI thread and posts it
                // from any other thread, so the adapter and progress bar are changed only there.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    requireActivity().runOnUiThread(() -> {
                        mAdapter.replaceAll(memoList);
                        mProgressBar.setVisibility(View.GONE);
                    });
                }
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
        super.onActionComplete(serverAction, responseData, isSuccess);
    }

    /**
     * Adapter backed by a SortedList ordered by the given comparator; replaceAll from
     * SortedListAdapter feeds it whole lists. Every row's clicks go through this one listener.
     */
    private static class MemoAdapter extends SortedListAdapter<MemoAdapter.MemoViewHolder, Memo> implements View.OnClickListener {
        private final OnMemoClickListener onMemoClickListener;

        interface OnMemoClickListener {
            void onMemoClick(String memoString);
        }

        public MemoAdapter(Comparator<Memo> comparator, OnMemoClickListener onMemoClickListener) {
            // Maps SortedList change events to RecyclerView notifications. Items count as the same
            // only when they are the same object, and content sameness uses Memo's equals, which
            // Memo does not override, so it is identity as well.
            mSortedList = new SortedList<>(Memo.class, new SortedList.Callback<Memo>() {
                @Override
                public int compare(Memo o1, Memo o2) {
                    return comparator.compare(o1, o2);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public boolean areContentsTheSame(Memo oldItem, Memo newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(Memo item1, Memo item2) {
                    return item1 == item2;
                }

                @Override
                public void onInserted(int position, int itemCount) {
                    notifyItemRangeInserted(position, itemCount);
                }

                @Override
                public void onRemoved(int position, int itemCount) {
                    notifyItemRangeRemoved(position, itemCount);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    notifyItemMoved(fromPosition, toPosition);
                }
            });

            this.onMemoClickListener = onMemoClickListener;
        }

        @NonNull
        @Override
        public MemoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_memo_entry, parent, false);
            view.setOnClickListener(this);

            return new MemoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MemoViewHolder holder, int position) {
            holder.bindData(mSortedList.get(position));
        }

        @Override
        public void onClick(View view) {
            // Item views are inflated as direct children of the RecyclerView, so the parent is the
            // list itself. A view with no layout position returns NO_POSITION and is ignored.
            RecyclerView recyclerView = (RecyclerView) view.getParent();
            int position = recyclerView.getChildLayoutPosition(view);

            if (position != RecyclerView.NO_POSITION) {
                onMemoClickListener.onMemoClick(mSortedList.get(position).getMemoString());
            }
        }

        static class MemoViewHolder extends RecyclerView.ViewHolder {
            private final TextView textTitle;
            private final TextView textDate;
            private final TextView textType;

            public MemoViewHolder(@NonNull View itemView) {
                super(itemView);

                textTitle = itemView.findViewById(R.id.memo_title);
                textDate = itemView.findViewById(R.id.memo_date);
                textType = itemView.findViewById(R.id.memo_type);

            }

            private void bindData(Memo memo) {
                textTitle.setText(memo.getTitle());
                textDate.setText(memo.getDate());
                textType.setText(memo.getType());
            }
        }
    }

    /**
     * One memo from the reply: its display fields plus the unparsed memo string, which is what the
     * detail screen receives.
     */
    private static class Memo {
        private final int index;
        private final String date;
        private final String type;
        private final String title;
        private final String status;
        private final String memoString;

        public Memo(int index, String date, String type, String title, String status, String memoString) {
            this.index = index;
            this.date = date;
            this.type = type;
            this.title = title;
            this.status = status;
            this.memoString = memoString;
        }

        public int getIndex() {
            return index;
        }

        public String getDate() {
            return date;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getStatus() {
            return status;
        }

        public String getMemoString() {
            return memoString;
        }
    }
}
