package com.torbero.sdk.internal.cardreaders;

import com.torbero.sdk.CardReaderParameters;

/**
 * The mock reader: no connection, transactions replay a script.
 */
public final class MockBuilder extends ReaderBuilder<MockBuilder> {

    public MockBuilder() {
        // OTHER connection type; address and port are never set, so they stay null and 0.
        super(CardReaderParameters.ConnectionType.OTHER, CardReaderParameters.Model.MOCK);
    }
}
