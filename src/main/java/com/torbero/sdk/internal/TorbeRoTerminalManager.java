/*
 * TerminalManager for readers that do not go through the core library. Starting and stopping
 * scripts throw UnsupportedOperationException, the terminal log is always empty, and the delegate
 * is not stored, so no callbacks ever reach it.
 */
package com.torbero.sdk.internal;

import android.content.Context;

import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.internal.model.Acquirer;

public class TorbeRoTerminalManager implements TerminalManager {

    Context context;
    Acquirer acquirer;

    public TorbeRoTerminalManager(Context context, final Acquirer acquirer) {
        this.context = context.getApplicationContext();
        this.acquirer = acquirer;
    }

    /**
     * Callers must check the reader kind before starting scripts, because both script calls throw
     * instead of reporting through a delegate.
     */
    @Override
    public void startScript(final CardReaderParameters readerParameters, final String scriptName,
                            final String scriptParameters, final long timeout, final String language) {
        throw new UnsupportedOperationException("Not supported for TorbeRo terminals that are not using Core SDK.");
    }

    @Override
    public void stopScript() {
        throw new UnsupportedOperationException("Not supported for TorbeRo terminals that are not using Core SDK.");
    }

    @Override
    public String getTerminalLog() {
        return "";
    }

    @Override
    public void setDelegate(TerminalManagerDelegate delegate) {}
}
