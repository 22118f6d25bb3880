/*
 * Registers the SDK's account with Android's AccountManager and turns on automatic and daily
 * periodic sync for the content authority given by LogContract. It can also ask the sync framework
 * for an immediate sync. Both methods build the account from the same LogContract account type
 * through GenericAccountService.GetAccount, so they target the same account and authority.
 */
package com.torbero.sdk.internal.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.torbero.sdk.internal.accounts.GenericAccountService;
import com.torbero.sdk.internal.provider.LogContract;

public class SyncUtils {

	/**
	 * addPeriodicSync takes its period in seconds, so 86400 is one day.
	 */
	private static final int DAILY_SYNC_PERIOD = 86400;;
	
    public static boolean CreateSyncAccount(Context context) {
    	String kAuth = LogContract.getContentAuthority();
    	Log.i("*****", "LogContract.getContentAuthority: " + kAuth);
    	Log.i("*****", "LogContract.serviceAcountType: " + LogContract.getServiceAccountType());

        // Create account, if it's missing. 
        Account newAccount = GenericAccountService.GetAccount(LogContract.getServiceAccountType());
        AccountManager accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when the account is not added, for example when it
        // already exists. The sync settings are therefore applied only on the call that creates
        // it, and only that call returns true.
        if ( accountManager.addAccountExplicitly(newAccount, null, null) ) {
        	ContentResolver.setIsSyncable(newAccount, kAuth, 1);
        	ContentResolver.setSyncAutomatically(newAccount, kAuth, true);
        	ContentResolver.addPeriodicSync(newAccount, kAuth, new Bundle(), DAILY_SYNC_PERIOD);
            Logger.d("SDK SyncUtils.CreateSyncAccount createdNewAccount");
            return true;
        } else {
        	Logger.d("SDK SyncUtils.CreateSyncAccount acount exists");
            return false;
        }
    }

    public static void TriggerRefresh() {
    	Bundle b = new Bundle();
    	// The manual and expedited extras ask the sync framework to run this sync right away
    	// instead of waiting for its schedule.
    	b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
       	String accType = LogContract.getServiceAccountType();
       	String kAuth = LogContract.getContentAuthority();
        ContentResolver.requestSync(GenericAccountService.GetAccount(accType), kAuth, b);
        Logger.d("SyncUtils.TriggerRefresh accType=" + accType + "; auth=" + kAuth);
        
    }

}
