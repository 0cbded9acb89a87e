/*
 * Shows an item's picture on a single button and lets the user replace it with a camera shot. On
 * the first resume of a fresh instance, the item key is read from the activity intent and the
 * stored image is fetched asynchronously. Tapping the button launches the camera and remembers the
 * target URI. The result callback decodes that URI, shows a 200×200 thumbnail and uploads the
 * bitmap under the same key. The upload outcome comes back through `onActionComplete` as a dialog.
 */
package com.privirex.bizcloud.item;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.DetailFragment;
import com.privirex.bizcloud.helper.ImageHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ItemDetailFileFragment extends DetailFragment {

	private static final int BITMAP_WIDTH = 200;
	private static final int BITMAP_HEIGHT = 200;
	private static final String KEY_CURRENT_IMAGE_URI = "current_image_uri";

	private ActivityResultLauncher<Intent> imageCaptureLauncher;
	private ActivityResultLauncher<PickVisualMediaRequest> PickMediaLauncher;
	/**
	 * True only for an instance created without saved state. It is cleared after the first image
	 * fetch so later resumes don't fetch again.
	 */
	private boolean isNew;
	private String inputValue;
	private ImageButton mButtonFile1;
	/**
	 * Set in `showCamera` before launching and read in the result callback. It is saved in the
	 * bundle so the callback still finds it if the fragment is recreated while the camera runs.
	 */
	private String mCurrentImageUri;

	@Override
	public void onCreate (Bundle savedInstanceState)  {
		super.onCreate (savedInstanceState);
		isNew = savedInstanceState == null;
		if (savedInstanceState != null)
			mCurrentImageUri = savedInstanceState.getString(KEY_CURRENT_IMAGE_URI);

		mTableServerAction = ServerActionHelper.ServerAction.ITEM_DETAIL_DOWNLOAD_FILE;

		// Registered in `onCreate`, as activity-result launchers must be registered before the
		// fragment is started.
		imageCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						// The full-size decoded bitmap is uploaded, while only a copy scaled to
						// 200×200 without filtering is displayed.
						Bitmap bitmap = ImageHelper.getBitmapFromUri(requireActivity().getContentResolver(), Uri.parse(mCurrentImageUri));
						mButtonFile1.setImageBitmap(Bitmap.createScaledBitmap(bitmap, BITMAP_WIDTH, BITMAP_HEIGHT, false));
						try {
							@SuppressLint("Recycle") InputStream inputStream = requireActivity().getContentResolver().openInputStream(Uri.parse(mCurrentImageUri));
							// Uploads under `inputValue`, the item key taken from the intent in
							// `onResume`.
							mServerActionHelper.uploadItemImage(inputValue, bitmap);
							if (inputStream != null)
								inputStream.close();
						} catch (IOException e) {
							// A failure to open or close the stream is rethrown unchecked.
							throw new RuntimeException(e);
						}
					}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CURRENT_IMAGE_URI, mCurrentImageUri);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_item_detail_file, container, false);
		mButtonFile1 = view.findViewById(R.id.item_detail_file_1);
		mButtonFile1.setOnClickListener(v -> showCamera());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads nothing while `mSaveData` already holds content.
		if (TextUtils.isEmpty(mSaveData)) {
			String[] intentValues = requireActivity().getIntent().getStringArrayExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY");
			// When the key arrives as a string array, it is only printed to standard output and no
			// image is requested.
			if (intentValues != null) {
				System.out.println(Arrays.toString(intentValues));
			} else {
				String intentValue = requireActivity().getIntent().getStringExtra("com.privirex.bizcloud.DetailFragment.INPUT_KEY");
				if (!TextUtils.isEmpty(intentValue))
					inputValue = intentValue;
				if (!TextUtils.isEmpty(inputValue) && isNew) {
					// The callback may run off the main thread after the fragment has detached. A
					// null activity ends it, and the button update is posted to the UI thread. A
					// null bitmap leaves the button unchanged.
					mServerActionHelper.getItemImage(inputValue, bitmap -> {
						Activity activity = getActivity();
						if (activity == null)
							return;
						if (bitmap != null)
							activity.runOnUiThread(() -> mButtonFile1.setImageBitmap(Bitmap.createScaledBitmap(bitmap, BITMAP_WIDTH, BITMAP_HEIGHT, false)));
                    });
					isNew = false;
				}
			}
		}
	}

	private void showCamera() {
		// A null pair means no camera intent could be built, so nothing is launched. The pair's
		// second element is the URI string the photo will be written to.
		Pair<Intent, String> intentPair = ImageHelper.getCameraIntent(getContext());
		if (intentPair == null)
			return;
		mCurrentImageUri = intentPair.second;
		// Grants read access on the capture URI.
		intentPair.first.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		imageCaptureLauncher.launch(intentPair.first);
	}

	@Override
	public String getTitle() {
		return "Files";
	}


	@Override
	public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
		super.onActionComplete(serverAction, result, isSuccess);
        // Only the upload-file action gets a response here, shown as a dialog titled with the
        // server's result text. Other actions are left to the superclass.
        switch (serverAction) {
            case ITEM_DETAIL_UPLOAD_FILE:
                new AlertDialog.Builder(getContext())
                        .setTitle(result)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
        }
	}

}
