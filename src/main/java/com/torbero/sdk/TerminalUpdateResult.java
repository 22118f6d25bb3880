/*
 * Outcomes passed to TerminalUpdateListener.onUpdateFinished when an update ends.
 */
package com.torbero.sdk;

public enum TerminalUpdateResult {
    UPDATE_NOT_NEEDED_OR_AVAILABLE,
    UPDATE_SUCCESSFUL,
    UPDATE_ERROR,
    UPDATE_CANCELLED
}
