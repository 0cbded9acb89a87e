/*
 * Marks attendance for several employees at once. The user picks employees in
 * PickEmployeeUUIDActivity, and the returned IDs are joined and sent as one BULK_ATTENDANCE
 * request whose reply appears as a dialog title. While no attendance type is saved in preferences,
 * each resume fetches it and keeps the select button disabled until that request completes. A
 * child map fragment tagged "map", if present, is centered on the current GPS position, and the
 * refresh menu item recenters it.
 */
package com.privirex.bizcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextClock;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.privirex.bizcloud.filter.PickEmployeeUUIDActivity;
import com.privirex.bizcloud.helper.BaseFragment;
import com.privirex.bizcloud.helper.GPSNew;
import com.privirex.bizcloud.helper.ServerActionHelper;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class BulkAttendanceFragment extends BaseFragment implements OnMapReadyCallback, GPSNew.LocationListener {

	public static final String TAG = "com.privirex.bizcloud.BulkAttendanceFragment.TAG";
	private static final String SAVED_MAP_VIEW = "com.privirex.bizcloud.BulkAttendanceFragment.SAVED_MAP_VIEW";
	private Button mButtonSelectEmployees;
	private TextClock mTextClockDate;
	private TextClock mTextClockTime;
	private MaterialProgressBar mProgressBar;
	private SupportMapFragment mMapFragment;
	private GPSNew mGPS;
	private ActivityResultLauncher<Intent> pickEmployeesLauncher;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Registered in onAttach because activity-result launchers must be registered before the
		// fragment is created; the click handler in onCreateView only launches it.
		pickEmployeesLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

			// A cancelled result or one without data sends nothing; otherwise the selected IDs
			// become one comma-separated argument, for example ["a", "b"] as "a,b".
			if (result.getResultCode() != Activity.RESULT_CANCELED && result.getData() != null) {
				if (result.getData().hasExtra("com.privirex.bizcloud.PickEmployeeUUIDActivity.SELECTED_EMPLOYEES")) {
					mServerActionHelper.getAction(ServerActionHelper.ServerAction.BULK_ATTENDANCE, TextUtils.join(",", result.getData().getStringArrayExtra("com.privirex.bizcloud.PickEmployeeUUIDActivity.SELECTED_EMPLOYEES")));
				}
			}

		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, before any view exists, because onResume and onMapReady both ask it
		// whether a location is available.
		mGPS = new GPSNew(getContext(), this);
	}

	@Override
	public void onLocationUpdated(Location location) {
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bulk_attendance, container, false);
		mProgressBar = view.findViewById(R.id.bulk_attendance_progress);
		mButtonSelectEmployees = view.findViewById(R.id.bulk_attendance_select_employees);
		mButtonSelectEmployees.setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), PickEmployeeUUIDActivity.class);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			pickEmployeesLauncher.launch(intent);
			requireActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		});
		mTextClockDate = view.findViewById(R.id.bulk_attendance_date);
		mTextClockTime = view.findViewById(R.id.bulk_attendance_time);
		// The map is looked up in the child fragment manager under the tag "map"; if none is
		// found, no map callback is requested here.
		mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("map");
		if (mMapFragment != null) {
			mMapFragment.getMapAsync(this);
		}
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Bound to the view's lifecycle, so the menu appears only while the view is resumed and is
		// removed when the view is destroyed.
		requireActivity().addMenuProvider(new MenuProvider() {
			@Override
			public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
				menuInflater.inflate(R.menu.set_attendance, menu);
			}

			@Override
			public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.action_refresh) {
					refreshMap();
				}
				// Returning false leaves the item unconsumed, so other menu handlers still receive
				// it.
				return false;
			}
		}, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Without a location the map is left untouched; zoom is set before centering, and the
		// preferences then keep the zoom between levels 10 and 16.
		if (mGPS.canGetLocation()) {
			double latitude = mGPS.getLatitude();
			double longitude = mGPS.getLongitude();
			LatLng latLng = new LatLng(latitude, longitude);
			googleMap.addMarker(new MarkerOptions().position(latLng).title("You are here"));
			googleMap.moveCamera(CameraUpdateFactory.zoomTo(16));
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			googleMap.setMinZoomPreference(10);
			googleMap.setMaxZoomPreference(16);
			mMapFragment.onResume();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the settings prompt appears again each time the screen returns
		// while location is unavailable.
		if (!mGPS.canGetLocation()) {
			mGPS.showSettingsAlert();
		}
		// Both formats are set so the date reads the same under either device clock setting; only
		// the time view differs, adding AM/PM in 12-hour mode.
		mTextClockDate.setFormat12Hour("dd-MMM-yyyy  (EEEE)");
		mTextClockDate.setFormat24Hour("dd-MMM-yyyy  (EEEE)");
		mTextClockTime.setFormat12Hour("hh:mm:ss a");
		mTextClockTime.setFormat24Hour("HH:mm:ss");
		// An empty saved value means the attendance type has not been fetched yet.
		if (TextUtils.isEmpty(mSharedPreferences.getString(getString(R.string.saved_attendance_type), ""))) {
			updateAttendanceType();
		}
	}

	private void updateAttendanceType() {
		mServerActionHelper.getAction(ServerActionHelper.ServerAction.ATTENDANCE_TYPE_SPINNER);
		mProgressBar.setVisibility(View.VISIBLE);
		// Stays disabled until onActionComplete receives ATTENDANCE_TYPE_SPINNER, so employees
		// cannot be picked before the type is loaded.
		mButtonSelectEmployees.setEnabled(false);
	}

	private void refreshMap() {
		mMapFragment.getMapAsync(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle mapViewBundle = outState.getBundle(SAVED_MAP_VIEW);
		if (mapViewBundle == null) {
			mapViewBundle = new Bundle();
			outState.putBundle(SAVED_MAP_VIEW, mapViewBundle);
		}
	}

	@Override
	public void onActionComplete(ServerActionHelper.ServerAction serverAction, String result, boolean isSuccess) {
		switch (serverAction) {
			case BULK_ATTENDANCE:
				// The server's reply text is shown as the dialog title, with no buttons.
				new AlertDialog.Builder(getContext()).setTitle(result).show();
				break;
			case ATTENDANCE_TYPE_SPINNER:
				// Ends the wait started by updateAttendanceType.
				mProgressBar.setVisibility(View.GONE);
				mButtonSelectEmployees.setEnabled(true);
				break;
			default:
				break;
		}
		// The base class is called for every action, after the local handling.
		super.onActionComplete(serverAction, result, isSuccess);
	}
}
