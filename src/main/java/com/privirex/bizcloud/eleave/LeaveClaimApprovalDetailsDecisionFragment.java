/*
 * Shows one leave claim to an approver, lets them pick a decision and an optional reject reason,
 * and submits it. On resume it either asks the inherited server helper for the claim detail or
 * redraws from reply strings saved across recreation. A usable detail reply is stored, drawn into
 * the entry fields, and then triggers the approval-list request, whose reply fills a sorted
 * RecyclerView adapter. The two raw reply strings are the only saved state: written in
 * onSaveInstanceState and read back in onCreate. The submit reply goes to the host activity
 * through OnButtonSelectedListener, which the host must implement.
 */
package com.privirex.bizcloud.eleave;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailFragment;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper.ServerAction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import java9.util.Comparators;

public class LeaveClaimApprovalDetailsDecisionFragment extends DetailFragment {
  private static final String TITLE = "Decision";

  /**
   * Bundle keys for the raw detail and approval-list replies; the same constants are used to write
   * and to read, so their text only has to be unique.
   */
  private static final String SAVED_DETAILS = "com.privirex.bizcoud.eleave.LeaveClaimApprovalDetailDecisionFragment.SAVED_DETAILS";
  private static final String SAVED_APPROVAL_LEVELS = "com.privirex.bizcoud.eleave.LeaveClaimApprovalDetailDecisionFragment.SAVED_APPROVAL_LEVELS";

  /**
   * Orders rows by level as plain strings, so ordering is character by character: levels "1",
   * "10", "2" sort in that order.
   */
  private static final Comparator<ApprovalLevel> ALPHABETICAL_COMPARATOR =
      Comparators.comparing(ApprovalLevel::getLevel);

  private EntryFieldView mEntryApprovalName;
  private EntryFieldView mEntryLeaveApplicant;
  private EntryFieldView mEntryLeaveType;
  private EntryFieldView mEntryFromDate;
  private EntryFieldView mEntryToDate;
  private EntryFieldView mEntryLeaveReason;
  private EntryFieldView mEntryReliefPersonnel;
  private EntryFieldView mEntryContactNumber;
  private EntryFieldView mEntryAttachment;
  private RecyclerView mRecyclerView;
  private FormSpinnerView mSpinnerDecision;
  private EditText mEditRejectReason;
  private ProgressBar mProgressBar;

  /**
   * Link opened by the attachment field; while it is empty, taps on that field do nothing.
   */
  private String attachmentURL;

  /**
   * Raw server replies, kept so the screen can be redrawn without refetching; an empty string
   * means the reply has not been received or accepted.
   */
  private String savedDetails = "";
  private String savedApprovalLevels = "";

  /**
   * Created once in onCreate rather than in onCreateView, so the same sorted contents are
   * reattached when the view is rebuilt.
   */
  private ApprovalLevelAdapter mAdapter;

  private OnButtonSelectedListener mListener;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      // The cast fails when the host does not implement the listener; it is rethrown naming the
      // host, so the fragment never attaches to a host that could not receive submit replies.
      mListener = (OnButtonSelectedListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context + " must implement " + OnButtonSelectedListener.class.getName());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      // getString gives null when a key is absent; onResume tests with TextUtils.isEmpty, which
      // treats null like empty, so a missing key leads to a fresh fetch.
      savedDetails = savedInstanceState.getString(SAVED_DETAILS);
      savedApprovalLevels = savedInstanceState.getString(SAVED_APPROVAL_LEVELS);
    }

    mAdapter = new ApprovalLevelAdapter(ALPHABETICAL_COMPARATOR);

    attachmentURL = "";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_eleave_leave_claim_approval_decision, container, false);

    mProgressBar = view.findViewById(R.id.leave_claim_approval_progress);
    mEntryApprovalName = view.findViewById(R.id.leave_claim_approval_detail_approval_name);
    mEntryLeaveApplicant = view.findViewById(R.id.leave_claim_approval_detail_leave_applicant);
    mEntryLeaveType = view.findViewById(R.id.leave_claim_approval_detail_leave_type);
    mEntryFromDate = view.findViewById(R.id.leave_claim_approval_detail_date_from);
    mEntryToDate = view.findViewById(R.id.leave_claim_approval_detail_date_to);
    mEntryLeaveReason = view.findViewById(R.id.leave_claim_approval_detail_leave_reason);
    mEntryReliefPersonnel = view.findViewById(R.id.leave_claim_approval_detail_relief_personnel);
    mEntryContactNumber = view.findViewById(R.id.leave_claim_approval_detail_contact_number);
    mEntryAttachment = view.findViewById(R.id.leave_claim_approval_detail_attachment);
    // Opens the attachment with whatever app handles ACTION_VIEW for the URL; before details are
    // drawn the URL is empty and the tap is ignored.
    mEntryAttachment.setOnClickListener(view1 -> {
      if (!attachmentURL.isEmpty()) {
        Intent viewAttachment = new Intent(Intent.ACTION_VIEW, Uri.parse(attachmentURL));
        startActivity(viewAttachment);
      }
    });

    mRecyclerView = view.findViewById(android.R.id.list);

    mSpinnerDecision = view.findViewById(R.id.leave_claim_approval_decision);
    ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<>(requireActivity(), R.layout.spinner_item_new,
        requireActivity().getResources().getStringArray(R.array.spinner_leave_claim_approval_decision));
    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mSpinnerDecision.setAdapter(spinnerAdapter);

    mEditRejectReason = view.findViewById(R.id.leave_claim_approval_reject_reason);

    Button buttonDecision = view.findViewById(R.id.leave_claim_approval_submit);
    // Shows the progress bar and sends the claim id from the activity's intent extra, the selected
    // decision and the reject-reason text, which may be empty; the bar is hidden when the
    // ELEAVE_LEAVE_CLAIM_DETAIL_SUBMIT reply reaches onActionComplete.
    buttonDecision.setOnClickListener(v -> {
      mProgressBar.setVisibility(View.VISIBLE);
      mServerActionHelper.submitLeaveClaim(requireActivity().getIntent()
              .getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY"), mSpinnerDecision.getSelectedValue(),
          mEditRejectReason.getText().toString());
    });

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // An empty saved string means no details have been loaded yet, so both fetches start.
    // Otherwise the restored details are shown without a server call, for example after rotation,
    // and the approval list is shown from its saved string or fetched again if it had not arrived.
    if (TextUtils.isEmpty(savedDetails)) {
      mServerActionHelper.getAction(ServerAction.ELEAVE_LEAVE_CLAIM_DETAIL,
          requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY"));
      mProgressBar.setVisibility(View.VISIBLE);
    } else {
      populateDetails(savedDetails);
      if (TextUtils.isEmpty(savedApprovalLevels)) {
        mServerActionHelper.getAction(ServerAction.ELEAVE_LEAVE_CLAIM_DETAIL_APPROVAL_LIST,
            requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY"));
        mProgressBar.setVisibility(View.VISIBLE);
      } else {
        populateApprovalList(savedApprovalLevels);
      }
    }

    // The adapter and layout manager are attached only when missing, so the scroll position is
    // kept. The adapter is created once in onCreate, so its sorted contents survive view recreation.
    if (mRecyclerView.getAdapter() != mAdapter) {
      mRecyclerView.setAdapter(mAdapter);
    }
    if (mRecyclerView.getLayoutManager() == null) {
      mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only the raw replies are saved; fields and list are rebuilt from them in the next onResume.
    outState.putString(SAVED_DETAILS, savedDetails);
    outState.putString(SAVED_APPROVAL_LEVELS, savedApprovalLevels);
  }

  @Override
  public String getTitle() {
    return TITLE;
  }

  @Override
  public void onActionComplete(ServerAction serverAction, String result, boolean success) {
    switch (serverAction) {
      case ELEAVE_LEAVE_CLAIM_DETAIL:
        // A reply that is not a detail record (error text, or empty for an unknown id) is neither
        // kept nor shown.
        if (!success || FormatHelper.splitInputString(result.replace("(^|^)", "")).length < DetailColumn.values().length) {
          mProgressBar.setVisibility(View.GONE);
          break;
        }
        // Stored only after the length check, so populateDetails can later index every column
        // without checking again. The list request is chained here so it goes out only after a
        // usable record, and the progress bar stays visible until that reply arrives.
        savedDetails = result;
        populateDetails(result);
        mServerActionHelper.getAction(ServerAction.ELEAVE_LEAVE_CLAIM_DETAIL_APPROVAL_LIST,
            requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY"));
        break;
      case ELEAVE_LEAVE_CLAIM_DETAIL_APPROVAL_LIST:
        // Stored and drawn without testing success; rows that split into fewer than two fields are
        // skipped in populateApprovalList, so such a reply leaves the list empty.
        savedApprovalLevels = result;
        populateApprovalList(result);
        mProgressBar.setVisibility(View.GONE);
        break;
      case ELEAVE_LEAVE_CLAIM_DETAIL_SUBMIT:
        // A reply arriving after the fragment has detached has no activity to post to and is
        // dropped; otherwise the progress update and listener call are posted to the UI thread.
        FragmentActivity activity = getActivity();
        if (activity == null) {
          break;
        }
        activity.runOnUiThread(() -> {
          mProgressBar.setVisibility(View.GONE);
          mListener.onResponseReceived(result);
        });
        break;
      default:
        break;
    }

    // The base class is called for every action, including those not matched above.
    super.onActionComplete(serverAction, result, success);
  }

  private void populateDetails(String valueString) {
    // String.replace is literal, not a regular expression, so every occurrence of that marker is
    // removed before splitting, exactly as in the check in onActionComplete. Indexes come from
    // DetailColumn ordinals, so at least 20 fields are needed; ATTACHMENT_URL is index 19.
    String[] values = FormatHelper.splitInputString(valueString.replace("(^|^)", ""));

    mEntryApprovalName.setValue(values[DetailColumn.APPROVAL_NAME.ordinal()]);
    mEntryLeaveApplicant.setValue(values[DetailColumn.USERNAME.ordinal()]);
    mEntryLeaveType.setValue(values[DetailColumn.LEAVE_TYPE.ordinal()]);
    mEntryFromDate.setValue(values[DetailColumn.FROM_DATE.ordinal()]);
    mEntryToDate.setValue(values[DetailColumn.TO_DATE.ordinal()]);
    mEntryLeaveReason.setValue(values[DetailColumn.REASON.ordinal()]);
    mEntryReliefPersonnel.setValue(values[DetailColumn.RELIEF_PERSON.ordinal()]);
    mEntryContactNumber.setValue(values[DetailColumn.EMERGENCY_CONTACT.ordinal()]);

    attachmentURL = values[DetailColumn.ATTACHMENT_URL.ordinal()];
    // The field shows the view-attachment label only when a URL is present, and is blank
    // otherwise.
    mEntryAttachment.setValue(!attachmentURL.isEmpty() ? getString(R.string.view_attachment) : "");
  }

  private void populateApprovalList(String result) {
    // Splits the reply into rows, then each row into fields; fields after the second are ignored.
    String[] valueStrings = FormatHelper.splitLevel2InputString(result);
    List<ApprovalLevel> approvals = new ArrayList<>();
    for (String valueString : valueStrings) {
      String[] values = FormatHelper.splitInputString(valueString);
      // Each approval row must split into at least two fields, level then username. A shorter row
      // is skipped.
      if (values.length < 2) {
        continue;
      }
      approvals.add(new ApprovalLevel(values[0], values[1]));
    }

    mAdapter.replaceAll(approvals);

    mProgressBar.setVisibility(View.GONE);
  }

  interface OnButtonSelectedListener {
    void onResponseReceived(String result);
  }

  /**
   * Field order of the detail reply: each constant's ordinal is the index of its field after
   * splitting, so adding, removing or reordering constants changes which field each view shows and
   * the minimum length checked in onActionComplete, now 20.
   */
  private enum DetailColumn {
    USERNAME, DAY_COUNT, LEAVE_TYPE, FROM_DATE, TO_DATE, LEAVE_RESUME_DATE,
    APPROVAL_STATUS, DATE_APPLY, EVENT_STATUS_DESCRIPTION, RELIEF_PERSON, EMERGENCY_CONTACT,
    GROUP_EVENT, GROUP_EVENT2, APPROVAL_NAME, LEAVE_TYPE2, GROUP_ID, LEVEL_ID, REASON, LEAVE_BODY,
    ATTACHMENT_URL
  }

  /**
   * Backed by a SortedList kept in comparator order; the callback forwards each list change to the
   * matching RecyclerView notification, so getItemCount and onBindViewHolder read the sorted list
   * directly.
   */
  private static class ApprovalLevelAdapter extends RecyclerView.Adapter<ApprovalLevelAdapter.ApprovalLevelViewHolder> {
    private final Comparator<ApprovalLevel> mComparator;
    /**
     * The callback reaches mComparator through the outer instance; it is assigned in the
     * constructor after this initializer, which is fine because compare only runs once items are
     * added.
     */
    private final SortedList<ApprovalLevel> mSortedList = new SortedList<>(ApprovalLevel.class,
        new SortedList.Callback<ApprovalLevel>() {
          @Override
          public int compare(ApprovalLevel o1, ApprovalLevel o2) {
            return ApprovalLevelAdapter.this.mComparator.compare(o1, o2);
          }

          @Override
          public void onChanged(int position, int count) {
            notifyItemRangeInserted(position, count);
          }

          @Override
          public boolean areContentsTheSame(ApprovalLevel oldItem, ApprovalLevel newItem) {
            return oldItem.equals(newItem);
          }

          @Override
          public boolean areItemsTheSame(ApprovalLevel item1, ApprovalLevel item2) {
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

    public ApprovalLevelAdapter(final Comparator<ApprovalLevel> comparator) {
      mComparator = comparator;
    }

    /**
     * Batched updates hold back notifications until endBatchedUpdates. Iterating from the end
     * means each removal only shifts items already visited. contains tests with equals, which
     * ApprovalLevel inherits from Object, and addAll places each new item at its comparator
     * position.
     */
    public void replaceAll(List<ApprovalLevel> approvals) {
      mSortedList.beginBatchedUpdates();
      for (int i = mSortedList.size() - 1; i >= 0; i--) {
        final ApprovalLevel approvalLevel = mSortedList.get(i);
        if (!approvals.contains(approvalLevel)) {
          mSortedList.remove(approvalLevel);
        }
      }
      mSortedList.addAll(approvals);
      mSortedList.endBatchedUpdates();
    }

    @Override
    public ApprovalLevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Each row reuses the leave-history approval layout, whose level and username fields are
      // looked up in ApprovalLevelViewHolder.
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_eleave_leave_history_detail_approval, parent, false);
      return new ApprovalLevelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ApprovalLevelViewHolder holder, int position) {
      final ApprovalLevel approvalLevel = mSortedList.get(position);
      holder.bindData(approvalLevel);
    }

    @Override
    public int getItemCount() {
      return mSortedList.size();
    }

    /**
     * Looks up the two fields once at creation, so binding a recycled row only sets their values.
     */
    private static class ApprovalLevelViewHolder extends RecyclerView.ViewHolder {
      private final EntryFieldView entryLevel;
      private final EntryFieldView entryUsername;

      public ApprovalLevelViewHolder(View itemView) {
        super(itemView);

        entryLevel = itemView.findViewById(R.id.leave_history_detail_approval_level);
        entryUsername = itemView.findViewById(R.id.leave_history_detail_approval_username);
      }

      public void bindData(ApprovalLevel approvalLevel) {
        entryLevel.setValue(approvalLevel.getLevel());
        entryUsername.setValue(approvalLevel.getUsername());
      }
    }
  }

  /**
   * Immutable level and username pair from one approval row; it does not override equals, so list
   * lookups and comparisons of these objects use identity.
   */
  private static class ApprovalLevel {
    private final String level;
    private final String username;

    public ApprovalLevel(String level, String username) {
      this.level = level;
      this.username = username;
    }

    public String getLevel() {
      return level;
    }

    public String getUsername() {
      return username;
    }
  }
}
