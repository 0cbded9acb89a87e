/*
 * Shows the details of one department. onCreate reads the department id from the launching intent
 * and, when the id is non-empty, asks mServerActionHelper for DEPARTMENT_DETAILS. onActionComplete
 * then writes the reply text into the department_details view.
 */
package com.privirex.bizcloud;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.TextView;

import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.ServerActionHelper;

public class DepartmentDetailActivity extends BaseActivity {

    /**
     * Intent extra key that callers set to the id of the department to show.
     */
    public static final String DEPARTMENT_ID = "com.privirex.bizcloud.DepartmentDetailActivity.DEPARTMENT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department_detail);
        String mDepartmentId = getIntent().getStringExtra(DEPARTMENT_ID);
        // With a missing or empty id, no request is sent and the view keeps whatever text the
        // layout gives it.
        if (!TextUtils.isEmpty(mDepartmentId)) {
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.DEPARTMENT_DETAILS, mDepartmentId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.department_detail, menu);
        return true;
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // The superclass handler runs first, so any shared handling in BaseActivity happens before
        // this screen updates its view.
        super.onActionComplete(serverAction, result, isSuccess);
        if (serverAction == ServerActionHelper.ServerAction.DEPARTMENT_DETAILS) {
            TextView departmentDetailView = findViewById(R.id.department_details);
            if (departmentDetailView != null) {
                // The raw reply is shown as it arrives, whatever the value of isSuccess.
                departmentDetailView.setText(result);
            }
        }
    }
}
