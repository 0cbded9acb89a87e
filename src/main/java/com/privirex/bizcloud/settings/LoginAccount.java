/*
 * Holds one saved login (username, password, company code) and converts lists of them to and from
 * one string for storage. Each account is written as its three fields joined by "~~", and accounts
 * are joined by "(^|^)". Reading back splits with the FormatHelper helpers and takes fields by
 * position, so the field order in toString and createLoginAccountFromString must stay the same.
 * Equality covers all three fields.
 */
package com.privirex.bizcloud.settings;

import android.text.TextUtils;

import com.privirex.bizcloud.helper.FormatHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LoginAccount {
    private final String username;
    private final String password;
    private final String companyCode;

    public LoginAccount(String username, String password, String companyCode) {
        this.username = username;
        this.password = password;
        this.companyCode = companyCode;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    private static LoginAccount createLoginAccountFromString(String input) {
        // values[0], [1] and [2] are username, password and company code, the order toString
        // writes; an input with fewer than three parts throws ArrayIndexOutOfBoundsException.
        String[] values = FormatHelper.splitInputString(input);
        return new LoginAccount(values[0], values[1], values[2]);
    }

    public static List<LoginAccount> createLoginAccountListFromString(String inputs) {
        String[] inputArray = FormatHelper.splitLevel2InputString(inputs);
        List<LoginAccount> loginAccounts = new ArrayList<>();
        for (String input : inputArray)
            loginAccounts.add(createLoginAccountFromString(input));
        return loginAccounts;
    }

    public static String createStringFromLoginAccountList(List<LoginAccount> loginAccounts) {
        List<String> loginStrings = new ArrayList<>();
        for (LoginAccount loginAccount : loginAccounts)
            loginStrings.add(loginAccount.toString());

        // An empty list gives an empty string.
        return TextUtils.join("(^|^)", loginStrings);
    }

    @Override
    public String toString() {
        return TextUtils.join("~~", new String[]{username, password, companyCode});
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoginAccount that = (LoginAccount) o;
        return Objects.equals(username, that.username) && Objects.equals(password, that.password) && Objects.equals(companyCode, that.companyCode);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal accounts share a hash.
        return Objects.hash(username, password, companyCode);
    }
}
