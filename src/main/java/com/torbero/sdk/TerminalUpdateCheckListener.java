package com.torbero.sdk;

/**
 * Reports a single outcome for each update check.
 */
public interface TerminalUpdateCheckListener {
    /**
     * This method is called when check for terminal update has finished.
     * @param result result of the check operation
     * @param message may be null for success cases, may be a non null string for failure cases
     */
    void onCheckFinished (TerminalUpdateCheckResult result, String message);
}
