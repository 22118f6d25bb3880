/*
 * Value object returned by ReaderBuilder.build: seven final fields set once by the package-private
 * constructor and returned unchanged by the CardReaderParameters getters. It does not override
 * equals, so two instances holding the same values are still different objects.
 */
package com.torbero.sdk.internal.cardreaders;

import com.torbero.sdk.CardReaderParameters;

/**
 * The reader parameters the builders in this package produce. Immutable: the core executor is
 * reused only while the same instance is passed in.
 */
final class CardReaderDevice implements CardReaderParameters {
    private final String name;

    private final ConnectionType connectionType;

    private final Model model;

    /**
     * Null when the builder never set it, as with MockBuilder.
     */
    private final String address;

    /**
     * 0 when the builder never set it; BluetoothBuilder and MockBuilder leave it at 0.
     */
    private final int port;

    private final boolean useNonCoreSdk;

    private final boolean keepAlive;

    /**
     * ReaderBuilder.build passes arguments in this order; useNonCoreSdk comes before keepAlive,
     * and swapping the two booleans would still compile.
     */
    CardReaderDevice(String name, ConnectionType connectionType, Model model, String address, int port,
                     boolean useNonCoreSdk, boolean keepAlive) {
        this.name = name;
        this.connectionType = connectionType;
        this.model = model;
        this.address = address;
        this.port = port;
        this.useNonCoreSdk = useNonCoreSdk;
        this.keepAlive = keepAlive;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public boolean isUseNonCoreSdk() {
        return useNonCoreSdk;
    }

    @Override
    public boolean getKeepAlive() {
        return keepAlive;
    }
}
