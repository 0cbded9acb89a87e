/*
 * Shows one filter row whose button opens a picker screen and keeps what was picked. A click
 * chooses one of three picker activities from the TableFilter argument, and each picker has its
 * own result launcher registered in onAttach. When a picker returns data with the expected extras,
 * its callback writes the filter value into the inherited value field and puts a readable label on
 * the button. The stored value and the label can differ: for employee IDs and branches the value
 * is an ID or UUID while the label is a name.
 */
package com.privirex.bizcloud.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.privirex.bizcloud.R;

public class FilterPickFragment extends FilterBaseFragment {
    public static final String TABLE_FILTER = "com.privirex.bizcloud.FilterPick.TABLE_FILTER";
    /**
     * Decides which picker the button opens; read from the arguments in onCreateView.
     */
    private FilterActivity.TableFilter tableFilter;

    private ActivityResultLauncher<Intent> pickEmployeeLauncher;
    private ActivityResultLauncher<Intent> pickEmployeeIDLauncher;
    private ActivityResultLauncher<Intent> pickBranchLauncher;

    /**
     * The launchers are registered here because the Activity Result API only allows registration
     * before the fragment is created; registering later, such as inside the click listener, throws
     * IllegalStateException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        pickEmployeeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled pick, or one with no data, leaves both value and the button text
            // unchanged.
            if (result.getResultCode() == Activity.RESULT_CANCELED || result.getData() == null) {
                return;
            }
            if (result.getData().hasExtra("com.privirex.bizcloud.PickEmployeeActivity.EMPLOYEE")) {
                value = result.getData().getStringExtra("com.privirex.bizcloud.PickEmployeeActivity.EMPLOYEE");
                button.setText(value);
            }
        });
        // Employee ID pick: the ID becomes value and the EMPLOYEE extra becomes the label, so the
        // button shows a name while the filter carries the ID.
        pickEmployeeIDLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_CANCELED || result.getData() == null) {
                return;
            }
            if (result.getData().hasExtra("com.privirex.bizcloud.PickEmployeeIDActivity.EMPLOYEE_ID")) {
                value = result.getData().getStringExtra("com.privirex.bizcloud.PickEmployeeIDActivity.EMPLOYEE_ID");
                button.setText(result.getData().getStringExtra("com.privirex.bizcloud.PickEmployeeIDActivity.EMPLOYEE"));
            }
        });
        // A branch pick needs both extras that PickBranchActivity sets; the UUID is stored and the
        // branch name is shown.
        pickBranchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_CANCELED || result.getData() == null) {
                return;
            }
            if (result.getData().hasExtra(PickBranchActivity.BRANCH_NAME) && result.getData().hasExtra(PickBranchActivity.BRANCH_UUID)) {
                value = result.getData().getStringExtra(PickBranchActivity.BRANCH_UUID);
                button.setText(result.getData().getStringExtra(PickBranchActivity.BRANCH_NAME));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The TableFilter argument picks which launcher the click uses.
        tableFilter = (FilterActivity.TableFilter) requireArguments().getSerializable(TABLE_FILTER);

        View rootView = inflater.inflate(R.layout.activity_filter_row, container, false);

        TextView textTitle = rootView.findViewById(R.id.filter_title);
        textTitle.setText(requireArguments().getString("com.privirex.bizcloud.filter.FilterBase.ARG_PARAMETER"));

        button = rootView.findViewById(R.id.filter_button);
        button.setOnClickListener(view -> {
            // Only the listed filters open a picker; for any other TableFilter value the click
            // does nothing.
            switch (tableFilter) {
                case EMPLOYEE_ID_ELEAVE_TRANSACTION:
                case EMPLOYEE_ID: {
                    Intent intent = new Intent(getActivity(), PickEmployeeIDActivity.class);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    pickEmployeeIDLauncher.launch(intent);
                    // Called right after launch so the picker slides in from the bottom;
                    // PickBranchActivity plays the reverse slide when it finishes.
                    requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                    break;
                }
                case EMPLOYEE:
                case NAME: {
                    Intent intent = new Intent(getActivity(), PickEmployeeActivity.class);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    pickEmployeeLauncher.launch(intent);
                    requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                    break;
                }
                case BRANCH: {
                    Intent intent = new Intent(getActivity(), PickBranchActivity.class);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    pickBranchLauncher.launch(intent);
                    requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                    break;
                }
            }
        });

        return rootView;
    }
}
