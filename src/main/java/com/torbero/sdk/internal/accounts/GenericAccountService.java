/*
 * Bound service that gives the Android account framework a do-nothing authenticator, plus a static
 * factory for the account object it stands for. onCreate builds the authenticator and onBind hands
 * out its binder; addAccount and confirmCredentials return null and every other operation throws
 * UnsupportedOperationException.
 */
package com.torbero.sdk.internal.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator for the local account the log sync runs on. The account has no credentials and
 * exists only so the sync framework can schedule SyncAdapter.
 */
public class GenericAccountService extends Service {
    /**
     * Every account GetAccount makes carries this one name, so two calls with the same type give
     * equal Account objects, since Account equality compares name and type.
     */
    private static final String ACCOUNT_NAME = "TorbeRo log";

    /**
     * Created in onCreate, which Android runs before onBind, so onBind never sees it null.
     */
    private Authenticator authenticator;

    /**
     * Only builds the Account value; it does not add the account to AccountManager.
     */
    public static Account GetAccount(final String accountType) {
        return new Account(ACCOUNT_NAME, accountType);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    /**
     * Static, so it keeps no hidden reference to the enclosing service; the context reaches it
     * only through the superclass constructor.
     */
    private static final class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
