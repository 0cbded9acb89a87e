/*
 * Shows the user's attendance types as a grid of square buttons grouped under category headers,
 * and submits the one they tap along with GPS coordinates and an optional remark. On every resume,
 * and on menu refresh, it requests the work pattern; when that reply arrives in onActionComplete
 * it requests the type list. The type list is decoded, grouped and handed to the sectioned
 * adapter. A tap reads coordinates, may ask for a remark, then submits. When a photo attachment is
 * set, it first asks the server for address info, draws the coordinates, server date and address
 * onto the photo, and uploads after that. The result dialog's OK button tells the host activity
 * that a type was selected.
 */
package com.privirex.bizcloud;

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
import com.privirex.bizcloud.helper.GPSNew;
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

/**
 * Coordinates are read from mGps only when a button is tapped, so the location listener callback
 * does nothing.
 */
public class SetAttendanceTypeFragment extends BaseFragment implements GPSNew.LocationListener {
    public static final String TAG = "com.privirex.bizcloud.SetAttendanceTypeFragment.TAG";
    /**
     * Bundle key that keeps the attachment bitmap across fragment recreation.
     */
    private static final String SAVED_ATTACHMENT = "com.privirex.bizcloud.SetAttendanceTypeFragment.SAVED_ATTACHMENT";
    /**
     * Passed to CustomGridLayoutManager and also used as every button's height, so the grid layout
     * and the button size share one value.
     */
    private static final int BUTTON_SIZE = 196;
    /**
     * Enforced by the remark field's length filter and shown as the limit in the "n/255" counter.
     */
    public static final int REMARK_MAX_LENGTH = 255;

    /**
     * Set in onAttach from the host activity and called when the user presses OK on the submission
     * result dialog.
     */
    private OnAttendanceTypeSelectedListener mListener;
    private MaterialProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private SectionedRecyclerViewAdapter mAdapter;
    private GPSNew mGps;
    /**
     * Photo to send with the attendance; null means the upload goes straight out with no address
     * lookup. Stamping draws directly onto this bitmap.
     */
    private Bitmap attachment;
    /**
     * Both formats are set together in getCoordinates before any submission: coordinates uses
     * Double.toString for the server, and coordinatesImage has six fixed decimals for drawing on
     * the photo. mSelectedAttendanceType is the tapped type's name, shown in the result message.
     */
    private String coordinates, coordinatesImage, mSelectedAttendanceType;
    private boolean isNew;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement the listener; the cast failure is rethrown with a
            // message naming the context.
            mListener = (OnAttendanceTypeSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnAttendanceTypeSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isNew = false;

        // Brings back a photo set before recreation; with no saved state the attachment stays
        // null.
        if (savedInstanceState != null) attachment = savedInstanceState.getParcelable(SAVED_ATTACHMENT);
        else isNew = true;

        // The adapter outlives view recreation, and populateAttendanceTypes replaces its sections
        // on every load.
        mAdapter = new SectionedRecyclerViewAdapter();

        mGps = new GPSNew(getContext(), this);
    }

    @Override
    public void onLocationUpdated(Location location) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_attendance_type, container, false);

        mProgressBar = view.findViewById(R.id.set_attendance_type_progress);
        mRecyclerView = view.findViewById(android.R.id.list);

        CustomGridLayoutManager customGridLayoutManager = new CustomGridLayoutManager(getContext(), BUTTON_SIZE);
        // Header rows return the current span count so they fill a whole row, and each type button
        // takes one cell.
        customGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mAdapter.getSectionItemViewType(position) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER)
                    return customGridLayoutManager.calculateSpanCount();
                return 1;
            }
        });
        mRecyclerView.setLayoutManager(customGridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tied to the view lifecycle and the RESUMED state. Refresh restarts the same two-step
        // load chain as onResume. Returning false leaves the item unconsumed for other handlers.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.set_attendance, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_refresh) {
                    mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_WORK_PATTERN);
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first step of the chain is started here; the type list is requested once the
        // work pattern reply arrives.
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_WORK_PATTERN);
    }

    /**
     * Decodes the input as Base64 and decompresses it, then splits it into records and each record
     * into fields. Records are grouped by category name (field 5) in order of first appearance.
     * For example, records with categories A, B, A give titles [A, B] and sections [[r1, r3],
     * [r2]]. Each record needs at least 13 fields. An empty decompressed string or an IOException
     * leaves no records, so the grid ends up empty.
     */
    private void populateAttendanceTypes(String attendanceTypeString) {
        // get attendance types
        mAdapter.removeAllSections();

        List<List<AttendanceType>> sections = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // Maps each category title to its index, keeping titles and sections aligned by position.
        Map<String, Integer> sectionIndexByTitle = new HashMap<>();

        String[] valuePairs = new String[0];
        byte[] compressed = Base64.decode(attendanceTypeString, Base64.DEFAULT);
        try {
            final String decompress = ServerActionHelper.decompress(compressed);
            if (!TextUtils.isEmpty(decompress)) valuePairs = FormatHelper.splitLevel2InputString(decompress);
        } catch (IOException e) {
            e.printStackTrace();
        }

        /*
         [x][1]: attendance type name
         [x][2]: attendance type uuid
         [x][5]: category name
         [x][11]: remark flag
         [x][12]: colour
         */

        for (final String pair : valuePairs) {
            final String[] values = FormatHelper.splitInputString(pair);

            if (sectionIndexByTitle.containsKey(values[5])) {
                int index = sectionIndexByTitle.get(values[5]);
                List<AttendanceType> section = sections.get(index);
                section.add(new AttendanceType(values[2], values[1], FormatHelper.convertStringToBoolean(values[11]), values[12]));
                sections.set(index, section);
            } else {
                titles.add(values[5]);
                // The index is the list size before the add, which is where the new section list
                // will sit.
                sectionIndexByTitle.put(values[5], sections.size());
                List<AttendanceType> section = new ArrayList<>();
                section.add(new AttendanceType(values[2], values[1], FormatHelper.convertStringToBoolean(values[11]), values[12]));
                sections.add(section);
            }
        }

        // Sections are added in first-appearance order, so categories appear in the order the
        // server listed them.
        for (int i = 0; i < sections.size(); i++) {
            AttendanceTypeSection attendanceTypeSection =
                    new AttendanceTypeSection(titles.get(i), sections.get(i), BUTTON_SIZE);
            mAdapter.addSection(attendanceTypeSection);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the attachment even when it is null, so a recreated fragment restores the same
        // state.
        outState.putParcelable(SAVED_ATTACHMENT, attachment);
    }

    /**
     * Returns false with no message when location is unavailable, and returns false with a
     * snackbar when either value is exactly zero. On success it fills both coordinate strings. For
     * example, 3.139 and 101.6869 give coordinates "3.139 101.6869" and coordinatesImage "3.139000
     * 101.686900".
     */
    private boolean getCoordinates(View view) {
        if (!mGps.canGetLocation()) return false;

        /* Reject zero coordinates */
        double latitude = mGps.getLatitude();
        double longitude = mGps.getLongitude();
        // A reading of exactly 0 in either axis is rejected, including any point lying on the
        // equator or the prime meridian.
        if (latitude == 0 || longitude == 0) {
            Snackbar.make(view, "Invalid GPS coordinates. Please try again.", Snackbar.LENGTH_SHORT).show();
            return false;
        }

        coordinates = String.format("%s %s", latitude, longitude);
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        coordinatesImage = String.format(Locale.US, "%.6f %.6f", latitude, longitude);

        return true;
    }

    /**
     * Opens a remark dialog for types that take a remark. Cancel submits nothing, Skip submits an
     * empty remark, and OK submits the typed text, which the filter caps at 255 characters.
     */
    private void setRemark(final AttendanceType attendanceType) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_attendance_remark, null, false);
        EditText editRemark = dialogView.findViewById(R.id.alert_dialog_attendance_remark);
        final TextView textCharacterCount = dialogView.findViewById(R.id.alert_dialog_attendance_character_count);

        editRemark.setFilters(new InputFilter[] {new InputFilter.LengthFilter(REMARK_MAX_LENGTH)});
        editRemark.addTextChangedListener(new TextValidator() {
            @Override
            protected void validate(String text) {
                textCharacterCount.setText(String.format("%s/%s", text.length(), REMARK_MAX_LENGTH));
            }
        });

        // Set after the listener is attached, so the listener also sees this initial empty text.
        editRemark.setText("");

        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle("Selected : " + attendanceType.getName())
                .setMessage("Remark")
                .setView(dialogView)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(getString(R.string.skip), (dialog, which) -> {
                    // Must be set before setAttendance so the result dialog can name the chosen
                    // type.
                    mSelectedAttendanceType = attendanceType.getName(); // update text for dialog
                    setAttendance(attendanceType.getUuid(), "");
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    mSelectedAttendanceType = attendanceType.getName(); // update text for dialog
                    setAttendance(attendanceType.getUuid(), editRemark.getText().toString());
                })
                .show();
    }

    public void setAttachment(Bitmap attachment) {
        this.attachment = attachment;
    }

    /**
     * With a photo, this sends coordinates, type UUID and remark to the address lookup. The reply
     * echoes the UUID and remark back, and the upload happens in onActionComplete. Without a
     * photo, it uploads at once with a null attachment and the current time.
     */
    private void setAttendance(String attendanceTypeUUID, String remark) {
        Date date = new Date();

        // only get address info when there is a photo to stamp
        if (attachment != null) {
            // The spinner is hidden again when the SET_ATTENDANCE reply arrives.
            mProgressBar.setVisibility(View.VISIBLE);

            mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_ADDRESS_INFO, coordinates, attendanceTypeUUID, remark);
        } else {
            mServerActionHelper.uploadAttendance(remark, attendanceTypeUUID, coordinates, attachment, date);
        }
    }

    /**
     * Draws onto the given bitmap itself, which Canvas requires to be mutable. The coordinates go
     * at y=30, the date at y=60, and the address word-wrapped from y=90 down, all 20 px from the
     * left edge in white text with a black shadow.
     */
    private void insertTimestampWithAddress(Bitmap bitmap, String date, String address) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(20.0f);
        paint.setShadowLayer(2.0f, 0.0f, 0.0f, Color.BLACK);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(coordinatesImage, 20, 30, paint);
        canvas.drawText(date, 20, 60, paint);

        // wrap the address so it stays within the bitmap width
        int availableWidth = bitmap.getWidth() - 20;
        String[] words = address.split(" ");
        StringBuilder currentLine = new StringBuilder();
        // Line spacing comes from the font metrics at the 20 px text size, so wrapped lines do not
        // overlap.
        int lineHeight = (int) (paint.descent() - paint.ascent());
        int xValue = 20;
        int yValue = 90;

        // Draw the text line by line
        for (String word : words) {
            // The candidate line keeps a trailing space after every word, and the space is counted
            // in the measured width.
            String testLine = currentLine + word + " ";
            float lineWidth = paint.measureText(testLine);

            // If the line width exceeds the available width, draw the current line and start a new one
            if (lineWidth > availableWidth) {
                canvas.drawText(currentLine.toString(), xValue, yValue, paint);
                currentLine = new StringBuilder(word + " ");
                yValue += lineHeight;
            } else {
                currentLine.append(word).append(" ");
            }
        }

        // Draw the last line
        if (currentLine.length() > 0) {
            canvas.drawText(currentLine.toString(), xValue, yValue, paint);
        }
    }

    /**
     * Stamps the coordinates and a device-side date formatted with SERVER_DATE_FORMAT, with no
     * address line.
     */
    private void insertTimestamp(Bitmap bitmap, Date date) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(20.0f);
        paint.setShadowLayer(2.0f, 0.0f, 0.0f, Color.BLACK);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(coordinatesImage, 20, 30, paint);
        canvas.drawText(FormatHelper.SERVER_DATE_FORMAT.format(date), 20, 60, paint);
    }

    @Override
    public void onActionComplete(final ServerActionHelper.ServerAction serverAction, final String data, final boolean isSuccess) {
        // Every reply runs through this switch and then reaches the base class handler at the end.
        switch (serverAction) {
            case ATTENDANCE_WORK_PATTERN:
                // Field 2 is stored as the saved work pattern; a reply with fewer than three
                // fields stores nothing.
                final String[] values = FormatHelper.splitSingleton(data);

                if (values.length > 2) {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString(getString(R.string.saved_work_pattern), values[2]);
                    editor.apply();
                }

                // only call next action after response to current action comes back
                mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_TYPE_SPINNER);
                break;
            case ATTENDANCE_TYPE_SPINNER:
                // The raw encoded reply is cached in preferences as received, not the decoded
                // records.
                populateAttendanceTypes(data);

                SharedPreferences.Editor sharedPreferencesEditor = mSharedPreferences.edit();
                sharedPreferencesEditor.putString(getString(R.string.saved_attendance_type), data);
                sharedPreferencesEditor.apply();

                mProgressBar.setVisibility(View.GONE);
                break;
            case SET_ATTENDANCE:
                mProgressBar.setVisibility(View.GONE);

                // Failure is a failed upload or the text "Failed" in the response. On failure the
                // whole response becomes the title and no message is shown.
                boolean isFail = !isSuccess || data.contains("Failed");
                String title;
                if (isFail) {
                    title = data;
                } else {
                    title = "Attendance submitted";
                }

                String message = "";
                // For example, type "Clock In" and data "09:00" give "Clock In on 09:00".
                if (!TextUtils.isEmpty(data)) message = String.format("%s on %s", mSelectedAttendanceType, data);

                // Not cancelable, so the only way to close the dialog is OK, and the host listener
                // is called on both success and failure.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> mListener.onAttendanceTypeSelected())
                        .setCancelable(false);

                if (!isFail) builder.setMessage(message);

                builder.show();
                break;

            case ATTENDANCE_ADDRESS_INFO:
                /*
                 [x][0]: date
                 [x][1]: address
                 [x][2]: attendance type uuid
                 [x][3]: remark
                 */
                final String[] addressValues = FormatHelper.splitInputString(data);
                String uuid = addressValues[2];
                String remark = addressValues[3];
                final String server_date = addressValues[0];
                // The address field is decoded first; the date is drawn as the server sent it.
                final String address = FormatHelper.phpBase64decode(addressValues[1]);

                // add time and address to the photo:
                insertTimestampWithAddress(attachment, server_date, address);
                // upload to server
                Date date = new Date();
                mServerActionHelper.uploadAttendance(remark, uuid, coordinates, attachment, date);
                break;
        }

        super.onActionComplete(serverAction, data, isSuccess);
    }

    /**
     * Implemented by the host activity, which onAttach enforces.
     */
    interface OnAttendanceTypeSelectedListener {
        void onAttendanceTypeSelected();
    }

    /**
     * Immutable record for one button. hideRemark true submits at once with an empty remark, and
     * an empty color keeps the button's default tint.
     */
    private static class AttendanceType {
        private final String uuid, name, color;
        private final boolean hideRemark;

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
     * Inner class so that clicks can reach the fragment's adapter, coordinates and submission
     * methods. One instance is created per category.
     */
    class AttendanceTypeSection extends Section {
        private final List<AttendanceType> attendanceTypes;
        private final String mTitle;
        private final int height;

        /**
         * The height is passed to every item view holder and becomes the button height.
         */
        AttendanceTypeSection(String title, List<AttendanceType> attendanceTypes, int height) {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.fragment_set_attendance_type_entry)
                    .headerResourceId(R.layout.fragment_set_attendance_type_header)
                    .build());

            mTitle = title;
            this.attendanceTypes = attendanceTypes;
            this.height = height;
        }

        @Override
        public int getContentItemsTotal() {
            return attendanceTypes.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            SetAttendanceTypeFragment.AttendanceTypeSection.HeaderViewHolder headerViewHolder =
                    (SetAttendanceTypeFragment.AttendanceTypeSection.HeaderViewHolder) holder;
            headerViewHolder.bindData(mTitle);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new AttendanceTypeViewHolder(view, height);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            SetAttendanceTypeFragment.AttendanceTypeSection.AttendanceTypeViewHolder attendanceTypeViewHolder =
                    (SetAttendanceTypeFragment.AttendanceTypeSection.AttendanceTypeViewHolder) holder;
            attendanceTypeViewHolder.bindData(attendanceTypes.get(position).getName(), attendanceTypes.get(position).getColor());

            // The position is looked up when the click happens and converted from an adapter
            // position to a position within this section, so the listener does not rely on the
            // index it was bound with. Nothing happens unless getCoordinates succeeds.
            attendanceTypeViewHolder.rootView.setOnClickListener(v -> {
                int position1 = mAdapter.getPositionInSection(attendanceTypeViewHolder.getBindingAdapterPosition());
                if (getCoordinates(v)) {
                    AttendanceType attendanceType = attendanceTypes.get(position1);
                    if (attendanceType.isHideRemark()) {
                        mSelectedAttendanceType = attendanceType.getName(); // update text for dialog
                        setAttendance(attendanceType.getUuid(), "");
                    } else setRemark(attendanceType);
                }
            });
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

        class AttendanceTypeViewHolder extends RecyclerView.ViewHolder {
            private final AppCompatButton buttonName;
            private final View rootView;
            /**
             * Captured before any tint is applied, so a recycled holder bound to a type with an
             * empty color goes back to the layout's original tint.
             */
            private final ColorStateList defaultTint;

            AttendanceTypeViewHolder(View itemView, int height) {
                super(itemView);

                rootView = itemView;
                buttonName = itemView.findViewById(R.id.set_attendance_type_name);
                defaultTint = buttonName.getBackgroundTintList();

                ViewGroup.LayoutParams layoutParams = buttonName.getLayoutParams();
                layoutParams.height = height; // uses same value for square button
                buttonName.setLayoutParams(layoutParams);
            }

            void bindData(String attendanceType, String color) {
                buttonName.setText(attendanceType);

                // Both branches set a tint, so a recycled holder never keeps the previous type's
                // color.
                if (!color.isEmpty()) {
                    ColorStateList colorStateList = getColorStateList(color);
                    buttonName.setBackgroundTintList(colorStateList);
                } else {
                    buttonName.setBackgroundTintList(defaultTint);
                }
            }

            /**
             * The first matching state set wins, so the empty set must come last, where it matches
             * any enabled, unpressed, unfocused state. Color.parseColor throws
             * IllegalArgumentException for strings it cannot parse. For example, "#1E88E5" tints
             * the enabled button and every other listed state shows gray.
             */
            ColorStateList getColorStateList(String colorString) {
                // pressed, focused, disabled, enabled
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_pressed}, // pressed
                        new int[]{android.R.attr.state_focused}, // focused
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{} // enabled
                };

                int grayColor = Color.GRAY;
                int selectedColor = Color.parseColor(colorString);

                int[] colors = new int[]{
                        grayColor, // pressed
                        grayColor, // focused
                        grayColor, // disabled
                        selectedColor // enabled
                };

                return new ColorStateList(states, colors);
            }
        }
    }
}
