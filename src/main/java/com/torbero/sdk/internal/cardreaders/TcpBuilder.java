package com.torbero.sdk.internal.cardreaders;

import com.torbero.sdk.CardReaderParameters;

/**
 * A Miura reader reached over TCP at host:port.
 */
public final class TcpBuilder extends ReaderBuilder<TcpBuilder> {

    public TcpBuilder(String hostName, int port) {
        super(CardReaderParameters.ConnectionType.TCP, CardReaderParameters.Model.MIURA_MPI);
        // Host and port are kept apart; the address holds only the host name.
        this.address = hostName;
        this.port = port;
    }
}
