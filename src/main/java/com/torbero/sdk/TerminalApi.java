package com.torbero.sdk;

import android.content.Context;

import com.torbero.sdk.internal.TerminalApiEx;

public class TerminalApi {
    private final TerminalApiEx terminalApi;
    /**
     * 10 seconds, in milliseconds.
     */
    private final static int DEFAULT_TERMINAL_UPDATE_CHECK_TIMEOUT = 10 * 1000;
    /**
     * 20 minutes (20 × 60 × 1000 = 1,200,000 ms).
     */
    private final static int DEFAULT_TERMINAL_UPDATE_TIMEOUT = 20 * 60 * 1000;
    /**
     * Set only by the package-private initialize, which PaymentsSdk calls after a user or login
     * succeeds. Every public operation below throws until then.
     */
    private boolean isInitialized;

    public TerminalApi(final Context context) {
        terminalApi = new TerminalApiEx(context);
        isInitialized = false;
    }

    /**
     * initialize is intended for SDK initialization. It should not be called explicitly by client.
     * @param merchant merchant object
     */
    void initialize(final com.torbero.sdk.internal.model.Merchant merchant) {
        terminalApi.initialize(merchant);
        isInitialized = true;
    }

    /**
     *  Checks the availability of a terminal update.
     *  The actual update is performed using doTerminalUpdate method.
     *  @param cardReader   card reader opaque object
     *  @param updateCheckListener Update check listener
     *  @throws IllegalStateException if SDK has not been initialized with initialize method
     */
    public void doTerminalUpdateCheck(CardReaderParameters cardReader, TerminalUpdateCheckListener updateCheckListener) throws IllegalStateException {
        // This overload does not check initialization itself, but the overload it calls throws the
        // same IllegalStateException.
        doTerminalUpdateCheck(cardReader, DEFAULT_TERMINAL_UPDATE_CHECK_TIMEOUT, updateCheckListener);
    }

    /**
     *  Checks the availability of a terminal update.
     *  The actual update is performed using doTerminalUpdate method.
     *  @param cardReader   card reader opaque object
     *  @param checkTimeout Timeout for the availability check
     *  @param updateCheckListener Update check listener
     *  @throws IllegalStateException if SDK has not been initialized with initialize method
     */
    public void doTerminalUpdateCheck(CardReaderParameters cardReader, long checkTimeout, TerminalUpdateCheckListener updateCheckListener) {
        if (!isInitialized) {
            throw new IllegalStateException("SDK has not been initialized");
        }
        // The listener is replaced on every call, so only the most recent check's listener
        // receives results.
        terminalApi.setTerminalUpdateCheckListener(updateCheckListener);
        terminalApi.startTerminalUpdateCheck(cardReader, "", checkTimeout);
    }

    /**
     * Cancels an ongoing doTerminalUpdateCheck operation.
     * @param cardReader   card reader opaque object
     * @throws IllegalStateException if SDK has not been initialized with initialize method
     */
    public void cancelTerminalUpdateCheck(CardReaderParameters cardReader) {
        if (!isInitialized) {
            throw new IllegalStateException("SDK has not been initialized");
        }
        // Update checks and updates are both cancelled through stopScript, so either cancel method
        // stops whichever operation is running on that reader.
        terminalApi.stopScript(cardReader);
    }

    /**
     * Performs an update of the connected PIN pad.
     * Track the progress of the procedure by registering a TerminalUpdateListener
     * @param cardReader   card reader opaque object
     * @param updateListener Update listener
     */
    public void doTerminalUpdate(final CardReaderParameters cardReader, final TerminalUpdateListener updateListener) {
        doTerminalUpdate(cardReader, DEFAULT_TERMINAL_UPDATE_TIMEOUT, updateListener);
    }

    /**
     * Performs an update of the connected PIN pad.
     * Track the progress of the procedure by registering a TerminalUpdateListener
     * @param cardReader   card reader opaque object
     * @param timeout timeout
     * @param updateListener Update listener
     * @throws IllegalStateException if SDK has not been initialized with initialize method
     */
    public void doTerminalUpdate(final CardReaderParameters cardReader, final long timeout, final TerminalUpdateListener updateListener) {
        if (!isInitialized) {
            throw new IllegalStateException("SDK has not been initialized");
        }
        terminalApi.setTerminalUpdateListener(updateListener);
        terminalApi.startTerminalUpdate(cardReader, "", timeout);
    }

    /**
     * Cancels an ongoing doTerminalUpdate operation.
     * @param cardReader   card reader opaque object
     * @throws IllegalStateException if SDK has not been initialized with initialize method
     */
    public void cancelTerminalUpdate(CardReaderParameters cardReader) {
        if (!isInitialized) {
            throw new IllegalStateException("SDK has not been initialized");
        }
        terminalApi.stopScript(cardReader);
    }

    /**
     * returns a log related to last terminal update performed
     * @param cardReader   card reader opaque object
     * @return a log string related to last terminal update
     * @throws IllegalStateException if SDK has not been initialized with initialize method
     */
    public String getLog(CardReaderParameters cardReader) {
        if (!isInitialized) {
            throw new IllegalStateException("SDK has not been initialized");
        }
        return terminalApi.getTerminalLog(cardReader);
    }
}
