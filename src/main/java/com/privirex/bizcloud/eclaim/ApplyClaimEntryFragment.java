/*
 * Lets the user fill in or edit one claim entry, writing each widget change straight into a single
 * ClaimEntryDetailParcelable that survives recreation through the saved-state bundle. The host
 * activity hands in the entry, an encoded claim-type list and a list position through the setters
 * before the view is built. It gets the result back through OnButtonClickListener: onSaveClaim
 * when position is -1, onUpdateClaim otherwise. Attachments come from launchers registered in
 * onAttach; a popup first records which of three slots was tapped, then the chosen result's
 * location string is stored on that slot and shown as a 100x100 thumbnail. onResume pushes the
 * entry's values back into the widgets.
 */
package com.privirex.bizcloud.eclaim;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.BaseFragment;
import com.privirex.bizcloud.helper.DateBaseFragment;
import com.privirex.bizcloud.helper.DayTimeFragment;
import com.privirex.bizcloud.helper.EntryFieldView;
import com.privirex.bizcloud.helper.FormEditView;
import com.privirex.bizcloud.helper.FormImageView;
import com.privirex.bizcloud.helper.FormSpinnerView;
import com.privirex.bizcloud.helper.FormSwitchView;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ImageHelper;
import com.privirex.bizcloud.helper.TextValidator;
import com.privirex.bizcloud.parcelable.ClaimEntryDetailParcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Must be attached to a context that implements OnButtonClickListener, otherwise onAttach throws.
 */
public class ApplyClaimEntryFragment extends BaseFragment {
    public static final String TAG = "com.privirex.bizcloud.eclaim.ApplyClaimEntryFragment.TAG";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, one per field that
     * must survive recreation.
     */
    private final static String SAVED_CLAIM_ENTRY = "com.privirex.bizcloud.eclaim.ApplyClaimEntryFragment.SAVED_CLAIM_ENTRY";
    private final static String SAVED_CLAIM_TYPES = "com.privirex.bizcloud.eclaim.ApplyClaimEntryFragment.SAVED_CLAIM_TYPES";
    private final static String SAVED_POSITION = "com.privirex.bizcloud.eclaim.ApplyClaimEntryFragment.SAVED_POSITION";
    private final static String SAVED_CURRENT_IMAGE_URI = "com.privirex.bizcloud.eclaim.ApplyClaimEntryFragment.SAVED_CURRENT_IMAGE_URI";
    private final static String SAVED_SELECTED_ATTACHMENT = "com.privirex.bizcloud.eclaim.ApplyClaimEntryFragment.SAVED_SELECTED_ATTACHMENT";

    /**
     * The entry being edited; every listener writes into it. onCreate fills it with a new entry
     * built with argument 0 when neither a setter nor saved state supplied one.
     */
    private ClaimEntryDetailParcelable claimEntryDetailParcelable;
    /**
     * Encoded list of claim types, split by populateSpinner into id and display-name pairs.
     */
    private String claimTypesString;
    /**
     * -1 routes a save to onSaveClaim, any other value to onUpdateClaim with that value; the field
     * starts at 0, so a caller adding a new entry must set -1 explicitly.
     */
    private int position;
    /**
     * Index-aligned with the spinner rows: element 0 is the placeholder with id "", then one (id,
     * name) pair per claim type.
     */
    private List<Pair<String, String>> mClaimTypes;

    /**
     * Callbacks the host activity must implement; for the camera the host is expected to answer by
     * calling showCameraFromIntent.
     */
    interface OnButtonClickListener {
        void onShowCameraClicked();
        void onSaveClaim(ClaimEntryDetailParcelable claimEntryDetailParcelable);
        void onUpdateClaim(ClaimEntryDetailParcelable claimEntryDetailParcelable, int position);
    }

    private OnButtonClickListener mListener;

    private FormSpinnerView mSpinnerClaimType;
    private FormSwitchView mSwitchOT;
    private FormEditView mEditDescription;
    private FormImageView mButtonAttachment1, mButtonAttachment2, mButtonAttachment3;
    private FormEditView mEditAmount;
    private FormEditView mEditTax;
    private EntryFieldView mEntryTotal;

    /**
     * Target location of the pending camera capture, set before launch and read in the capture
     * result callback; it is saved with instance state because the fragment may be recreated while
     * the camera runs.
     */
    private String mCurrentImageUri;

    private enum Attachment {
        ATTACHMENT_1, ATTACHMENT_2, ATTACHMENT_3
    }

    /**
     * Slot of the most recently opened popup; each launcher result is written to this slot. It is
     * saved by enum name.
     */
    private Attachment mSelectedAttachment;

    public ApplyClaimEntryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnButtonClickListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context + " must implement OnButtonClickListener");
        }
        // Registering in onAttach, before the fragment reaches STARTED, meets the Activity Result
        // API rule. The camera result carries no location here, so the stored path comes from
        // mCurrentImageUri.
        imageCaptureLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        setAttachment(mCurrentImageUri);
                    }
                });
        pickMedia =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                    // Callback is invoked after the user selects a media item or closes the
                    // photo picker.
                    if (uri != null) {
                        setAttachment(uri.toString());
                    }
                });
        // The picked document's URI is turned into a MediaStore DATA path by getPath before
        // storing, unlike the gallery result, which stores the URI string itself.
        pickPDF = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                uri -> {
                    if (uri != null) {
                        String path = getPath(requireContext(), uri);
                        setAttachment(path);
                    }
                });
    }

    private ActivityResultLauncher<Intent> imageCaptureLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    private ActivityResultLauncher<String[]> pickPDF;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the new instance gets back its entry, types, position, pending camera
        // location and selected slot from the bundle.
        if (savedInstanceState != null) {
            claimEntryDetailParcelable = savedInstanceState.getParcelable(SAVED_CLAIM_ENTRY);
            claimTypesString = savedInstanceState.getString(SAVED_CLAIM_TYPES);
            position = savedInstanceState.getInt(SAVED_POSITION);
            mCurrentImageUri = savedInstanceState.getString(SAVED_CURRENT_IMAGE_URI);
            String selectedAttachment = savedInstanceState.getString(SAVED_SELECTED_ATTACHMENT);
            if (selectedAttachment != null) {
                mSelectedAttachment = Attachment.valueOf(selectedAttachment);
            }
        }

        if (claimEntryDetailParcelable == null) {
            claimEntryDetailParcelable = new ClaimEntryDetailParcelable(0);
        }

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_eclaim_apply_claim_entry, container, false);

        // Each date picker is a child fragment in its own container and writes back into the entry
        // through its callback.
        createDateView(R.id.apply_claim_entry_date_from, "Date From", claimEntryDetailParcelable.getDateFrom(),
                date -> claimEntryDetailParcelable.setDateFrom(date) );
        createDateView(R.id.apply_claim_entry_date_to, "Date To", claimEntryDetailParcelable.getDateTo(),
                date -> claimEntryDetailParcelable.setDateTo(date));

        mSpinnerClaimType = view.findViewById(R.id.apply_claim_entry_type);
        Spinner spinnerClaimType = mSpinnerClaimType.findViewById(R.id.entry_field_spinner);
        // populateSpinner also preselects the row whose id matches the entry's current claim type.
        mClaimTypes = populateSpinner(claimEntryDetailParcelable.getClaimType(), claimTypesString, spinnerClaimType);
        spinnerClaimType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rows and mClaimTypes share indexes, so choosing row 0 stores the placeholder id
                // "", which validate later rejects.
                claimEntryDetailParcelable.setClaimType(mClaimTypes.get(position).first);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSwitchOT = view.findViewById(R.id.apply_claim_entry_ot);
        mSwitchOT.setListener(isTrue -> claimEntryDetailParcelable.setOT(isTrue));

        mEditDescription = view.findViewById(R.id.apply_claim_entry_description);
        mEditDescription.addTextChangedListener(new TextValidator() {
            @Override
            public void validate(String text) {
                claimEntryDetailParcelable.setDescription(text);
            }
        });

        mButtonAttachment1 = view.findViewById(R.id.apply_claim_entry_attachment_1);
        // Each slot passes its own enum value, so the popup and any later picker result know which
        // slot to fill.
        mButtonAttachment1.setListener(v -> createAttachmentPopup(v, Attachment.ATTACHMENT_1));

        mButtonAttachment2 = view.findViewById(R.id.apply_claim_entry_attachment_2);
        mButtonAttachment2.setListener(v -> createAttachmentPopup(v, Attachment.ATTACHMENT_2));

        mButtonAttachment3 = view.findViewById(R.id.apply_claim_entry_attachment_3);
        mButtonAttachment3.setListener(v -> createAttachmentPopup(v, Attachment.ATTACHMENT_3));

        mEditAmount = view.findViewById(R.id.apply_claim_entry_amount);
        mEditTax = view.findViewById(R.id.apply_claim_entry_tax);
        mEntryTotal = view.findViewById(R.id.apply_claim_entry_total);
        // Amount and tax both re-run updateTotal after storing the parsed value, so the shown
        // total follows each edit to either field.
        mEditAmount.addTextChangedListener(new TextValidator() {
            @Override
            public void validate(String text) {
                claimEntryDetailParcelable.setAmount(FormatHelper.parseCurrency(text));
                updateTotal();
            }
        });
        mEditTax.addTextChangedListener(new TextValidator() {
            @Override
            public void validate(String text) {
                claimEntryDetailParcelable.setTax(FormatHelper.parseCurrency(text));
                updateTotal();
            }
        });

        FloatingActionButton mButtonSave = view.findViewById(R.id.apply_claim_entry_save);
        // Nothing reaches the host unless validate passes; validate shows its own dialog when it
        // fails.
        mButtonSave.setOnClickListener(v -> {
            if (validate()) {
                if (position == -1) {
                    mListener.onSaveClaim(claimEntryDetailParcelable);
                } else {
                    mListener.onUpdateClaim(claimEntryDetailParcelable, position);
                }
            }
        });

        return view;
    }

    private void createDateView(int containerViewId, String parameter, Date date, DateBaseFragment.OnTimeChangeListener onTimeChangeListener) {
        // The entry's own date goes in the arguments, which DayTimeFragment.onCreate reads.
        DayTimeFragment dayTimeFragment = DayTimeFragment.newInstance(parameter, date);
        dayTimeFragment.setOnTimeChangeListener(onTimeChangeListener);
        // replace rather than add keeps one picker per container when the view is rebuilt.
        getChildFragmentManager().beginTransaction()
                .replace(containerViewId, dayTimeFragment)
                .commit();
    }

    /**
     * Shows a dialog with a search box and a claim-type spinner built from the same
     * claimTypesString, whose selection writes into the entry like the main spinner. It reassigns
     * mClaimTypes, which both spinners' listeners index into. The search box callback does nothing
     * with the text.
     */
    private void createClaimTypeView(View view) {
        Context context = view.getContext();
        View dialogSearch = LayoutInflater.from(context).inflate(R.layout.dialog_recycler_search, null);
        EditText editText = dialogSearch.findViewById(R.id.dialog_search);
        editText.addTextChangedListener(new TextValidator() {
            @Override
            protected void validate(String text) {
            }
        });
        Spinner spinner = dialogSearch.findViewById(R.id.dialog_spinner);
        mClaimTypes = populateSpinner(claimEntryDetailParcelable.getClaimType(), claimTypesString, spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                claimEntryDetailParcelable.setClaimType(mClaimTypes.get(position).first);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        new AlertDialog.Builder(context)
                .setView(dialogSearch)
                .show();
    }

    /**
     * The slot is recorded before the menu shows, so whichever picker is chosen afterwards knows
     * where to store its result.
     */
    private void createAttachmentPopup(View view, Attachment attachment) {
        mSelectedAttachment = attachment;
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_apply_claim_entry_attachment, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();
        // The delete item is hidden for an empty slot.
        if (isAttachmentEmpty(attachment)) {
            menu.findItem(R.id.action_delete).setVisible(false);
        }
        // The PDF item is hidden for every slot, so the menu offers camera, gallery and, for a
        // filled slot, delete.
        menu.findItem(R.id.action_select_pdf).setVisible(false);
        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_open_camera) {
                showCamera();
            } else if (id == R.id.action_open_gallery) {
                showGallery();
            } else if (id == R.id.action_select_pdf) {
                selectPDF();
            } else if (id == R.id.action_delete) {
                switch (attachment) {
                    case ATTACHMENT_1:
                        claimEntryDetailParcelable.setAttachmentPath1("");
                        mButtonAttachment1.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_add_a_photo));
                        break;
                    case ATTACHMENT_2:
                        claimEntryDetailParcelable.setAttachmentPath2("");
                        mButtonAttachment2.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_add_a_photo));
                        break;
                    case ATTACHMENT_3:
                        claimEntryDetailParcelable.setAttachmentPath3("");
                        mButtonAttachment3.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_add_a_photo));
                        break;
                }
            }
            return true;
        });
        popupMenu.show();
    }

    /**
     * Empty means a null or zero-length path, as TextUtils.isEmpty decides.
     */
    private boolean isAttachmentEmpty(Attachment attachment) {
        boolean result = false;
        switch (attachment) {
            case ATTACHMENT_1:
                result = TextUtils.isEmpty(claimEntryDetailParcelable.getAttachmentPath1());
                break;
            case ATTACHMENT_2:
                result = TextUtils.isEmpty(claimEntryDetailParcelable.getAttachmentPath2());
                break;
            case ATTACHMENT_3:
                result = TextUtils.isEmpty(claimEntryDetailParcelable.getAttachmentPath3());
                break;
        }
        return result;
    }

    /**
     * The host builds the capture intent and target location, then calls showCameraFromIntent.
     */
    private void showCamera() {
        mListener.onShowCameraClicked();
    }

    /**
     * The pair holds the capture intent and the target location. The location is stored before
     * launch because the result callback reads it, and the read flag lets the receiving app access
     * URIs the intent carries.
     */
    public void showCameraFromIntent(Pair<Intent, String> intentStringPair) {
        mCurrentImageUri = intentStringPair.second;
        intentStringPair.first.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        imageCaptureLauncher.launch(intentStringPair.first);
    }

    /**
     * Limits the system photo picker to images; closing the picker gives a null URI, which the
     * callback ignores.
     */
    private void showGallery() {
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    private void selectPDF() {
        pickPDF.launch(new String[] {"application/pdf"});
    }

    /**
     * Called after each amount or tax change and on resume.
     */
    private void updateTotal() {
        mEntryTotal.setValue(FormatHelper.CURRENCY.format(claimEntryDetailParcelable.getTotal()));
    }

    /**
     * Checks run in order and stop at the first failure, so one dialog shows at most; an entry
     * with the placeholder type and amount 0 reports only the empty claim field. Tax is not
     * checked, and a negative amount also counts as empty.
     */
    private boolean validate() {
        if (TextUtils.isEmpty(claimEntryDetailParcelable.getClaimType())) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Claim field is empty")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        if (claimEntryDetailParcelable.getAmount() <= 0) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Amount field is empty")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Widgets are refilled from the entry on each resume, which covers restored state as well
        // as values passed in through the setters.
        mSwitchOT.setChecked(claimEntryDetailParcelable.isOT());

        mEditDescription.setValue(claimEntryDetailParcelable.getDescription());

        // Only filled slots are redrawn; empty ones keep the layout's default image.
        if (!TextUtils.isEmpty(claimEntryDetailParcelable.getAttachmentPath1())) {
            setAttachmentImage(mButtonAttachment1, claimEntryDetailParcelable.getAttachmentPath1());
        }

        if (!TextUtils.isEmpty(claimEntryDetailParcelable.getAttachmentPath2())) {
            setAttachmentImage(mButtonAttachment2, claimEntryDetailParcelable.getAttachmentPath2());
        }

        if (!TextUtils.isEmpty(claimEntryDetailParcelable.getAttachmentPath3())) {
            setAttachmentImage(mButtonAttachment3, claimEntryDetailParcelable.getAttachmentPath3());
        }

        // A zero amount shows as a blank field rather than a formatted zero. The same applies to
        // tax below. The text is in the form parseCurrency reads back, whatever the locale.
        mEditAmount.setValue(claimEntryDetailParcelable.getAmount() != 0 ? String.format(Locale.US, "%,.2f", claimEntryDetailParcelable.getAmount()) : "");

        mEditTax.setValue(claimEntryDetailParcelable.getTax() != 0 ? String.format(Locale.US, "%,.2f", claimEntryDetailParcelable.getTax()) : "");

        updateTotal();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Everything a pending camera or picker result needs is saved: the target location and the
        // slot, which is stored by name and read back with valueOf.
        outState.putParcelable(SAVED_CLAIM_ENTRY, claimEntryDetailParcelable);
        outState.putString(SAVED_CLAIM_TYPES, claimTypesString);
        outState.putInt(SAVED_POSITION, position);
        outState.putString(SAVED_CURRENT_IMAGE_URI, mCurrentImageUri);
        if (mSelectedAttachment != null) {
            outState.putString(SAVED_SELECTED_ATTACHMENT, mSelectedAttachment.name());
        }
    }

    /**
     * Queries the content resolver for the MediaStore DATA column of the URI and reads the first
     * row; a null cursor or an empty one gives the literal "Not found". The cursor is closed here,
     * and the annotation only silences the lint check about it.
     */
    @SuppressLint("Recycle")
    private static String getPath(Context context, Uri uri) {
        String result = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if(cursor != null){
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                result = cursor.getString(column_index);
            }
            cursor.close();
        }
        if(result == null){
            result = "Not found";
        }
        return result;
    }

    /**
     * Loads the bitmap from the path parsed as a URI, then stores the path and a thumbnail on the
     * slot named by mSelectedAttachment, which createAttachmentPopup sets before any picker
     * launches.
     */
    private void setAttachment(String path) {
        Bitmap imageBitmap = ImageHelper.getBitmapFromUri(
                requireActivity().getContentResolver(), Uri.parse(path));
        switch (mSelectedAttachment) {
            case ATTACHMENT_1:
                claimEntryDetailParcelable.setAttachmentPath1(path);
                mButtonAttachment1.setImageBitmap(getBitmapDisplay(imageBitmap));
                break;
            case ATTACHMENT_2:
                claimEntryDetailParcelable.setAttachmentPath2(path);
                mButtonAttachment2.setImageBitmap(getBitmapDisplay(imageBitmap));
                break;
            case ATTACHMENT_3:
                claimEntryDetailParcelable.setAttachmentPath3(path);
                mButtonAttachment3.setImageBitmap(getBitmapDisplay(imageBitmap));
                break;
        }
    }

    private void setAttachmentImage(ImageButton imageButton, String path) {
        Bitmap imageBitmap = ImageHelper.getBitmapFromUri(
                requireActivity().getContentResolver(), Uri.parse(path));
        imageButton.setImageBitmap(getBitmapDisplay(imageBitmap));
    }

    /**
     * onResume reaches this overload, since the slot fields are FormImageView.
     */
    private void setAttachmentImage(FormImageView formImageView, String path) {
        Bitmap imageBitmap = ImageHelper.getBitmapFromUri(
                requireActivity().getContentResolver(), Uri.parse(path));
        formImageView.setImageBitmap(getBitmapDisplay(imageBitmap));
    }

    /**
     * Stretches to exactly 100 by 100 pixels without keeping the aspect ratio: a 400x300 image is
     * shrunk 4 times in width and 3 times in height. false turns off filtering.
     */
    private Bitmap getBitmapDisplay(Bitmap imageBitmap) {
        return Bitmap.createScaledBitmap(imageBitmap, 100, 100, false);
    }

    /**
     * Listeners and onResume read this field when they run, so a replacement redirects later edits
     * and redisplays, but the spinner and date pickers are seeded from it only when the view is
     * created.
     */
    public void setClaimEntryDetailParcelable(ClaimEntryDetailParcelable claimEntryDetailParcelable) {
        this.claimEntryDetailParcelable = claimEntryDetailParcelable;
    }

    /**
     * Read when the spinner is built, so it must be set before the view is created.
     */
    public void setClaimTypesString(String claimTypesString) {
        this.claimTypesString = claimTypesString;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Immutable holder of a claim type's list index, display name and id.
     */
    private static class ClaimType {
        private final int index;
        private final String name;
        private final String id;

        public ClaimType(int index, String name, String id) {
            this.index = index;
            this.name = name;
            this.id = id;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Display text of row 0; its id is the empty string.
     */
    private static final String CLAIM_TYPE_DEFAULT = " -- SELECT -- ";
    /**
     * Splits entries into items and each item into id and name, adding both after the placeholder
     * so the returned list and the adapter share indexes. selected is one past the loop index to
     * skip the placeholder: with ids A and B and selectedString B, the rows are placeholder, A, B
     * and row 2 is selected. No match leaves row 0, and with duplicate ids the last match wins.
     */
    private List<Pair<String, String>> populateSpinner(String selectedString, String entries, Spinner spinner) {
        List<Pair<String, String>> spinnerMap = new ArrayList<>();
        List<String> spinnerArray = new ArrayList<>();
        int selected = 0;
        spinnerMap.add(new Pair<>("", CLAIM_TYPE_DEFAULT));
        spinnerArray.add(CLAIM_TYPE_DEFAULT);
        String[] result = FormatHelper.splitLevel2InputString(entries);
        for (int i = 0; i < result.length; i++) {
            String[] claimType = FormatHelper.splitInputString(result[i]);
            spinnerMap.add(new Pair<>(claimType[0], claimType[1]));
            spinnerArray.add(claimType[1]);
            if (claimType[0].contentEquals(selectedString)) {
                selected = i + 1;
            }
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(requireContext(), R.layout.spinner_item_new, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);

        return spinnerMap;
    }

}
