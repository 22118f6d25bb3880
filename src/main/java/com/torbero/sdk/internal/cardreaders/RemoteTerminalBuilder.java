package com.torbero.sdk.internal.cardreaders;

import com.torbero.sdk.CardReaderParameters;

/**
 * A terminal the core SDK reaches through a remote terminal server.
 */
public final class RemoteTerminalBuilder extends ReaderBuilder<RemoteTerminalBuilder> {

    public RemoteTerminalBuilder(String serverAddress) {
        super(CardReaderParameters.ConnectionType.REMOTE_CONNECTION,
                CardReaderParameters.Model.GENERIC_REMOTE_TERMINAL);
        // Only the server address is stored as the reader address; no port is set here.
        this.address = serverAddress;
    }
}
