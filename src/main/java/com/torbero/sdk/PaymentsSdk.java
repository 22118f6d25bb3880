package com.torbero.sdk;

import android.content.Context;

import com.torbero.sdk.internal.acquirer.AcquiringManager;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.api.APIError;
import com.torbero.sdk.internal.api.ApiResponseListener;
import com.torbero.sdk.internal.api.BaseResponse;
import com.torbero.sdk.internal.model.Outlet;
import com.torbero.sdk.internal.model.Register;
import com.torbero.sdk.internal.model.User;

import java.util.List;

/**
 * The main controller class of the SDK
 */
public class PaymentsSdk {

    /**
     * Callbacks on this listener fire at most once per accepted initialize call; a rejected
     * concurrent call gets its own ALREADY_INITIALIZING failure.
     */
    public interface InitializationListener {
        void onInitializationSucceeded();
        void onInitializationFailed(InitializationError error, String errorMessage);
    }

    public enum InitializationError {
        NETWORK_ERROR,
        ALREADY_INITIALIZING,
        UNAUTHORIZED,
        ERROR
    }

    /**
     * One private API object is shared by the SDK and handed to PaymentsApi on success, so its key
     * and token state is seen by both.
     */
    private final ACPrivateAPI api;
    private final PaymentsApi paymentsApi;
    private final TerminalApi terminalApi;
    /**
     * Guards against overlapping initialize calls. It is cleared on every success and failure
     * path, so a path that skips clearing it would block all later initialization.
     */
    private boolean isInitializing;

    public PaymentsSdk(final Context context) {
        api = ACPrivateAPI.create(context);
        paymentsApi = new PaymentsApi(context);
        terminalApi = new TerminalApi(context);
        isInitializing = false;
    }

    /**
     * Initializes the SDK with the given login credentials.
     * @param userName   The login user name
     * @param password   The login password
     * @param listener   The listener that will get the initialized notification
     */
    public void initialize(final String userName, final String password, final InitializationListener listener) {
        // A second call while a login is in flight is rejected rather than queued. The first
        // call's listener still receives its own result.
        if (isInitializing) {
            notifyInitializationFailed(listener, InitializationError.ALREADY_INITIALIZING, "API is already being initialized.");
            return;
        }
        isInitializing = true;
        api.login(userName, password, new ApiResponseListener<BaseResponse.SignIn>() {
            @Override
            public void onSuccess(final BaseResponse.SignIn signin) {
                // Payments and terminal APIs must be initialized before the register is selected,
                // because the register ID is then set on an already initialized PaymentsApi.
                paymentsApi.initialize(api, signin.getUser().getMerchantForManagementPurposesOnly(), signin.getUser());
                terminalApi.initialize(signin.getUser().getMerchantForManagementPurposesOnly());
                doSelectDefaultRegister(api, listener);
            }
            public void onFailure(final APIError error) {
                // Clears the API key so that a failed login does not leave partial credentials
                // that a later call could match.
                api.setApiKey(null);
                isInitializing = false;
                notifyInitializationFailed(listener, error);
            }
        });
    }

    /**
     * Initializes the SDK with the given access token.
     * @param accessToken   The OAuth access token.
     * @param listener   The listener that will get the initialized notification
     */
    public void initialize(final String accessToken, final InitializationListener listener) {
        if (isInitializing) {
            notifyInitializationFailed(listener, InitializationError.ALREADY_INITIALIZING, "API is already being initialized.");
            return;
        }
        isInitializing = true;
        // Reusing the stored token skips the user fetch and register selection. The SDK keeps
        // whatever merchant and register the earlier initialization set up. A null accessToken
        // throws here when a token is already stored.
        if (api.getAccessToken() != null && accessToken.compareTo(api.getAccessToken()) == 0) {
            // The access token has not changed, so we treat this as a success.
            isInitializing = false;
            notifyInitializationSuccess(listener);
            return;
        }
        // The token must be set before fetchCurrentUser, because that request authenticates with
        // it.
        api.setAccessToken(accessToken);
        api.fetchCurrentUser(new ApiResponseListener<User>() {
            @Override
            public void onSuccess(final User user) {
                paymentsApi.initialize(api, user.getMerchantForManagementPurposesOnly(), user);
                terminalApi.initialize(user.getMerchantForManagementPurposesOnly());
                doSelectDefaultRegister(api, listener);
            }
            public void onFailure(final APIError error) {
                api.setAccessToken(null);
                isInitializing = false;
                notifyInitializationFailed(listener, error);
            }
        });
    }

    /**
     * Initializes the SDK with the given private API key and partner ID.
     * @deprecated Use {@link #initialize(String, InitializationListener)} instead.
     * @param apiKey   The private API key to use for authentication
     * @param partnerId The partner ID to use for authentication
     * @param listener   The listener that will get the initialized notification
     */
    @Deprecated
    public void initializeWithApiKey(final String apiKey, final String partnerId, final InitializationListener listener) {
        if (isInitializing) {
            notifyInitializationFailed(listener, InitializationError.ALREADY_INITIALIZING, "API is already being initialized.");
            return;
        }
        isInitializing = true;
        // The partner ID is applied before the unchanged-key check, so it is updated even on the
        // early-success path.
        paymentsApi.setPartnerId(partnerId);
        // A matching key returns success at once, without refetching the user.
        if (api.getApiKey() != null && apiKey.compareTo(api.getApiKey()) == 0) {
            // The API key has not changed, so we treat this as a success.
            isInitializing = false;
            if (listener != null) {
                listener.onInitializationSucceeded();
            }
            return;
        }
        api.setApiKey(apiKey);
        api.fetchCurrentUser(new ApiResponseListener<User>() {
            @Override
            public void onSuccess(final User user) {
                // Unlike the token and login paths, this path does not select a default register,
                // so the register ID on PaymentsApi is left as it was.
                paymentsApi.initialize(api, user.getMerchantForManagementPurposesOnly(), user);
                terminalApi.initialize(user.getMerchantForManagementPurposesOnly());
                isInitializing = false;
                notifyInitializationSuccess(listener);
            }
            public void onFailure(final APIError error) {
                api.setApiKey(null);
                isInitializing = false;
                // The unauthorized case is not distinguished here; such failures are reported as
                // ERROR.
                notifyInitializationFailed(listener,
                        error.isConnectionError() ? InitializationError.NETWORK_ERROR : InitializationError.ERROR,
                        error.getMessage());
            }
        });
    }

    /**
     * Gets the API object through which you can perform payments operations like taking a card payment.
     * @return The API object
     */
    public PaymentsApi getPaymentsApi() { return paymentsApi; }

    /**
     * Gets the API object through which you can perform terminal related operations.
     * @return The API object
     */
    public TerminalApi getTerminalApi() { return terminalApi; }

    /**
     * Completes initialization by picking a register. Both outcomes clear isInitializing and
     * notify the listener exactly once.
     */
    private void doSelectDefaultRegister(final ACPrivateAPI api, final InitializationListener listener) {
        selectDefaultRegister(api, new DefaultRegisterSelectionCallback() {
            @Override
            public void oSelectionSucceeded(final String defaultRegisterId) {
                paymentsApi.setRegisterId(defaultRegisterId);
                isInitializing = false;
                notifyInitializationSuccess(listener);
            }

            @Override
            public void onSelectionFailed(final APIError error) {
                // A failure to select a register also drops the access token, so the SDK counts as
                // uninitialized even though the user fetch succeeded.
                api.setAccessToken(null);
                isInitializing = false;
                notifyInitializationFailed(listener, error);
            }
        });
    }

    private interface DefaultRegisterSelectionCallback {
        void oSelectionSucceeded(String defaultRegisterId);
        void onSelectionFailed(APIError error);
    }

    private void notifyInitializationSuccess(final InitializationListener listener) {
        if (listener != null) {
            listener.onInitializationSucceeded();
        }
    }

    private void notifyInitializationFailed(final InitializationListener listener, final InitializationError error, final String message) {
        if (listener != null) {
            listener.onInitializationFailed(error, message);
        }
    }

    /**
     * Connection errors take precedence over unauthorized errors when both flags are set.
     */
    private void notifyInitializationFailed(final InitializationListener listener, final APIError error) {
        notifyInitializationFailed(listener,
                error.isConnectionError() ? InitializationError.NETWORK_ERROR : error.isUnauthorized() ? InitializationError.UNAUTHORIZED : InitializationError.ERROR,
                error.getMessage());
    }

    /**
     * Makes at most two requests: the outlet list, then the registers of only the first offline
     * outlet. Other outlets are never tried, even if that outlet has no registers.
     */
    private void selectDefaultRegister(final ACPrivateAPI api, final DefaultRegisterSelectionCallback callback) {
        // Find the first register of the first outlet that is not an online outlet
        api.fetchOutlets(new ApiResponseListener<List<Outlet>>() {
            public void onSuccess(final List<Outlet> outlets) {
                // A null outlet list, an empty one, or one made up only of online outlets all end
                // in the "No outlets found." failure.
                if (outlets != null) {
                    for (final Outlet outlet : outlets) {
                        if (!outlet.isOnline()) {
                            api.fetchRegisters(outlet.getId(), new ApiResponseListener<List<Register>>() {
                                @Override
                                public void onSuccess(final List<Register> registers) {
                                    if (registers != null && registers.size() != 0) {
                                        callback.oSelectionSucceeded(registers.get(0).getId());
                                    } else {
                                        callback.onSelectionFailed(new APIError("No registers found."));
                                    }
                                }

                                @Override
                                public void onFailure(final APIError error) {
                                    // The original register-fetch error, including any connection
                                    // flag, is replaced by a generic one, so the listener sees
                                    // ERROR rather than NETWORK_ERROR.
                                    callback.onSelectionFailed(new APIError("No registers found."));
                                }
                            });
                            // Returning stops the loop, and it also keeps the "No outlets found."
                            // failure below from firing alongside the register callback.
                            return;
                        }
                    }
                }
                callback.onSelectionFailed(new APIError("No outlets found."));
            }
            public void onFailure(final APIError error) {
                callback.onSelectionFailed(error);
            }
        });
    }

    /**
     * Gets the user's merchant account.
     * @return the merchant
     */
    public Merchant getMerchant() {
        return paymentsApi.getMerchant();
    }

    public static String getVersionName() {
        return AcquiringManager.getVersionName();
    }
}
