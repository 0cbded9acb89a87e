/*
 * Lets the user pick one document of a fixed set of image, PDF, CSV and Office types and shows its
 * display name. When the button is pressed, the remark, that name and the document URI go to the
 * server upload action. The picker callback stores the URI in mUri; the upload button does nothing
 * until mUri is set. When the ADMIN_UPLOAD_FILE action completes, its result text is shown in a
 * dialog.
 */
package com.privirex.bizcloud.file;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseActivity;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormTextView;
import com.privirex.bizcloud.helper.ServerActionHelper;

public class UploadFileActivity extends BaseActivity {

    private ActivityResultLauncher<String[]> pickFile;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    private FormTextView mFormSelectFile;
    private FormEditView mEditRemark;
    private Button mButtonUploadFile;

    private Uri mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The picker has to be registered here in onCreate, before the activity is started, as the
        // Activity Result API requires.
        super.onCreate(savedInstanceState);
        // Set Activity layout
        setContentView(R.layout.activity_button);

        // Registers a document picker; the user picks a single file.
        pickFile = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                uri -> {
                    // A null URI means the picker was cancelled; the earlier selection, if any,
                    // stays in place.
                    if (uri != null) {
                        mFormSelectFile.setValue(queryName(getContentResolver(), uri));
                        mUri = uri;

                    }
                });

        mFormSelectFile = findViewById(R.id.upload_file_select_file);
        mFormSelectFile.setOnClickListener(view -> {
            // Only documents of these MIME types are offered in the picker.
            String[] input = {"image/bmp", "image/jpeg", "image/png", "text/csv", "application/pdf",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document"};
            pickFile.launch(input);
        });

        mEditRemark = findViewById(R.id.upload_file_remark);
        mButtonUploadFile = findViewById(R.id.upload_file_upload);
        mButtonUploadFile.setOnClickListener(view -> {
            if (mUri != null) {
                // With no remark entered, an empty string is sent.
                String remark = "";
                if (mEditRemark.getValue() != null) {
                    remark = mEditRemark.getValue().toString();
                }
                // The name sent is the display name shown in the form, which queryName filled in.
                mServerActionHelper.uploadFile(remark, mFormSelectFile.getValue().toString(), mUri);
            }
        });
    }

    /**
     * Reads the document's display name from the first row of a content resolver query on its URI.
     * A null cursor raises an AssertionError.
     */
    private String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor = resolver.query(uri, null, null, null, null);
        if (returnCursor == null) {
            throw new AssertionError();
        }
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction requestedAction,
                                 String result, boolean isSuccess) {
        // The base class handles the action first; this method only adds a dialog for the upload
        // result.
        super.onActionComplete(requestedAction, result, isSuccess);
        // ADMIN_UPLOAD_FILE
        if (requestedAction == ServerActionHelper.ServerAction.ADMIN_UPLOAD_FILE) {
            // The server's result text becomes the dialog title, and OK simply closes the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(result)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
