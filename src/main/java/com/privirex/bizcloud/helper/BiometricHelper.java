/*
 * Shows the androidx biometric prompt and reports success, or a rejected attempt, to an
 * OnBiometricValidated listener. The constructor picks the host, an activity or a fragment, and
 * the single-argument forms cast that host to the listener. The matching getBiometricPrompt method
 * must then build the prompt and its info before authenticate is called, because both stay null
 * until then. Callbacks run on the main executor, so the listener and the toasts run on the main
 * thread.
 */
package com.privirex.bizcloud.helper;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class BiometricHelper {

    private Context mContext;
    private Executor mExecutor;
    private BiometricPrompt mBiometricPrompt;
    private BiometricPrompt.PromptInfo mPromptInfo;
    private FragmentActivity mActivity;
    private Fragment mFragment;
    private OnBiometricValidated mListener;

    /**
     * Activity constructors leave mFragment null, so they pair only with
     * getBiometricPromptActivity; the Fragment constructors likewise pair only with
     * getBiometricPromptFragment.
     */
    public BiometricHelper(FragmentActivity activity, OnBiometricValidated listener) {
        mActivity = activity;
        mContext = activity;
        mListener = listener;
    }

    public BiometricHelper(FragmentActivity activity) {
        // The host activity must implement OnBiometricValidated, or this cast throws
        // ClassCastException.
        this(activity, (OnBiometricValidated) activity);
    }

    public BiometricHelper(Fragment fragment, OnBiometricValidated listener) {
        mFragment = fragment;
        // requireContext throws if the fragment is not attached, so this constructor must run
        // after attachment.
        mContext = fragment.requireContext();
        mListener = listener;
    }

    public BiometricHelper(Fragment fragment) {
        this(fragment, (OnBiometricValidated) fragment);
    }

    public void getBiometricPromptActivity() {
        mExecutor = ContextCompat.getMainExecutor(mContext);
        mBiometricPrompt = new BiometricPrompt(mActivity,
                mExecutor, new BiometricPrompt.AuthenticationCallback() {
            // Errors, including the user cancelling, only show a toast; the listener is not told
            // of them.
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(mContext.getApplicationContext(),
                        "Authentication error: " + errString, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                mListener.onAuthenticationSucceeded();
                Toast.makeText(mContext.getApplicationContext(),
                        "Authentication succceeeded!", Toast.LENGTH_SHORT).show();
            }

            // Called when a biometric is read but not recognised. The prompt can stay open, so
            // this may fire several times before a success or an error.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                mListener.onAuthenticationFailed();
                Toast.makeText(mContext.getApplicationContext(), "Authentication failed",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });

        // Allowing BIOMETRIC_WEAK or DEVICE_CREDENTIAL lets the user fall back to the device PIN,
        // pattern or password. With DEVICE_CREDENTIAL allowed, the builder accepts no negative
        // button, so none is set.
        mPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric test")
                .setSubtitle("Login with your biometric credentials")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
    }

    /**
     * Same setup as getBiometricPromptActivity, but the prompt is tied to mFragment, which only
     * the Fragment constructors set.
     */
    public void getBiometricPromptFragment() {
        mExecutor = ContextCompat.getMainExecutor(mContext);
        mBiometricPrompt = new BiometricPrompt(mFragment,
                mExecutor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(mContext.getApplicationContext(),
                        "Authentication error: " + errString, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                mListener.onAuthenticationSucceeded();
                Toast.makeText(mContext.getApplicationContext(),
                        "Authentication succceeeded!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                mListener.onAuthenticationFailed();
                Toast.makeText(mContext.getApplicationContext(), "Authentication failed",
                                Toast.LENGTH_SHORT)
                        .show();
            }
        });

        mPromptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric test")
                .setSubtitle("Login with your biometric credentials")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
    }

    /**
     * Shows the prompt built by one of the getBiometricPrompt methods; calling it before either of
     * them fails because mBiometricPrompt is still null.
     */
    public void authenticate() {
        mBiometricPrompt.authenticate(mPromptInfo);
    }

    public interface OnBiometricValidated {
        void onAuthenticationSucceeded();

        void onAuthenticationFailed();
    }
}
