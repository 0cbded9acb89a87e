/*
 * Provides the Download tab of a quotation. Its button asks the server for the quotation PDF,
 * using the identifier the hosting activity received in its intent, and when that request reports
 * success the returned text is opened through a view intent. Results for other actions, and failed
 * ones, are ignored here.
 */
package com.privirex.bizcloud.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailFragment;
import com.privirex.bizcloud.helper.ServerActionHelper;

public class QuotationDetailDownloadFragment extends DetailFragment {
    private static final String TITLE = "Download";

    private Button mButtonDownload;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_activity_quotation_download, container, false);
        mButtonDownload = (Button) view.findViewById(R.id.button_download);

        mButtonDownload.setOnClickListener(v -> {
                    // The identifier is read from the hosting activity's intent extra under the
                    // DetailFragment input key; if that extra is absent, getStringExtra yields
                    // null and null is sent.
                    mServerActionHelper.getAction(ServerActionHelper.ServerAction.ACTIVITY_QUOTATION_PDF,
                            requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY")
                    );

                }
        );
        return view;
    }

    @Override
    public String getTitle() {
        // Fixed tab label used by the pager.
        return TITLE;
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // A successful result is treated as a URI and handed to whatever app views it. If no app
        // can handle the URI, startActivity throws ActivityNotFoundException.
        if (serverAction == ServerActionHelper.ServerAction.ACTIVITY_QUOTATION_PDF && isSuccess) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(result));
            startActivity(intent);
        }
    }
}
