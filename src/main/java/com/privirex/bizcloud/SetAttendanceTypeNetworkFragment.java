/*
 * Shows the attendance types the server offers as a grid of coloured buttons grouped under section
 * headers, and submits the one the user taps. Each resume or refresh requests the work pattern,
 * and its reply triggers the attendance-type request, whose Base64, compressed payload is parsed
 * into sections. A tap reads the GPS fix and then either submits at once or asks for a remark
 * first. When a photo attachment is present, the server is first asked for address details, which
 * are stamped onto the photo before it is uploaded. The fields attachment, coordinates,
 * coordinatesImage and mSelectedAttendanceType carry state between these asynchronous steps, and
 * the final result dialog hands control back to the host through its listener.
 */
package com.privirex.bizcloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.privirex.bizcloud.helper.BaseFragment;
import com.privirex.bizcloud.helper.CustomGridLayoutManager;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.GPSNetwork;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.TextValidator;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class SetAttendanceTypeNetworkFragment extends BaseFragment implements GPSNetwork.LocationListener {

    /**
     * Implemented by the host activity; called only when the user presses OK on the submission
     * result dialog.
     */
    interface OnAttendanceTypeSelectedListener {
        void onAttendanceTypeSelected();
    }

    public static final String TAG = "com.privirex.bizcloud.SetAttendanceTypeFragment.TAG";

    /**
     * Bundle key under which the attachment bitmap is kept across fragment recreation.
     */
    private static final String SAVED_ATTACHMENT = "com.privirex.bizcloud.SetAttendanceTypeFragment.SAVED_ATTACHMENT";

    /**
     * Photo to be stamped and uploaded with the attendance; null means the attendance is uploaded
     * without going through the address-stamping step.
     */
    private Bitmap attachment;
    private boolean isNew;

    private OnAttendanceTypeSelectedListener mListener;
    private SectionedRecyclerViewAdapter mAdapter;
    private MaterialProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    /**
     * Name of the type last chosen, set just before submitting so the success dialog can name it.
     */
    private String mSelectedAttendanceType;
    private GPSNetwork mGps;
    /**
     * Space-separated latitude and longitude sent to the server; %s on a double uses its own
     * string form, so no digits are fixed.
     */
    private String coordinates;
    /**
     * Same position with six decimals in US locale, drawn onto the photo; for example 3.139 and
     * 101.6869 give "3.139000 101.686900".
     */
    private String coordinatesImage;

    public SetAttendanceTypeNetworkFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here, at attach time, rather than
        // later when the result dialog is dismissed.
        try {
            mListener = (OnAttendanceTypeSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnAttendanceTypeSelectedListener");
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isNew = false;
        // Only a recreated fragment has a saved attachment; a fresh one starts with none until
        // setAttachment is called.
        if (savedInstanceState != null) {
            attachment = savedInstanceState.getParcelable(SAVED_ATTACHMENT);
        } else {
            isNew = true;
        }
        // Created once per instance, before onCreateView, because the span lookup and the item
        // click handlers read mAdapter.
        mAdapter = new SectionedRecyclerViewAdapter();
        // Registers this fragment as the location listener; updates are ignored, and the position
        // is instead read on demand in getCoordinates.
        mGps = new GPSNetwork(getContext(), this);
    }

    @Override
    public void onLocationUpdated(Location location) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_attendance_type, container, false);
        mProgressBar = view.findViewById(R.id.set_attendance_type_progress);
        mRecyclerView = view.findViewById(android.R.id.list);
        // BUTTON_SIZE is passed to the layout manager here and is also used as each button's
        // height in the sections.
        final CustomGridLayoutManager customGridLayoutManager = new CustomGridLayoutManager(getContext(), BUTTON_SIZE);
        customGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(final int position) {
                // A header takes every span in its row, so each section title sits on its own
                // line; each attendance button takes a single cell.
                return mAdapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER ? customGridLayoutManager.calculateSpanCount() : 1;
            }
        });
        mRecyclerView.setLayoutManager(customGridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tied to the view lifecycle and shown only while resumed, so the menu does not outlive
        // the view.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.set_attendance, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_refresh) {
                    // Refresh restarts the same request chain as onResume, but also shows the
                    // progress bar, which the type reply hides again.
                    mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_WORK_PATTERN);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                // Returns false, so the selection is not reported as consumed here.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the chain on every resume: the work-pattern reply in onActionComplete then
        // requests the attendance types.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_WORK_PATTERN);
    }

    private void populateAttendanceTypes(String attendanceTypeString) {
        // Clears existing sections so each refresh replaces the grid instead of adding to it.
        mAdapter.removeAllSections();
        List<List<AttendanceType>> sections = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        Map<String, Integer> sectionIndexByTitle = new HashMap<>();
        String[] valuePairs = new String[]{};
        // On an IOException or an empty decompressed string, valuePairs stays empty and the grid
        // ends up with no sections.
        byte[] compressed = Base64.decode(attendanceTypeString, Base64.DEFAULT);
        try {
            String decompress = ServerActionHelper.decompress(compressed);
            if (!TextUtils.isEmpty(decompress)) {
                valuePairs = FormatHelper.splitLevel2InputString(decompress);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Each row needs at least 13 fields: [1] name, [2] uuid, [5] section title, [11]
        // hide-remark flag, [12] colour. Rows are grouped by title in first-seen order, and sectionIndexByTitle
        // maps each title to its index in both sections and titles.
        for (String valuePair : valuePairs) {
            String[] values = FormatHelper.splitInputString(valuePair);
            // For rows titled Office, Field, Office the result is Office with two buttons at index
            // 0 and Field with one at index 1.
            if (sectionIndexByTitle.containsKey(values[5])) {
                int position = sectionIndexByTitle.get(values[5]);
                List<AttendanceType> section = sections.get(position);
                section.add(new AttendanceType(values[2], values[1], FormatHelper.convertStringToBoolean(values[11]), values[12]));
                sections.set(position, section);
            } else {
                titles.add(values[5]);
                sectionIndexByTitle.put(values[5], sections.size());
                List<AttendanceType> section = new ArrayList<>();
                section.add(new AttendanceType(values[2], values[1], FormatHelper.convertStringToBoolean(values[11]), values[12]));
                sections.add(section);
            }
        }
        // titles and sections share indexes, so section i gets the title of its first-seen group.
        for (int i = 0; i < sections.size(); i++) {
            AttendanceTypeSection attendanceTypeSection = new AttendanceTypeSection(titles.get(i), sections.get(i), BUTTON_SIZE);
            mAdapter.addSection(attendanceTypeSection);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVED_ATTACHMENT, attachment);
    }

    /**
     * Returns true only when both coordinate strings were updated; otherwise the caller skips
     * submission and the old strings are kept.
     */
    private boolean getCoordinates(View view) {
        // Without location access this fails silently, with no snackbar.
        if (!mGps.canGetLocation()) {
            return false;
        }

        double latitude = mGps.getLatitude();
        double longitude = mGps.getLongitude();

        // An exact zero in either value is taken as no fix yet, and the user is asked to try
        // again.
        if (latitude == 0 || longitude == 0) {
            Snackbar.make(view, "Invalid GPS coordinates. Please try again.", Snackbar.LENGTH_SHORT).show();
            return false;
        }

        coordinates = String.format("%s %s", latitude, longitude);
        coordinatesImage = String.format(Locale.US, "%.6f %.6f", latitude, longitude);
        return true;
    }

    /**
     * Cancel closes the dialog without submitting; Skip submits an empty remark; OK submits the
     * typed text.
     */
    private void setRemark(@NonNull final AttendanceType attendanceType) {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_attendance_remark, null, false);
        EditText editRemark = view.findViewById(R.id.alert_dialog_attendance_remark);
        final TextView textCharacterCount = view.findViewById(R.id.alert_dialog_attendance_character_count);
        // The filter and the counter both use REMARK_MAX_LENGTH, so the counter shows at most
        // 255/255.
        editRemark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(REMARK_MAX_LENGTH)});
        editRemark.addTextChangedListener(new TextValidator() {
            @Override
            protected void validate(String text) {
                // Runs on each text change and shows the length against the limit, for example
                // 12/255.
                textCharacterCount.setText(String.format("%s/%s", text.length(), REMARK_MAX_LENGTH));
            }
        });
        editRemark.setText("");
        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle("Selected : " + attendanceType.getName())
                .setMessage("Remark")
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(getString(R.string.skip), (dialog, which) -> {
                    mSelectedAttendanceType = attendanceType.getName();
                    setAttendance(attendanceType.getUuid(), "");
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    mSelectedAttendanceType = attendanceType.getName();
                    setAttendance(attendanceType.getUuid(), editRemark.getText().toString());
                }).show();
    }

    /**
     * Called by the host to supply the photo; it is drawn on in place later, and Canvas requires a
     * mutable bitmap.
     */
    public void setAttachment(Bitmap attachment) {
        this.attachment = attachment;
    }

    private void setAttendance(String attendanceTypeUUID, String remark) {
        Date date = new Date();
        // With a photo, the upload waits for the ATTENDANCE_ADDRESS_INFO reply, which echoes the
        // type uuid and remark back, and the progress bar stays visible until the SET_ATTENDANCE
        // reply.
        if (attachment != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_ADDRESS_INFO, coordinates, attendanceTypeUUID, remark);
        } else {
            // This branch runs only when attachment is null, so the upload is sent at once with no
            // photo and the current device time.
            mServerActionHelper.uploadAttendance(remark, attendanceTypeUUID, coordinates, attachment, date);
        }
    }

    /**
     * Draws coordinates at y 30 and the given date at y 60, then word-wraps the address from y 90,
     * starting each new line one text height lower.
     */
    private void insertTimestampWithAddress(Bitmap bitmap, String date, String address) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE); // Text color
        paint.setTextSize(20f); // Text size
        paint.setShadowLayer(2f, 0f, 0f, Color.BLACK); // Text shadow

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(coordinatesImage, 20, 30, paint);
        canvas.drawText(date, 20, 60, paint);

        int canvaswidth = bitmap.getWidth();
        String[] arrWords = address.split(" ");
        StringBuilder line = new StringBuilder();

        // Line spacing is the font's full height, descent minus ascent, which is positive because
        // ascent is negative.
        int textHeight = (int) (paint.descent() - paint.ascent());
        int verticalOffset = 90;
        int start = 20;
        for (String arrWord : arrWords) {
            String testLine = line + arrWord + " ";
            float textWidth = paint.measureText(testLine);
            // Wraps when the candidate line would run past the right edge, given the 20 pixel left
            // margin; a single word wider than that is still drawn whole on a line of its own.
            if (textWidth > canvaswidth - start) {
                canvas.drawText(line.toString(), start, verticalOffset, paint);
                line = new StringBuilder(arrWord + " ");
                verticalOffset += textHeight;
            } else {
                line.append(arrWord).append(" ");
            }
        }
        // The last partial line is never drawn inside the loop, so it is drawn here.
        if (line.length() > 0) {
            canvas.drawText(line.toString(), start, verticalOffset, paint);
        }
    }

    private void insertTimestamp(Bitmap bitmap, Date date) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE); // Text color
        paint.setTextSize(20f); // Text size
        paint.setShadowLayer(2f, 0f, 0f, Color.BLACK); // Text shadow

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(coordinatesImage, 20, 30, paint);
        canvas.drawText(FormatHelper.SERVER_DATE_FORMAT.format(date), 20, 60, paint);
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // Declared once outside the cases because a switch body is one scope, and two cases reuse
        // it.
        @SuppressLint({"ApplySharedPref", "CommitPrefEdits"}) SharedPreferences.Editor editor;
        switch (serverAction) {
            default:
                break;
            case ATTENDANCE_WORK_PATTERN:
                String[] values = FormatHelper.splitSingleton(result);
                // The work pattern is cached only when the reply has a third field, but the
                // attendance-type request follows either way.
                if (values.length > 2) {
                    editor = mSharedPreferences.edit();
                    editor.putString(getString(R.string.saved_work_pattern), values[2]);
                    editor.apply();
                }
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_TYPE_SPINNER);
                break;
            case ATTENDANCE_TYPE_SPINNER:
                // The raw, still-encoded reply is also cached in preferences under
                // saved_attendance_type.
                populateAttendanceTypes(result);
                editor = mSharedPreferences.edit();
                editor.putString(getString(R.string.saved_attendance_type), result);
                editor.apply();
                mProgressBar.setVisibility(View.GONE);
                break;
            case SET_ATTENDANCE:
                mProgressBar.setVisibility(View.GONE);
                // A failed upload or any result containing "Failed" counts as a failure, and the
                // result becomes the dialog title. Only a success gets the "<type> on <result>"
                // message.
                @SuppressLint("StringFormatMatches") boolean isFail = !isSuccess || result.contains("Failed");
                String title = isFail ? result : "Attendance submitted";
                String message = "";
                // message is built even for a failure, but it is shown only on success.
                if (!TextUtils.isEmpty(result)) {
                    message = String.format("%s on %s", mSelectedAttendanceType, result);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> mListener.onAttendanceTypeSelected())
                        .setCancelable(false);
                if (!isFail) {
                    builder.setMessage(message);
                }
                builder.show();
                break;
            case ATTENDANCE_ADDRESS_INFO:
                // The reply's fields are [0] server date, [1] PHP-style Base64 address, [2] type
                // uuid and [3] remark.
                String[] valuesAddress = FormatHelper.splitInputString(result);
                String uuid = valuesAddress[2];
                String remark = valuesAddress[3];
                String server_date = valuesAddress[0];
                String address = FormatHelper.phpBase64decode(valuesAddress[1]);
                // The photo is stamped with the server date, but the upload itself carries the
                // device's current time.
                insertTimestampWithAddress(attachment, server_date, address);
                Date date = new Date();
                mServerActionHelper.uploadAttendance(remark, uuid, coordinates, attachment, date);
                break;
        }
        // Runs after every case, including the default.
        super.onActionComplete(serverAction, result, isSuccess);
    }

    /**
     * One button's data from a parsed row; an empty colour means the button keeps its default
     * tint.
     */
    private static class AttendanceType {
        private final String uuid;
        private final String name;
        private final boolean hideRemark;
        private final String color;


        public AttendanceType(String uuid, String name, boolean hideRemark, String color) {
            this.uuid = uuid;
            this.name = name;
            this.hideRemark = hideRemark;
            this.color = color;
        }

        public String getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public boolean isHideRemark() {
            return hideRemark;
        }

        public String getColor() {
            return color;
        }
    }

    /**
     * Holds one title and its buttons; the sectioned adapter turns these into a header row
     * followed by one item per type.
     */
    class AttendanceTypeSection extends Section {

        private final List<AttendanceType> attendanceTypes;
        private final int height;
        private final String mTitle;

        /**
         * height is applied to every button in the section.
         */
        AttendanceTypeSection(String title, List<AttendanceType> attendanceTypes, int height) {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.fragment_set_attendance_type_entry)
                    .headerResourceId(R.layout.fragment_set_attendance_type_header)
                    .build());
            this.mTitle = title;
            this.attendanceTypes = attendanceTypes;
            this.height = height;
        }

        @Override
        public int getContentItemsTotal() {
            return attendanceTypes.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new AttendanceTypeSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            AttendanceTypeSection.HeaderViewHolder headerViewHolder = (AttendanceTypeSection.HeaderViewHolder) holder;
            headerViewHolder.bindData(mTitle);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new AttendanceTypeSection.AttendanceTypeViewHolder(view, height);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final AttendanceTypeSection.AttendanceTypeViewHolder attendanceTypeViewHolder = (AttendanceTypeSection.AttendanceTypeViewHolder) holder;
            attendanceTypeViewHolder.bindData(attendanceTypes.get(position).getName(), attendanceTypes.get(position).getColor());
            attendanceTypeViewHolder.rootView.setOnClickListener(v -> {
                // Resolves the position when tapped rather than using the bound position,
                // converting the adapter-wide index into an index within this section.
                int position1 = mAdapter.getPositionInSection(attendanceTypeViewHolder.getBindingAdapterPosition());
                // Nothing is submitted unless a usable GPS fix is available, so coordinates are
                // never empty at submission.
                if (getCoordinates(v)) {
                    AttendanceType attendanceType = attendanceTypes.get(position1);
                    // Types flagged to hide the remark skip the dialog and submit with an empty
                    // remark.
                    if (attendanceType.isHideRemark()) {
                        mSelectedAttendanceType = attendanceType.getName();
                        setAttendance(attendanceType.getUuid(), "");
                    } else {
                        setRemark(attendanceType);
                    }
                }
            });
        }

        class AttendanceTypeViewHolder extends RecyclerView.ViewHolder {
            private final AppCompatButton buttonName;
            private final View rootView;
            private final ColorStateList defaultTint;

            /**
             * The default tint is captured before any colour is applied, so a recycled holder
             * bound to a type with no colour can return to it.
             */
            AttendanceTypeViewHolder(View itemView, int height) {
                super(itemView);
                rootView = itemView;
                buttonName = itemView.findViewById(R.id.set_attendance_type_name);
                defaultTint = buttonName.getBackgroundTintList();
                ViewGroup.LayoutParams layoutParams = buttonName.getLayoutParams();
                // The height is set in pixels from BUTTON_SIZE, overriding the layout file.
                layoutParams.height = height;
                buttonName.setLayoutParams(layoutParams);
            }

            void bindData(String attendanceType, String color) {
                buttonName.setText(attendanceType);
                if(!color.isEmpty()) {
                    // ColorStateList takes the first spec that matches, so the empty spec, which
                    // matches every state, must come last, or pressed and focused buttons would
                    // never turn grey.
                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_pressed}, // pressed
                            new int[]{android.R.attr.state_focused}, // focused
                            new int[]{-android.R.attr.state_enabled}, // disabled
                            new int[]{} // enabled
                    };

                    int[] colors = new int[]{
                            Color.GRAY, // pressed
                            Color.GRAY, // focused
                            Color.GRAY, // disabled
                            Color.parseColor(color) // enabled
                    };

                    buttonName.setBackgroundTintList(new ColorStateList(states, colors));
                } else {
                    buttonName.setBackgroundTintList(defaultTint);
                }
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView textTitle;

            HeaderViewHolder(View itemView) {
                super(itemView);
                textTitle = itemView.findViewById(R.id.set_attendance_type_header);
            }

            void bindData(String title) {
                textTitle.setText(title);
            }
        }
    }

    /**
     * Passed both to the grid layout manager and as each button's height in pixels.
     */
    private static final int BUTTON_SIZE = 196;
    /**
     * Maximum remark length, enforced by the input filter and shown in the character counter.
     */
    public static final int REMARK_MAX_LENGTH = 255;
}
