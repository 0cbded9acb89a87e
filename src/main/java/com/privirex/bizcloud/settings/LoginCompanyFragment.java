/*
 * Login screen for a company account: the user types username, password and company code, or picks
 * an account saved in shared preferences, and a valid entry triggers an API key request through
 * ServerActionHelper. The host activity must implement LoginCompanyFragmentListener and is told of
 * each login attempt before the request starts. Saved accounts are read once in onCreate into
 * loginAccounts, which the select dialog lists and the clear dialog empties. The select and clear
 * buttons are disabled when that list is empty at view creation and after clearing.
 */
package com.privirex.bizcloud.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.privirex.bizcloud.R;
import com.privirex.bizcloud.helper.ServerActionHelper;

import java.util.List;

public class LoginCompanyFragment extends SettingsFragment {
    /**
     * Built from the class name, for finding this fragment in a FragmentManager.
     */
    public static final String TAG = LoginCompanyFragment.class.getName() + ".TAG";

    private EditText usernamePreference;
    private EditText passwordPreference;
    private EditText companyCodePreference;
    private LoginCompanyFragmentListener mListener;
    private ServerActionHelper mServerActionHelper;
    private SharedPreferences mSharedPreferences;
    /**
     * Loaded in onCreate and shared by the select and clear dialogs; clearing empties it in place.
     */
    private List<LoginAccount> loginAccounts;
    private Button buttonSelectUser;
    private Button buttonClearUsers;

    public interface LoginCompanyFragmentListener {
        void onLogin();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        System.out.println("TESTING" + LoginCompanyFragmentListener.class.getName());

        try {
            // The host context must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the context.
            mListener = (LoginCompanyFragmentListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context +
                    " must implement LoginCompanyFragmentListener" +
                    LoginCompanyFragmentListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mServerActionHelper = new ServerActionHelper(getActivity());
        // The default preferences hold both the saved account list and the device UUID read in
        // getKey.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Reads the string stored under the saved_login_accounts key, with "" as the default when
        // nothing was saved.
        loginAccounts = LoginAccount.createLoginAccountListFromString(
                mSharedPreferences.getString(getString(R.string.saved_login_accounts), ""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_company_login, container, false);

        usernamePreference = view.findViewById(R.id.login_username);
        passwordPreference = view.findViewById(R.id.login_password);
        companyCodePreference = view.findViewById(R.id.login_company_code);
        Button buttonLogin = view.findViewById(R.id.login_get_api_key);
        buttonLogin.setOnClickListener(v -> getKey());

        buttonSelectUser = view.findViewById(R.id.login_select_user);
        buttonSelectUser.setOnClickListener(v -> showUsers(v.getContext()));
        buttonClearUsers = view.findViewById(R.id.login_clear_users);
        buttonClearUsers.setOnClickListener(v -> clearUsers());
        // With no saved accounts there is nothing to pick or clear, so both buttons start
        // disabled.
        if (loginAccounts.isEmpty()) {
            buttonSelectUser.setEnabled(false);
            buttonClearUsers.setEnabled(false);
        }

        return view;
    }

    private void getKey() {
        // The listener is called first, then the request is sent with the current field texts and
        // the stored device UUID, or "" when none is stored.
        if (validateLogin()) {
            mListener.onLogin();
            mServerActionHelper.getAPIKey(
                    usernamePreference.getText().toString(),
                    passwordPreference.getText().toString(),
                    companyCodePreference.getText().toString(),
                    mSharedPreferences.getString(getString(R.string.saved_login_device_uuid), ""));
        }
    }

    /**
     * Checks the fields in the order username, password, company code and stops at the first empty
     * one, so each attempt shows at most one toast.
     */
    private boolean validateLogin() {
        if (TextUtils.isEmpty(usernamePreference.getText())) {
            Toast.makeText(getActivity(), getString(R.string.no_username), Toast.LENGTH_LONG).show();
            return false;
        }

        if (TextUtils.isEmpty(passwordPreference.getText())) {
            Toast.makeText(getActivity(), getString(R.string.no_password), Toast.LENGTH_LONG).show();
            return false;
        }

        if (TextUtils.isEmpty(companyCodePreference.getText())) {
            Toast.makeText(getActivity(), getString(R.string.no_ccode), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropped so the fragment keeps no reference to the host after detaching.
        mListener = null;
    }

    private void showUsers(Context context) {
        // The adapter lists loginAccounts itself, so a row's position is the same index the click
        // handler reads.
        ArrayAdapter<LoginAccount> arrayAdapter = new ArrayAdapter<LoginAccount>(context,
                R.layout.select_user_entry, loginAccounts) {
            class LoginAccountViewHolder {
                TextView username;
                TextView companyCode;
            }

            LoginAccountViewHolder viewHolder;

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // A new row view gets its holder stored in its tag, and a recycled view brings its
                // holder back from the tag, so the findViewById lookups run once per row view.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.select_user_entry, parent, false);
                    viewHolder = new LoginAccountViewHolder();
                    viewHolder.username = convertView.findViewById(R.id.login_user_username);
                    viewHolder.companyCode = convertView.findViewById(R.id.login_user_company_code);
                    convertView.setTag(viewHolder);
                }
                else
                    viewHolder = (LoginAccountViewHolder) convertView.getTag();

                LoginAccount loginAccount = loginAccounts.get(position);
                viewHolder.username.setText(loginAccount.getUsername());
                // The company code is shown in parentheses, e.g. a code of 42 appears as "(42)".
                viewHolder.companyCode.setText(String.format("(%s)", loginAccount.getCompanyCode()));
                return convertView;
            }
        };

        new AlertDialog.Builder(getContext())
                .setTitle("Select user")
                .setAdapter(arrayAdapter, (dialog1, which) -> {
                    // which is the tapped row's position in loginAccounts; the chosen account
                    // fills all three fields and the login starts at once, without a further tap.
                    LoginAccount loginAccount = loginAccounts.get(which);
                    usernamePreference.setText(loginAccount.getUsername());
                    passwordPreference.setText(loginAccount.getPassword());
                    companyCodePreference.setText(loginAccount.getCompanyCode());
                    getKey();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void clearUsers() {
        new AlertDialog.Builder(getContext())
                .setTitle("Clear Users?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                    // Clears both the in-memory list and the stored string, so the accounts are
                    // gone now and are not read back on the next onCreate.
                    loginAccounts.clear();
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString(getString(R.string.saved_login_accounts), "");
                    editor.apply();
                    // Disabled because the list is now empty.
                    buttonSelectUser.setEnabled(false);
                    buttonClearUsers.setEnabled(false);
                })
                .show();
    }
}
