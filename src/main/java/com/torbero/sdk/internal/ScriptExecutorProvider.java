/*
 * Process-wide holder around the Garsatia library, created lazily by getInstance. initialize
 * configures the library once with acquirer credentials, a file system root, a gateway URL and an
 * optional locale, and records that it did so. getExecutor caches one executor and rebuilds it
 * when the card reader or the event callback changes. registerSubMerchant forwards sub-merchant
 * details to the library only when they differ from the last ones it registered.
 */
package com.torbero.sdk.internal;

import android.net.Uri;
import android.text.TextUtils;

import garsatia.Garsatia;
import garsatia.Executor;
import garsatia.SdkConfig;
import garsatia.SdkEventCb;
import garsatia.SubmerchantInfo;

import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.SubMerchantInfo;
import com.torbero.sdk.internal.model.Acquirer;
import com.torbero.sdk.internal.utils.Logger;

import java.util.Locale;

public class ScriptExecutorProvider {
    private static ScriptExecutorProvider instance;
    private Executor executor;
    private boolean isInitialized;
    private CardReaderParameters cardReader;
    private SdkEventCb listener;
    private SubMerchantInfo lastInitializedSubMerchantInfo;

    private ScriptExecutorProvider() {
        executor = null;
        isInitialized = false;
        cardReader = null;
        listener = null;
        lastInitializedSubMerchantInfo = null;
    }

    public static ScriptExecutorProvider getInstance() {
        if (instance == null) {
            instance = new ScriptExecutorProvider();
        }
        return instance;
    }

    /**
     * Reader and listener are compared by reference, so an equal but distinct CardReaderParameters
     * object still rebuilds the executor. The connectionProvider is not compared, so passing only
     * a new provider returns the cached executor built with the earlier one.
     */
    public Executor getExecutor(final CardReaderParameters activeDevice, SdkEventCb newListener, garsatia.ConnectionProvider connectionProvider) {
        if (executor == null || cardReader != activeDevice || listener != newListener) {
            executor = Garsatia.createExecutor(newListener, connectionProvider);
            cardReader = activeDevice;
            listener = newListener;
        }
        return executor;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * isInitialized is set only after Garsatia.initialize returns, so an exception there leaves it
     * false. A null or empty lang leaves the locale unset in the config.
     */
    public void initialize(String fileSystemRoot, final Acquirer acquirer, String lang) {
        SdkConfig sdkConfig = new SdkConfig();
        sdkConfig.setFileSystemRoot(fileSystemRoot);
        sdkConfig.setUsername(acquirer.getUsername());
        sdkConfig.setPassword(acquirer.getPassword());
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https");
        // Formats the authority as host:443 under Locale.US, so the port is written with ASCII
        // digits whatever the device locale.
        uriBuilder.encodedAuthority(String.format(Locale.US, "%s" + ":" + "%d", "q.gateway.example", 443));
        sdkConfig.setGatewayURL(uriBuilder.build().toString());
        if (!TextUtils.isEmpty(lang)) {
            sdkConfig.setLocale(lang);
        }

        Garsatia.initialize(sdkConfig);
        isInitialized = true;
    }

    /**
     * Two nulls count as equal, and a null never equals a non-null value. Otherwise isEqual
     * decides.
     */
    private boolean areEqual(final SubMerchantInfo subMerchantInfo1, final SubMerchantInfo subMerchantInfo2) {
        if (subMerchantInfo1 != null && subMerchantInfo2 != null) {
            return subMerchantInfo1.isEqual(subMerchantInfo2);
        } else {
            return subMerchantInfo1 == subMerchantInfo2;
        }
    }

    public void registerSubMerchant(final SubMerchantInfo newSubMerchantInfo) {
        if (newSubMerchantInfo != null) {
            // Matching info is skipped, so repeated calls with the same data reach the library
            // only once. A null argument neither registers anything nor clears the remembered
            // info.
            if (!areEqual(lastInitializedSubMerchantInfo, newSubMerchantInfo)) {
                lastInitializedSubMerchantInfo = newSubMerchantInfo;

                SubmerchantInfo subMerchantInfo = new SubmerchantInfo();
                subMerchantInfo.setAccountID(newSubMerchantInfo.getAccountId());
                subMerchantInfo.setName(newSubMerchantInfo.getName());
                subMerchantInfo.setAddress(newSubMerchantInfo.getAddress());
                subMerchantInfo.setCity(newSubMerchantInfo.getCity());
                subMerchantInfo.setPostalCode(newSubMerchantInfo.getPostalCode());

                Logger.w(4, "Registering sub-merchant with Core.");
                Garsatia.registerSubmerchant(subMerchantInfo);
            } else {
                Logger.w(4, "Sub-merchant has not changed, no need to register it with Core.");
            }
        } else {
            Logger.w(4, "No sub-merchant info, not registering it with Core");
        }
    }
}
