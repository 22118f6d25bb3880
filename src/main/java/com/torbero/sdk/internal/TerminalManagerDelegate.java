/*
 * Callbacks that a terminal manager raises for update progress and results, update-check results,
 * and generic script progress and results. TerminalApiEx implements them and forwards each one to
 * its listener.
 */
package com.torbero.sdk.internal;

import com.torbero.sdk.TerminalUpdateCheckResult;
import com.torbero.sdk.TerminalUpdateProgressStep;
import com.torbero.sdk.TerminalUpdateResult;

public interface TerminalManagerDelegate {

    void onTerminalUpdateScriptProgress(TerminalUpdateProgressStep step, long progress, long total);

    void onTerminalUpdateScriptFinished(TerminalUpdateResult result, String logs);

    void onUpdateCheckScriptFinished(TerminalUpdateCheckResult result, String tlog);

    void onTerminalScriptFinished(long result, String data);

    void onTerminalScriptProgress(long code);
}
