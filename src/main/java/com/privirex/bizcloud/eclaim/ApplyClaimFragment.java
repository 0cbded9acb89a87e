/*
 * Builds and submits an expense claim made of a header (claimEntryParcelable) and a list of detail
 * entries (claimEntryDetailParcelables), shown in a sorted RecyclerView. State is built in
 * onCreate or restored from the saved Bundle, then pushed into the views and the adapter on every
 * onResume. If the claim has a UUID but no claim number yet, onResume requests the header
 * (ECLAIM_EDIT) and then the details (ECLAIM_EDIT_DETAIL) through mServerActionHelper; replies
 * arrive in onActionComplete. Adding and editing entries is handed to the host activity through
 * OnOptionClickListener, and the host writes results back with addClaimEntry or updateClaimEntry.
 * Submitting a claim without a UUID uploads a draft, whose success reply supplies the UUID, and
 * then asks whether to submit it.
 */
package com.privirex.bizcloud.eclaim;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseFragment;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormTextView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.SortedListAdapter;
import com.privirex.bizcloud.parcelable.ClaimEntryDetailParcelable;
import com.privirex.bizcloud.parcelable.ClaimEntryParcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java9.util.Comparators;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Needs a host Context that implements OnOptionClickListener; mServerActionHelper and
 * mSharedPreferences are inherited from BaseFragment, and server replies come back through the
 * overridden onActionComplete.
 */
public class ApplyClaimFragment extends BaseFragment {

    public static final String TAG = "com.privirex.bizcloud.eclaim.ApplyClaimFragment.TAG";

    private View mBaseView;
    private MaterialProgressBar mProgressBar;
    private TextView mTextTotal;
    private FormEditView mEditTitle, mEditRemark;
    private EntryFieldView mEntryEmployee, mEntryDateApply, mEntryClaimNumber;
    private FormTextView mFormProject;

    /**
     * Host activity, set in onAttach; it is told when to add or edit an entry and when a submit
     * finishes.
     */
    private OnOptionClickListener mListener;

    /**
     * Raw claim-type list read from shared preferences; populateMap turns it into a code-to-label
     * map for the adapter, and it is passed unchanged to the host on add and edit.
     */
    private String mClaimTypeString;

    /**
     * Claim header; an empty claim UUID marks a new, unsaved claim, which hides the employee and
     * claim-number fields and sends submit down the draft path.
     */
    private ClaimEntryParcelable claimEntryParcelable;
    /**
     * The fragment's own copy of the entries; the adapter only mirrors it through replaceAll, so
     * every change must be made here and then replayed into the adapter.
     */
    private List<ClaimEntryDetailParcelable> claimEntryDetailParcelables;
    private ClaimAdapter mAdapter;
    private static final String ARG_CLAIM_UUID = "com.privirex.bizcloud.eclaim.ApplyClaimFragment.ARG_CLAIM_UUID";

    private static final String SAVED_CLAIM_ENTRY_PARCELABLE = "com.privirex.bizcloud.eclaim.ApplyClaimFragment.SAVED_CLAIM_ENTRY_PARCELABLE";
    private static final String SAVED_CLAIM_ENTRY_DETAIL_PARCELABLES = "com.privirex.bizcloud.eclaim.ApplyClaimFragment.SAVED_CLAIM_ENTRY_DETAIL_PARCELABLES";

    /**
     * Marker the server replies contain on success; for a draft upload the new claim UUID follows
     * it.
     */
    private static final String STRING_SUCCESS = "SUCCESS";

    public ApplyClaimFragment() {
        // Required empty public constructor
    }

    /**
     * An empty UUID starts a new claim, and a non-empty one makes onResume load that claim from
     * the server.
     */
    public static ApplyClaimFragment newInstance(String claimUUID) {
        Bundle args = new Bundle();
        args.putString(ARG_CLAIM_UUID, claimUUID);

        ApplyClaimFragment fragment = new ApplyClaimFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The cast fails fast with a message naming the context, so a host missing the interface is
     * caught at attach time rather than on the first menu action.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnOptionClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnOptionClickListener");
        }
    }

    /**
     * Orders adapter rows by entry index, ascending.
     */
    private static final Comparator<ClaimEntryDetailParcelable> INDEX_COMPARATOR = Comparators.comparingInt(ClaimEntryDetailParcelable::getIndex);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null Bundle means a fresh start; otherwise the header and list saved in
        // onSaveInstanceState are taken back as they are.
        if (savedInstanceState == null) {
            claimEntryParcelable = new ClaimEntryParcelable();
            if (getArguments() != null) {
                // The "" default means a missing argument still yields an empty UUID, which is the
                // new-claim case.
                claimEntryParcelable.setClaimUUID(getArguments().getString(ARG_CLAIM_UUID, ""));
            }
            claimEntryDetailParcelables = new ArrayList<>();
        } else {
            claimEntryParcelable = savedInstanceState.getParcelable(SAVED_CLAIM_ENTRY_PARCELABLE);
            claimEntryDetailParcelables = savedInstanceState.getParcelableArrayList(SAVED_CLAIM_ENTRY_DETAIL_PARCELABLES);
        }

        mAdapter = new ClaimAdapter(INDEX_COMPARATOR);
        // A long press on a row opens the edit/delete popup for that row.
        mAdapter.setOnEntryClickListener(this::showPopupMenu);

        // Read once per creation, with "" when nothing was saved.
        mClaimTypeString = mSharedPreferences.getString(getString(R.string.saved_claim_types), "");
    }

    /**
     * The host receives a new ClaimEntryDetailParcelable built from the selected entry, not the
     * adapter's own object, together with the row position it should give back to
     * updateClaimEntry.
     */
    private void showPopupMenu(View v, ClaimEntryDetailParcelable selectedEntry, final int position) {
        final ClaimEntryDetailParcelable entryCopy = new ClaimEntryDetailParcelable(selectedEntry);
        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.popup_apply_claim, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.action_edit) {
                mListener.onEditClaimEntry(entryCopy, mClaimTypeString, position);
            } else if (itemId == R.id.action_delete) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Confirm delete?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // position is the adapter's sorted position used as an index into the
                            // backing list, so this depends on that list being in the same order
                            // as the adapter; the adapter and total are then rebuilt from the
                            // list.
                            claimEntryDetailParcelables.remove(position);
                            mAdapter.replaceAll(claimEntryDetailParcelables);
                            updateClaimTotal();
                        })
                        .show();
            }
            // Both menu items are reported as handled.
            return true;
        });

        popupMenu.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mBaseView = inflater.inflate(R.layout.fragment_eclaim_apply_claim, container, false);

        mProgressBar = (MaterialProgressBar) mBaseView.findViewById(R.id.apply_claim_progress);
        mEntryEmployee = (EntryFieldView) mBaseView.findViewById(R.id.apply_claim_employee);
        // No UUID means the claim has no employee on record yet, so the field is hidden.
        if (TextUtils.isEmpty(claimEntryParcelable.getClaimUUID())) {
            mBaseView.findViewById(R.id.apply_claim_employee).setVisibility(View.GONE);
        }
        mFormProject = (FormTextView) mBaseView.findViewById(R.id.apply_claim_project);
        mFormProject.setValue(claimEntryParcelable.getProjectName());
        mFormProject.setOnClickListener(v -> {
            // Only the request is sent here; the picker opens in populateProjects once the reply
            // reaches onActionComplete, which also hides the progress bar.
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.ECLAIM_GET_CLAIM_PROJECT_TYPE);
            mProgressBar.setVisibility(View.VISIBLE);
        });
        mEntryDateApply = (EntryFieldView) mBaseView.findViewById(R.id.apply_claim_date_apply);
        mEntryClaimNumber = (EntryFieldView) mBaseView.findViewById(R.id.apply_claim_claim_number);
        if (TextUtils.isEmpty(claimEntryParcelable.getClaimUUID())) {
            mBaseView.findViewById(R.id.apply_claim_claim_number).setVisibility(View.GONE);
        }
        mEditTitle = (FormEditView) mBaseView.findViewById(R.id.apply_claim_title);
        mEditRemark = (FormEditView) mBaseView.findViewById(R.id.apply_claim_remark);

        RecyclerView mRecyclerView = (RecyclerView) mBaseView.findViewById(android.R.id.list);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mTextTotal = (TextView) mBaseView.findViewById(R.id.apply_claim_total_total);

        FloatingActionButton mButtonSubmit = (FloatingActionButton) mBaseView.findViewById(R.id.apply_claim_submit);
        // Submission goes ahead only when validateClaim passes.
        mButtonSubmit.setOnClickListener(v -> {
            if (validateClaim()) {
                submitClaim();
            }
        });

        return mBaseView;
    }

    /**
     * Only checks that at least one entry exists; title, remark and project are not checked.
     */
    private boolean validateClaim() {
        if (claimEntryDetailParcelables.isEmpty()) {
            Snackbar.make(mBaseView, "Claim list is empty", Snackbar.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The claim UUID decides the path: none means upload a draft first, and an existing one goes
     * straight to the submit prompt.
     */
    private void submitClaim() {
        // if claim is draft
        if (TextUtils.isEmpty(claimEntryParcelable.getClaimUUID())) {
            submitDraft();
        } else {
            submitEmail();
        }
    }

    /**
     * Sends title, remark, the total as its displayed currency text, the project UUID, and the
     * entries in the adapter's sorted order; the progress bar stays up until onActionComplete
     * hides it.
     */
    private void submitDraft() {
        new AlertDialog.Builder(getContext())
                .setTitle("Save as draft?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    mServerActionHelper.uploadClaim(
                            mEditTitle.getValue().toString(),
                            mEditRemark.getValue().toString(),
                            mTextTotal.getText().toString(),
                            claimEntryParcelable.getProjectUuid(),
                            mAdapter.getClaimEntries());
                    mProgressBar.setVisibility(View.VISIBLE);
                })
                .show();
    }

    /**
     * Used both for existing claims and right after a draft upload succeeds; declining calls
     * onSubmitDraftComplete so the host can move on with the claim left unsubmitted.
     */
    private void submitEmail() {
        new AlertDialog.Builder(getContext())
                .setTitle("Submit claim?")
                .setNegativeButton(android.R.string.no, (dialog, which) -> mListener.onSubmitDraftComplete())
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // Sends the action label "Submit" along with the claim UUID; the reply is
                    // handled in the ECLAIM_SUBMIT_CLAIM case.
                    mServerActionHelper.getAction(ServerActionHelper.ServerAction.ECLAIM_SUBMIT_CLAIM,
                            "Submit", claimEntryParcelable.getClaimUUID());
                    mProgressBar.setVisibility(View.VISIBLE);
                })
                .show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered with the view's lifecycle owner at RESUMED, so the menu is live only while
        // the fragment is resumed and is removed when the view is destroyed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(final Menu menu, final MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.apply_claim, menu);
            }

            @Override
            public boolean onMenuItemSelected(final MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_add_claim) {
                    // The new entry's index follows the highest one, so it stays unique after a
                    // delete and the index order keeps matching the list order.
                    int nextIndex = 0;
                    for (ClaimEntryDetailParcelable entry : claimEntryDetailParcelables) {
                        nextIndex = Math.max(nextIndex, entry.getIndex() + 1);
                    }
                    // For example, entries with indices 0, 1 and 3 give nextIndex 4; an empty list
                    // gives 0.
                    mListener.onAddClaimEntry(mClaimTypeString, nextIndex);
                }
                // Returns false even for the add item, so the selection is not reported as
                // consumed.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Entries that the host added or replaced while this fragment was paused reach the adapter and
     * total only here, because addClaimEntry and updateClaimEntry change the list alone.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateFields();
        mAdapter.replaceAll(claimEntryDetailParcelables);
        // The type map is set on each resume, before rows can be rebound with it.
        mAdapter.setClaimTypeMap(populateMap(mClaimTypeString));
        updateClaimTotal();

        // Loads an existing claim only while its claim number is empty; once ECLAIM_EDIT fills the
        // number, later resumes skip the reload and keep local changes.
        if (!TextUtils.isEmpty(claimEntryParcelable.getClaimUUID()) && TextUtils.isEmpty(claimEntryParcelable.getClaimNumber())) {
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.ECLAIM_EDIT, claimEntryParcelable.getClaimUUID());
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVED_CLAIM_ENTRY_PARCELABLE, claimEntryParcelable);
        // The raw cast holds because the list is either created as an ArrayList in onCreate or
        // comes from getParcelableArrayList, which returns an ArrayList.
        outState.putParcelableArrayList(SAVED_CLAIM_ENTRY_DETAIL_PARCELABLES, (ArrayList) claimEntryDetailParcelables);
    }

    /**
     * Copies the typed title and remark into the header so the updateFields call in onResume shows
     * them again instead of older values, and so they go into the saved state.
     */
    @Override
    public void onPause() {
        super.onPause();

        claimEntryParcelable.setTitle(mEditTitle.getValue().toString());
        claimEntryParcelable.setRemark(mEditRemark.getValue().toString());
    }

    /**
     * Only appends; the caller supplies the index (from onAddClaimEntry's nextIndex), and the row
     * appears on the next onResume.
     */
    public void addClaimEntry(ClaimEntryDetailParcelable claimEntryDetailParcelable) {
        claimEntryDetailParcelables.add(claimEntryDetailParcelable);
    }

    /**
     * Sums each entry's total; an empty list shows a formatted zero.
     */
    private void updateClaimTotal() {
        double total = 0;
        for (final ClaimEntryDetailParcelable claimEntryDetailParcelable : claimEntryDetailParcelables) {
            total += claimEntryDetailParcelable.getTotal();
        }
        mTextTotal.setText(FormatHelper.CURRENCY.format(total));
    }

    /**
     * position is the value passed to onEditClaimEntry; the list changes now, and the adapter
     * catches up on the next onResume.
     */
    public void updateClaimEntry(ClaimEntryDetailParcelable claimEntryDetailParcelable, int position) {
        claimEntryDetailParcelables.set(position, claimEntryDetailParcelable);
    }

    /**
     * Every branch that showed the progress bar hides it, except ECLAIM_EDIT, which chains into
     * ECLAIM_EDIT_DETAIL and leaves the bar up until that reply arrives.
     */
    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        switch (serverAction) {
            case ECLAIM_GET_CLAIM_PROJECT_TYPE:
                populateProjects(result);
                mProgressBar.setVisibility(View.GONE);
                break;
            case ECLAIM_APPLY_CLAIM:
                mProgressBar.setVisibility(View.GONE);
                if (result.contains(STRING_SUCCESS)) {
                    // A reply such as "SUCCESS 123" becomes the UUID "123", which turns the claim
                    // into an existing one so submitEmail can send it.
                    claimEntryParcelable.setClaimUUID(result.replace(STRING_SUCCESS, "").trim());
                    submitEmail();
                } else {
                    System.out.println(result);
                    new AlertDialog.Builder(getContext()).setTitle(result).setPositiveButton(android.R.string.ok, null).show();
                }
                break;
            case ECLAIM_SUBMIT_CLAIM:
                mProgressBar.setVisibility(View.GONE);
                // Fails on an empty reply or one without the marker; an empty reply gets a default
                // title, and otherwise the server text itself is shown.
                if (TextUtils.isEmpty(result) || !result.contains(STRING_SUCCESS)) {
                    result = TextUtils.isEmpty(result) ? "Claim not submitted" : result;
                    new AlertDialog.Builder(getContext()).setTitle(result).setPositiveButton(android.R.string.ok, null).show();
                } else {
                    // Not cancelable, so the only way out is OK, which always calls the host's
                    // onSubmitClaim.
                    new AlertDialog.Builder(getContext())
                            .setTitle("Claim submitted")
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> mListener.onSubmitClaim())
                            .setCancelable(false)
                            .show();
                }
                break;
            case ECLAIM_EDIT:
                // Only the first record of the reply is used for the header.
                String[] claimEntry = FormatHelper.splitLevel2InputString(result);
                populateClaimEntryParcelable(claimEntry[0]);
                updateFields();
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.ECLAIM_EDIT_DETAIL, claimEntryParcelable.getClaimUUID());
                break;
            case ECLAIM_EDIT_DETAIL:
                populateClaimEntryDetailParcelables(result);
                mProgressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    // Show a project picker built from the server's project list
    private void populateProjects(String result) {
        // Each record's field 0 is the project id and field 1 its name; the two lists stay
        // parallel, and both start with an empty entry, so picking the first row sets the name and
        // UUID to "".
        String[] allProjects = FormatHelper.splitLevel2InputString(result);
        List<String> projectStrings = new ArrayList<>();
        projectStrings.add("");
        List<String> projectIdStrings = new ArrayList<>();
        projectIdStrings.add("");

        for (String projectString : allProjects) {
            String[] projects = FormatHelper.splitInputString(projectString);
            projectStrings.add(projects[1]);
            projectIdStrings.add(projects[0]);
        }

        new AlertDialog.Builder(getContext())
                .setTitle("Select Project")
                .setItems(projectStrings.toArray(new String[0]), (dialog, which) -> {
                    // which indexes both lists, so a name and its id always come from the same
                    // record.
                    claimEntryParcelable.setProjectName(projectStrings.get(which));
                    claimEntryParcelable.setProjectUuid(projectIdStrings.get(which));
                    mFormProject.setValue(claimEntryParcelable.getProjectName());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Positional fields: 0 employee, 1 claim number, 4 title, 6 date applied; the others are not
     * read, and remark and project are left as they were.
     */
    private void populateClaimEntryParcelable(String result) {
        String[] values = FormatHelper.splitInputString(result);
        claimEntryParcelable.setEmployee(values[0]);
        claimEntryParcelable.setDateApply(FormatHelper.convertStringToDate(values[6]));
        claimEntryParcelable.setClaimNumber(values[1]);
        claimEntryParcelable.setTitle(values[4]);
    }

    /**
     * Replaces all local entries with the server's, giving them indices 0, 1, 2 in reply order, so
     * the next added entry continues after the last; the OT flag is always set to false, and
     * fields 6 and 7 are parsed as currency.
     */
    private void populateClaimEntryDetailParcelables(String result) {
        String[] claimEntryDetails = FormatHelper.splitLevel2InputString(result);
        claimEntryDetailParcelables.clear();
        int index = 0;
        for (String claimEntryDetail : claimEntryDetails) {
            String[] values = FormatHelper.splitInputString(claimEntryDetail);
            ClaimEntryDetailParcelable claimEntryDetailParcelable = new ClaimEntryDetailParcelable(
                    index,
                    FormatHelper.convertStringToDate(values[2]),
                    FormatHelper.convertStringToDate(values[3]),
                    values[4],
                    false,
                    values[11],
                    values[8],
                    values[9],
                    values[10],
                    FormatHelper.parseCurrency(values[6]).doubleValue(),
                    FormatHelper.parseCurrency(values[7]).doubleValue()
            );
            claimEntryDetailParcelables.add(claimEntryDetailParcelable);
            index++;
        }
        mAdapter.replaceAll(claimEntryDetailParcelables);
        updateClaimTotal();
    }

    /**
     * Writes every header field into its view; called from onResume and after ECLAIM_EDIT fills
     * the header.
     */
    private void updateFields() {
        mEntryEmployee.setValue(claimEntryParcelable.getEmployee());
        mFormProject.setValue(claimEntryParcelable.getProjectName());
        mEntryDateApply.setValue(FormatHelper.formatInputDate(claimEntryParcelable.getDateApply()));
        mEntryClaimNumber.setValue(claimEntryParcelable.getClaimNumber());
        mEditTitle.setValue(claimEntryParcelable.getTitle());
        mEditRemark.setValue(claimEntryParcelable.getRemark());
    }

    /**
     * Each record maps field 0 to field 1; if a key appears twice, the later record wins.
     */
    private Map<String, String> populateMap(String inputString) {
        Map<String, String> resultMap = new HashMap<>();
        String[] splitSubString = FormatHelper.splitLevel2InputString(inputString);
        for (String subString : splitSubString) {
            String[] values = FormatHelper.splitInputString(subString);
            resultMap.put(values[0], values[1]);
        }
        return resultMap;
    }

    /**
     * Contract the host activity must fulfil; onAttach enforces it.
     */
    interface OnOptionClickListener {
        void onAddClaimEntry(String claimTypeString, int nextIndex);

        void onEditClaimEntry(ClaimEntryDetailParcelable selectedEntry, String claimTypeString, int position);

        void onSubmitDraftComplete();

        void onSubmitClaim();
    }

    /**
     * Keeps rows in a SortedList ordered by the given comparator, and reports list changes to the
     * RecyclerView through the callback below.
     */
    private static class ClaimAdapter extends SortedListAdapter<ClaimAdapter.ClaimViewHolder, ClaimEntryDetailParcelable> implements View.OnLongClickListener {

        private Map<String, String> claimTypeMap;

        private OnEntryClickListener onEntryClickListener;

        public ClaimAdapter(Comparator<ClaimEntryDetailParcelable> comparator) {
            super();
            mSortedList = new SortedList<>(ClaimEntryDetailParcelable.class, new SortedList.Callback<ClaimEntryDetailParcelable>() {
                @Override
                public int compare(ClaimEntryDetailParcelable o1, ClaimEntryDetailParcelable o2) {
                    return comparator.compare(o1, o2);
                }

                @Override
                public void onInserted(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeChanged(position, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    notifyItemMoved(fromPosition, toPosition);
                }

                @Override
                public boolean areItemsTheSame(ClaimEntryDetailParcelable item1, ClaimEntryDetailParcelable item2) {
                    // Identity by reference: rows stay matched across replaceAll only while the
                    // same objects come back, while a replaced object counts as a removal plus an
                    // insertion.
                    return item1 == item2;
                }

                @Override
                public boolean areContentsTheSame(ClaimEntryDetailParcelable oldItem, ClaimEntryDetailParcelable newItem) {
                    return oldItem.equals(newItem);
                }
            });
        }

        /**
         * Returns a new list in sorted order, which is the order a draft upload uses.
         */
        public List<ClaimEntryDetailParcelable> getClaimEntries() {
            List<ClaimEntryDetailParcelable> claimEntryDetailParcelables = new ArrayList<>();
            for (int i = 0; i < mSortedList.size(); i++) {
                claimEntryDetailParcelables.add(mSortedList.get(i));
            }
            return claimEntryDetailParcelables;
        }

        void setClaimTypeMap(Map<String, String> claimTypeMap) {
            this.claimTypeMap = claimTypeMap;
        }

        void setOnEntryClickListener(OnEntryClickListener onEntryClickListener) {
            this.onEntryClickListener = onEntryClickListener;
        }

        @Override
        public ClaimViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_eclaim_apply_claim_entry, parent, false);
            v.setOnLongClickListener(this);
            return new ClaimViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ClaimViewHolder holder, int position) {
            // Looks up the label for the entry's type code; a code missing from the map shows a
            // null label.
            String claimType = claimTypeMap.get((mSortedList.get(position)).getClaimType());
            holder.bindData(mSortedList.get(position), claimType);
        }

        @Override
        public boolean onLongClick(View v) {
            if (onEntryClickListener != null) {
                // The row's parent is cast to the RecyclerView to find its layout position, which
                // can be NO_POSITION during layout changes and is skipped then.
                RecyclerView recyclerView = (RecyclerView) v.getParent();
                int position = recyclerView.getChildLayoutPosition(v);
                if (position != RecyclerView.NO_POSITION) {
                    onEntryClickListener.onEntryLongClick(v, mSortedList.get(position), position);
                }
            }
            // Returning false leaves the long click unconsumed.
            return false;
        }

        interface OnEntryClickListener {
            void onEntryLongClick(View v, ClaimEntryDetailParcelable selectedEntry, int position);
        }

        static class ClaimViewHolder extends RecyclerView.ViewHolder {
            final TextView textClaimType;
            final TextView textDescription;
            final EntryFieldView entryDateFrom;
            final EntryFieldView entryDateTo;
            final EntryFieldView entryIsOT;
            final EntryFieldView entryAttachment;
            final EntryFieldView entryAmount;
            final EntryFieldView entryTax;
            final EntryFieldView entryTotal;

            ClaimViewHolder(View v) {
                super(v);
                textClaimType = (TextView) v.findViewById(R.id.apply_claim_type);
                textDescription = (TextView) v.findViewById(R.id.apply_claim_description);
                entryDateFrom = (EntryFieldView) v.findViewById(R.id.apply_claim_date_from);
                entryDateTo = (EntryFieldView) v.findViewById(R.id.apply_claim_date_to);
                entryIsOT = (EntryFieldView) v.findViewById(R.id.apply_claim_ot);
                entryAttachment = (EntryFieldView) v.findViewById(R.id.apply_claim_attachment);
                entryAmount = (EntryFieldView) v.findViewById(R.id.apply_claim_amount);
                entryTax = (EntryFieldView) v.findViewById(R.id.apply_claim_tax);
                entryTotal = (EntryFieldView) v.findViewById(R.id.apply_claim_total);
            }

            void bindData(ClaimEntryDetailParcelable claimEntryDetailParcelable, String claimType) {
                textClaimType.setText(claimType);
                // The description line is hidden when empty, so rows without one take less space.
                if (TextUtils.isEmpty(claimEntryDetailParcelable.getDescription())) {
                    textDescription.setVisibility(View.GONE);
                } else {
                    textDescription.setVisibility(View.VISIBLE);
                }
                textDescription.setText(claimEntryDetailParcelable.getDescription());
                entryDateFrom.setValue(FormatHelper.DATE_DISPLAY.format(claimEntryDetailParcelable.getDateFrom()));
                entryDateTo.setValue(FormatHelper.DATE_DISPLAY.format(claimEntryDetailParcelable.getDateTo()));
                entryIsOT.setValue(claimEntryDetailParcelable.isOT() ? "OT? Yes" : "OT? No");
                // Counts the non-empty of the three attachment paths; for example, paths 1 and 3
                // set gives "2".
                int attachmentCount = 0;
                if (!TextUtils.isEmpty(claimEntryDetailParcelable.getAttachmentPath1())) {
                    attachmentCount++;
                }
                if (!TextUtils.isEmpty(claimEntryDetailParcelable.getAttachmentPath2())) {
                    attachmentCount++;
                }
                if (!TextUtils.isEmpty(claimEntryDetailParcelable.getAttachmentPath3())) {
                    attachmentCount++;
                }
                entryAttachment.setValue(String.format("%s", attachmentCount));
                entryAmount.setValue(FormatHelper.CURRENCY.format(claimEntryDetailParcelable.getAmount()));
                entryTax.setValue(FormatHelper.CURRENCY.format(claimEntryDetailParcelable.getTax()));
                entryTotal.setValue(FormatHelper.CURRENCY.format(claimEntryDetailParcelable.getTotal()));
            }
        }
    }
}
