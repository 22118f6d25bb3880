/*
 * Implements TerminalManager for terminals that run no scripts. Setting a delegate does nothing,
 * starting or stopping a script throws UnsupportedOperationException, and the terminal log is
 * always an empty string.
 */
package com.torbero.sdk.internal;

import android.content.Context;

import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.internal.model.Acquirer;

public class FloeTerminalManager implements TerminalManager {
    @SuppressWarnings("unused")
    Context context;
    @SuppressWarnings("unused")
    Acquirer acquirer;

    public FloeTerminalManager(Context context, Acquirer acquirer) {
        // Only the application context is kept, so holding it in a field does not keep a
        // short-lived context such as an activity alive.
        this.context = context.getApplicationContext();
        this.acquirer = acquirer;
    }

    @Override
    public void setDelegate(TerminalManagerDelegate delegate) { }

    @Override
    public void startScript(CardReaderParameters cardReader, String scriptName, String parameters,
                            long timeout, String language) {
        throw new UnsupportedOperationException("Not supported for FIT terminals.");
    }

    @Override
    public void stopScript() {
        throw new UnsupportedOperationException("Not supported for FIT terminals.");
    }

    @Override
    public String getTerminalLog() {
        return "";
    }
}
