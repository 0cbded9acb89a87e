package com.privirex.bizcloud.eleave;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One application of the leave history: its details, its approval levels and a button to cancel
 * it. LeaveHistoryActivity starts it for a result; RESULT_OK after a cancel reloads that list.
 */
public class LeaveHistoryDetailActivity extends BaseActivity {

    public static final String INTENT_GROUP_EVENT_ID = "com.privirex.bizcloud.eleave.LeaveHistoryDetailActivity.INTENT_GROUP_EVENT_ID";
    private static final String SAVED_DETAILS = "com.privirex.bizcloud.eleave.LeaveHistoryDetailActivity.SAVED_DETAILS";
    private static final String SAVED_APPROVAL_LEVELS = "com.privirex.bizcloud.eleave.LeaveHistoryDetailActivity.SAVED_APPROVAL_LEVELS";

    private String mGroupEventId;
    private String mAttachmentUrl = "";
    /** Raw replies, kept so that a recreated screen shows them without asking again. */
    private String mSavedDetails = "";
    private String mSavedApprovalLevels = "";

    private EntryFieldView[] mEntries;
    private EntryFieldView mEntryAttachment;
    private Button mButtonCancel;
    private RecyclerView mRecyclerApprovalLevels;
    private LeaveApprovalDetailsDecisionFragment.ApprovalLevelAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eleave_leave_history_detail);
        mProgressBar = findViewById(R.id.progress_bar);
        mGroupEventId = getIntent().getStringExtra(INTENT_GROUP_EVENT_ID);
        if (savedInstanceState != null) {
            mSavedDetails = savedInstanceState.getString(SAVED_DETAILS, "");
            mSavedApprovalLevels = savedInstanceState.getString(SAVED_APPROVAL_LEVELS, "");
        }

        // In LeaveHistoryDetailColumn order, up to CREATED_ON.
        mEntries = new EntryFieldView[]{
                findViewById(R.id.leave_history_detail_user_name),
                findViewById(R.id.leave_history_detail_leave_type),
                findViewById(R.id.leave_history_detail_day_type),
                findViewById(R.id.leave_history_detail_day_period),
                findViewById(R.id.leave_history_detail_from),
                findViewById(R.id.leave_history_detail_to),
                findViewById(R.id.leave_history_detail_resume),
                findViewById(R.id.leave_history_detail_days),
                findViewById(R.id.leave_history_detail_status),
                findViewById(R.id.leave_history_detail_reason),
                findViewById(R.id.leave_history_detail_relief_personnel),
                findViewById(R.id.leave_history_detail_emergency_contact),
                findViewById(R.id.leave_history_detail_created_on)
        };
        mEntryAttachment = findViewById(R.id.leave_history_detail_attachment);
        mEntryAttachment.setOnClickListener(v -> {
            if (!mAttachmentUrl.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mAttachmentUrl)));
            }
        });

        mAdapter = new LeaveApprovalDetailsDecisionFragment.ApprovalLevelAdapter(
                (o1, o2) -> o1.getLevel().compareTo(o2.getLevel()));
        mRecyclerApprovalLevels = findViewById(android.R.id.list);
        mRecyclerApprovalLevels.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerApprovalLevels.setAdapter(mAdapter);

        mButtonCancel = findViewById(R.id.leave_history_detail_cancel);
        // Shown once the details say the application can still be canceled.
        mButtonCancel.setVisibility(View.GONE);
        mButtonCancel.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage("Cancel this leave application?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mServerActionHelper.getAction(ServerActionHelper.ServerAction.ELEAVE_LEAVE_HISTORY_CANCEL, mGroupEventId);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show());

        if (TextUtils.isEmpty(mSavedDetails)) {
            mProgressBar.setVisibility(View.VISIBLE);
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.ELEAVE_LEAVE_HISTORY_DETAILS, mGroupEventId);
        } else {
            populateDetails(mSavedDetails);
            // The approval levels are asked for again if they had not arrived before the restore.
            if (TextUtils.isEmpty(mSavedApprovalLevels)) {
                mProgressBar.setVisibility(View.VISIBLE);
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.ELEAVE_LEAVE_HISTORY_APPROVAL, mGroupEventId);
            } else {
                populateApprovalLevels(mSavedApprovalLevels);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_DETAILS, mSavedDetails);
        outState.putString(SAVED_APPROVAL_LEVELS, mSavedApprovalLevels);
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        switch (serverAction) {
            case ELEAVE_LEAVE_HISTORY_DETAILS:
                // The approval levels are asked for once the details are in.
                mSavedDetails = result;
                populateDetails(result);
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.ELEAVE_LEAVE_HISTORY_APPROVAL, mGroupEventId);
                break;
            case ELEAVE_LEAVE_HISTORY_APPROVAL:
                mSavedApprovalLevels = result;
                populateApprovalLevels(result);
                break;
            case ELEAVE_LEAVE_HISTORY_CANCEL:
                mProgressBar.setVisibility(View.GONE);
                // The server's reply is shown as is; closing it returns RESULT_OK so the history
                // list reloads and shows the new status.
                new AlertDialog.Builder(this)
                        .setMessage(result)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(dialog -> {
                            setResult(RESULT_OK);
                            finish();
                            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                        })
                        .show();
                break;
        }
        super.onActionComplete(serverAction, result, isSuccess);
    }

    /**
     * Fills the entries from the one record of ELEAVE_LEAVE_HISTORY_DETAILS. A reply with fewer
     * fields than LeaveHistoryDetailColumn names (e.g. empty for an unknown id) leaves them blank.
     */
    private void populateDetails(String result) {
        String[] values = FormatHelper.splitInputString(result.replace(FormatHelper.DELIMITER_02_STRING, ""));
        if (values.length <= LeaveHistoryDetailColumn.ATTACHMENT.column) {
            return;
        }
        LeaveHistoryDetailColumn[] columns = LeaveHistoryDetailColumn.values();
        for (int i = 0; i < mEntries.length; i++) {
            mEntries[i].setValue(values[columns[i].column]);
        }
        mAttachmentUrl = values[LeaveHistoryDetailColumn.ATTACHMENT.column];
        mEntryAttachment.setValue(!mAttachmentUrl.isEmpty() ? getString(R.string.view_attachment) : "");
        // Nothing is left to cancel once an application is canceled or rejected.
        String status = values[LeaveHistoryDetailColumn.STATUS.column];
        mButtonCancel.setVisibility(status.contentEquals("Canceled") || status.contentEquals("Rejected")
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Each record of ELEAVE_LEAVE_HISTORY_APPROVAL is "level~~username", as in the leave approval
     * screen.
     */
    private void populateApprovalLevels(String result) {
        List<LeaveApprovalDetailsDecisionFragment.ApprovalLevel> approvals = new ArrayList<>();
        for (String record : FormatHelper.splitLevel2InputString(result)) {
            String[] values = FormatHelper.splitInputString(record);
            if (values.length > 1) {
                approvals.add(new LeaveApprovalDetailsDecisionFragment.ApprovalLevel(values[0], values[1]));
            }
        }
        mAdapter.replaceAll(approvals);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Field positions of the ELEAVE_LEAVE_HISTORY_DETAILS record, in display order (the order of
     * mEntries), ATTACHMENT (a URL, may be empty) last.
     */
    private enum LeaveHistoryDetailColumn {
        USER_NAME(0),
        LEAVE_TYPE(1),
        DAY_TYPE(2),
        DAY_PERIOD(3),
        FROM(4),
        TO(5),
        RESUME(6),
        DAYS(7),
        STATUS(8),
        REASON(9),
        RELIEF_PERSONNEL(10),
        EMERGENCY_CONTACT(11),
        CREATED_ON(12),
        ATTACHMENT(13);

        final int column;

        LeaveHistoryDetailColumn(int column) {
            this.column = column;
        }
    }
}
