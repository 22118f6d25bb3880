/*
 * A terminal backend that runs and stops named scripts on a card reader, reports through a
 * delegate and keeps a log.
 */
package com.torbero.sdk.internal;

import com.torbero.sdk.CardReaderParameters;

public interface TerminalManager {

    void setDelegate(TerminalManagerDelegate delegate);

    void startScript(CardReaderParameters cardReader, String scriptName, String parameters, long timeout, String preferredLanguage);

    void stopScript();

    String getTerminalLog();

}
