package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the sign-in service's account chooser, which can't be had here. It hands on to
 * Android's own AccountManager chooser with the same arguments.
 */
public final class AccountPicker {

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowedAccounts,
                                                String[] allowedAccountTypes, boolean alwaysPrompt,
                                                String descriptionText, String authTokenType,
                                                String[] requiredFeatures, Bundle addAccountOptions) {
        return AccountManager.newChooseAccountIntent(selectedAccount, allowedAccounts, allowedAccountTypes,
                alwaysPrompt, descriptionText, authTokenType, requiredFeatures, addAccountOptions);
    }
}
