/*
 * Runs a QR-code scanner on a camera preview surface. Three conditions start the camera: the
 * fragment is resumed, the preview surface exists, and camera permission is granted. onResume,
 * surfaceCreated and the permission result each call startCamera, which only proceeds when all
 * three hold, so whichever comes last starts the camera. The detector and camera source are built
 * on first start from the saved preferences and then reused. Pausing or losing the surface stops
 * the camera, and destroying the view releases it so the next start rebuilds it. Each detected
 * code gets a BarcodeGraphicTracker that reports to the host activity.
 */
package com.privirex.bizcloud;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.privirex.bizcloud.helper.BarcodeGraphicTracker;

import java.io.IOException;

/**
 * Camera preview that reads QR codes and reports each new one to the host activity, which must
 * implement BarcodeGraphicTracker.BarcodeUpdateListener and ScannerFragmentListener. The camera
 * settings come from ScannerSettingsFragment, opened from the options menu.
 */
public class ScannerFragment extends Fragment implements SurfaceHolder.Callback {

    public interface ScannerFragmentListener {
        void onSettingsSelected();
    }

    /**
     * Both listeners are the host activity, cast in onAttach.
     */
    private ScannerFragmentListener mListener;
    private BarcodeGraphicTracker.BarcodeUpdateListener mBarcodeListener;
    private SurfaceView mPreview;
    private BarcodeDetector mDetector;
    private CameraSource mCameraSource;
    /**
     * True only between surfaceCreated and surfaceDestroyed; startCamera refuses to run while it
     * is false.
     */
    private boolean mIsSurfaceReady;
    /**
     * Held only in the fragment instance, so a new instance asks again.
     */
    private boolean mIsPermissionAsked;

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    private final ActivityResultLauncher<String> mPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // A grant can arrive before the surface exists; startCamera then returns, and
                // surfaceCreated starts the camera later.
                if (granted) startCamera();
                else Toast.makeText(getContext(), "Permission required to use camera", Toast.LENGTH_LONG).show();
            });

    public ScannerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement both interfaces fails here with a ClassCastException.
        mListener = (ScannerFragmentListener) context;
        mBarcodeListener = (BarcodeGraphicTracker.BarcodeUpdateListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scanner, container, false);
        mPreview = view.findViewById(R.id.scanner_preview);
        // Registers this fragment for the surface callbacks that set mIsSurfaceReady and stop the
        // camera.
        mPreview.getHolder().addCallback(this);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tied to the view lifecycle and RESUMED, the settings item appears only while the
        // fragment is resumed and is removed with the view.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.scanner, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false for other items lets the activity or other providers handle
                // them.
                if (menuItem.getItemId() != R.id.action_scanner_settings) return false;
                mListener.onSettingsSelected();
                return true;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            startCamera();
        } else if (!mIsPermissionAsked) {
            // Asked once per screen, so a refusal does not bring the request back on every resume
            mIsPermissionAsked = true;
            mPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * Starts the preview once the surface exists and the camera is permitted.
     */
    private void startCamera() {
        // For example, if permission is granted while the surface is still being created, this
        // returns, and the later surfaceCreated call passes every check.
        if (!mIsSurfaceReady || !isResumed() || !hasCameraPermission()) return;

        // Preferences are read only while building, so a settings change takes effect after
        // releaseCamera clears the source, either when the view is destroyed or when a start
        // fails.
        if (mCameraSource == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
            mDetector = new BarcodeDetector.Builder(requireContext()).setBarcodeFormats(Barcode.QR_CODE).build();
            // MultiProcessor makes a separate tracker for each barcode it sees, and each tracker
            // reports to the host activity.
            mDetector.setProcessor(new MultiProcessor.Builder<Barcode>(barcode -> new BarcodeGraphicTracker(mBarcodeListener)).build());
            mCameraSource = new CameraSource.Builder(requireContext(), mDetector)
                    .setFacing(sharedPreferences.getBoolean(getString(R.string.scanner_front_camera), false)
                            ? CameraSource.CAMERA_FACING_FRONT : CameraSource.CAMERA_FACING_BACK)
                    .setAutoFocusEnabled(sharedPreferences.getBoolean(getString(R.string.scanner_auto_focus), true))
                    .setRequestedPreviewSize(1600, 1024)
                    .setRequestedFps(15.0f)
                    .build();
        }

        try {
            // A failed start releases the source and detector, so the next startCamera call builds
            // them again.
            mCameraSource.start(mPreview.getHolder());
        } catch (IOException e) {
            Toast.makeText(getContext(), "Unable to start the camera", Toast.LENGTH_LONG).show();
            releaseCamera();
        }
    }

    /**
     * Nulls both fields after releasing them, which is what makes startCamera rebuild them.
     */
    private void releaseCamera() {
        if (mCameraSource != null) mCameraSource.release();
        if (mDetector != null) mDetector.release();
        mCameraSource = null;
        mDetector = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopped but kept, so onResume can start the same source again without reading the
        // settings again.
        if (mCameraSource != null) mCameraSource.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The preview surface goes with the view, so the source and detector are released, not
        // just stopped.
        releaseCamera();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        mIsSurfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        mIsSurfaceReady = false;
        // Stops the camera because the preview it draws into is gone; it is not started again
        // until a new surface is created.
        if (mCameraSource != null) mCameraSource.stop();
    }
}
