/*
 * Shows the attendance types for a scanned QR code as buttons grouped under section headers, then
 * submits the chosen type together with the code's values. onResume reads the cached type list
 * from shared preferences, which is Base64 and compressed. When that cache is empty, it requests
 * the work pattern and then the type list, caching each reply before filling the grid. Tapping a
 * type either submits at once or first opens a remark dialog, depending on the type's hide-remark
 * flag. The SET_QR_ATTENDANCE reply shows a result dialog whose OK calls the host's
 * onAttendanceSet. setQrValues must run before a type is tapped, because setAttendance reads
 * qrValues.
 */
package com.privirex.bizcloud;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privirex.bizcloud.helper.BaseFragment;
import com.privirex.bizcloud.helper.CustomGridLayoutManager;
import com.privirex.bizcloud.helper.FormatHelper;
import com.privirex.bizcloud.helper.ServerActionHelper;
import com.privirex.bizcloud.helper.TextValidator;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ScannerAttendanceTypeFragment extends BaseFragment {

    public static final String TAG = "com.privirex.bizcloud.ScannerAttendanceTypeFragment.TAG";

    private MaterialProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private SectionedRecyclerViewAdapter mAdapter;
    /**
     * Given to CustomGridLayoutManager when the columns are worked out and also used as the button
     * height in every item.
     */
    private static final int BUTTON_SIZE = 196;
    private OnAttendanceTypeSelectedListener mListener;
    /**
     * Set only through setQrValues; read by setAttendance.
     */
    private ScannerActivity.QRValues qrValues;
    /**
     * Name of the last chosen type, kept so the result dialog can name it.
     */
    private String mSelectedAttendanceType;

    public ScannerAttendanceTypeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The hosting context must implement the listener; a failed cast is rethrown with a
            // message naming the context.
            mListener = (OnAttendanceTypeSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnAttendanceTypeSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here rather than in onCreateView, so it survives view recreation;
        // populateAttendanceTypes clears its sections before refilling.
        mAdapter = new SectionedRecyclerViewAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_attendance_type, container, false);
        mProgressBar = view.findViewById(R.id.set_attendance_type_progress);
        mRecyclerView = view.findViewById(android.R.id.list);
        final CustomGridLayoutManager customGridLayoutManager = new CustomGridLayoutManager(getContext(), BUTTON_SIZE);
        // Headers fill a whole row: calculateSpanCount gives the current column count, so when
        // three columns fit a header gets span 3 while each type button gets 1.
        customGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                if (mAdapter.getSectionItemViewType(i) == SectionedRecyclerViewAdapter.VIEW_TYPE_HEADER) {
                    return customGridLayoutManager.calculateSpanCount();
                } else {
                    return 1;
                }
            }
        });
        mRecyclerView.setLayoutManager(customGridLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is the string stored by the ATTENDANCE_TYPE_SPINNER reply in onActionComplete.
        String attendanceTypes = mSharedPreferences.getString(getString(R.string.saved_attendance_type), "");
        // Nothing is cached before the attendance screen has run (never for a QR-only user), so the
        // types are then fetched as SetAttendanceTypeFragment does: work pattern, then types.
        if (TextUtils.isEmpty(attendanceTypes)) {
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_WORK_PATTERN);
        } else {
            populateAttendanceTypes(attendanceTypes);
        }
    }

    /**
     * Base64-decodes and decompresses the cached string, then splits it into records. Each record
     * supplies 1 name, 2 UUID, 5 section title, 11 hide-remark flag and 12 colour. If decompress
     * throws IOException or yields an empty string, valuePairs stays empty and the grid is left
     * with no sections. Sections appear in the order their titles are first seen: titles A, B, A
     * give section A with two types and section B with one.
     */
    private void populateAttendanceTypes(String attendanceTypeString) {
        // Cleared first because this runs on every onResume, and without the clear the sections
        // would be appended again.
        mAdapter.removeAllSections();
        List<List<AttendanceType>> sections = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        // Maps a title to its index; titles and sections always grow together, so entry i of
        // titles labels entry i of sections.
        final Map<String, Integer> sectionIndexByTitle = new HashMap<>();
        String[] valuePairs = new String[0];
        byte[] result = Base64.decode(attendanceTypeString, Base64.DEFAULT);
        try {
            attendanceTypeString = ServerActionHelper.decompress(result);
            if (!TextUtils.isEmpty(attendanceTypeString)) {
                valuePairs = FormatHelper.splitLevel2InputString(attendanceTypeString);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Group attendance types into sections by the title in field 5
        for (String pair : valuePairs) {
            final String[] values = FormatHelper.splitInputString(pair);
            if (sectionIndexByTitle.containsKey(values[5])) {
                int index = sectionIndexByTitle.get(values[5]);
                List<AttendanceType> section = sections.get(index);
                section.add(new AttendanceType(
                        values[2], values[1], FormatHelper.convertStringToBoolean(values[11]), values[12]
                ));
                sections.set(index, section);
            } else {
                titles.add(values[5]);
                sectionIndexByTitle.put(values[5], sections.size());
                List<AttendanceType> section = new ArrayList<>();
                section.add(new AttendanceType(
                        values[2], values[1], FormatHelper.convertStringToBoolean(values[11]), values[12]
                ));
                sections.add(section);
            }
        }
        // One section is built per title, with BUTTON_SIZE as the height for its buttons.
        for (int i = 0; i < sections.size(); i++) {
            AttendanceTypeSection attendanceTypeSection = new AttendanceTypeSection(titles.get(i), sections.get(i), BUTTON_SIZE);
            mAdapter.addSection(attendanceTypeSection);
        }
        // The adapter is told to redraw after its sections are replaced.
        mAdapter.notifyDataSetChanged();
    }

    public void setQrValues(ScannerActivity.QRValues qrValues) {
        this.qrValues = qrValues;
    }

    /**
     * One header and one button per type; the height is passed to each item view holder.
     */
    class AttendanceTypeSection extends Section {
        private final String mTitle;
        private final List<AttendanceType> attendanceTypes;
        private final int height;

        AttendanceTypeSection(@NonNull String title, @NonNull List<AttendanceType> attendanceTypes, int height) {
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
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.bindData(mTitle);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            return new AttendanceTypeViewHolder(view, height);
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final AttendanceTypeViewHolder attendanceTypeViewHolder = (AttendanceTypeViewHolder) holder;
            attendanceTypeViewHolder.bindData(attendanceTypes.get(position).getName());
            attendanceTypeViewHolder.rootView.setOnClickListener(v -> {
                // The position is worked out when the click happens, from the holder's current
                // adapter position, rather than from the position captured at bind time.
                int sectionPosition = mAdapter.getPositionInSection(attendanceTypeViewHolder.getBindingAdapterPosition());
                final AttendanceType attendanceType = attendanceTypes.get(sectionPosition);
                // Types flagged to hide the remark are submitted at once with an empty remark; all
                // others go through the remark dialog.
                if (attendanceType.isHideRemark()) {
                    mSelectedAttendanceType = attendanceType.getName();
                    setAttendance(attendanceType.getUuid(), "");
                } else {
                    setRemark(attendanceTypes.get(sectionPosition));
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
            private final View rootView;
            private final Button buttonName;

            AttendanceTypeViewHolder(View itemView, int height) {
                super(itemView);
                rootView = itemView;
                buttonName = itemView.findViewById(R.id.set_attendance_type_name);
                // The button's layout height is set to the given value in pixels, so with
                // BUTTON_SIZE every button is 196 px tall.
                ViewGroup.LayoutParams layoutParams = buttonName.getLayoutParams();
                layoutParams.height = height;
                buttonName.setLayoutParams(layoutParams);
            }

            void bindData(String attendanceType) {
                buttonName.setText(attendanceType);
            }
        }
    }

    /**
     * Opens a remark dialog limited to 255 characters, whose counter shows the typed length, for
     * example "12/255". Cancel submits nothing; Skip submits an empty remark; OK submits the typed
     * text. Skip and OK both record the type's name first, for the result dialog.
     */
    private void setRemark(final AttendanceType attendanceType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_attendance_remark, null, false);
        final EditText editRemark = view.findViewById(R.id.alert_dialog_attendance_remark);
        final TextView textCharacterCount = view.findViewById(R.id.alert_dialog_attendance_character_count);
        final int maxLength = 255;
        editRemark.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        editRemark.addTextChangedListener(new TextValidator(){
            @Override
            protected void validate(String text) {
                textCharacterCount.setText(String.format("%s/%s", text.length(), maxLength));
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
                })
                .show();
    }

    /**
     * Uses the same argument list as ScannerActivity.setAttendance, except that the remark fills
     * the fifth slot and the chosen type's UUID fills the seventeenth. A new random UUID is
     * generated for each submission.
     */
    private void setAttendance(String attendanceTypeUUID, String remark) {
        mServerActionHelper.getAction(ServerActionHelper.ServerAction.SET_QR_ATTENDANCE,
                qrValues.getCompanyID(),
                mSharedPreferences.getString(getString(R.string.saved_current_admin_id), ""),
                mSharedPreferences.getString(getString(R.string.saved_admin_uuid), ""),
                "",
                remark,
                "Salary",
                "",
                "",
                "0",
                mSharedPreferences.getString(getString(R.string.saved_current_admin_id), ""),
                qrValues.getDateString(),
                qrValues.getDateString(),
                UUID.randomUUID().toString(),
                qrValues.getBranchUUID(),
                "now",
                mSharedPreferences.getString(getString(R.string.saved_location), ""),
                attendanceTypeUUID,
                "",
                "",
                mSharedPreferences.getString(getString(R.string.saved_work_pattern), ""),
                qrValues.getTemperature(),
                qrValues.getTempCloud(),
                qrValues.getQrUUID(),
                qrValues.getTerminalUUID(),
                ServerActionHelper.getDeviceName()
        );
    }

    @Override
    public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
        // On success the reply is split; a null or failed reply leaves workPattern null, so
        // nothing is stored.
        if (serverAction == ServerActionHelper.ServerAction.ATTENDANCE_WORK_PATTERN) {
            // Only a reply with at least three fields holds a work pattern to store.
            String[] workPattern = isSuccess && result != null ? FormatHelper.splitSingleton(result) : null;
            if (workPattern != null && workPattern.length > 2) {
                mSharedPreferences.edit().putString(getString(R.string.saved_work_pattern), workPattern[2]).apply();
            }
            // The type list is requested even when no work pattern was stored, so the grid still
            // loads.
            mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_TYPE_SPINNER);
        } else if (serverAction == ServerActionHelper.ServerAction.ATTENDANCE_TYPE_SPINNER) {
            // The reply is cached without checking isSuccess and then parsed. The next onResume
            // uses this cache and skips the network, unless the stored string is empty, in which
            // case both requests run again.
            mSharedPreferences.edit().putString(getString(R.string.saved_attendance_type), result).apply();
            populateAttendanceTypes(result);
        } else if (serverAction == ServerActionHelper.ServerAction.SET_QR_ATTENDANCE) {
            // The message stays empty when the reply is empty; otherwise it reads "<type name> on
            // <result>".
            String message = "";
            if (!TextUtils.isEmpty(result)) {
                message = String.format("%s on %s", mSelectedAttendanceType, result);
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(isSuccess ? "Attendance submitted" : "Attendance not submitted")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // The dialog cannot be cancelled, so OK is its only exit; in
                        // ScannerActivity this finishes the screen and opens MainActivity.
                        mListener.onAttendanceSet();
                    })
                    .setCancelable(false)
                    .show();
        }
        super.onActionComplete(serverAction, result, isSuccess);
    }

    /**
     * Implemented by the hosting activity, which onAttach checks.
     */
    interface OnAttendanceTypeSelectedListener {
        void onAttendanceSet();
    }

    /**
     * One record parsed in populateAttendanceTypes; the hide-remark flag chooses between direct
     * submission and the remark dialog.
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
}
