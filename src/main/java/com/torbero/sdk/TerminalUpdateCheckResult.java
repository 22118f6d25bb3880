/*
 * Outcomes passed to TerminalUpdateCheckListener when an update check finishes.
 */
package com.torbero.sdk;

public enum TerminalUpdateCheckResult {
    UPDATE_REQUIRED,
    UPDATE_RECOMMENDED,
    UPDATE_NOT_NEEDED,
    UPDATE_CHECK_ERROR,
    UPDATE_CHECK_CANCELLED
}
