package com.torbero.sdk.internal.cardreaders;

import com.torbero.sdk.CardReaderParameters;

/**
 * Setters shared by all reader builders. The connection type is fixed by the subclass; the model
 * starts at the subclass's default and can be changed.
 */
public abstract class ReaderBuilder<B extends ReaderBuilder<B>> {
    private final CardReaderParameters.ConnectionType connectionType;

    /**
     * Package-private with no setter here, so only subclasses in this package set address and
     * port; port stays 0 unless one does.
     */
    String address;

    int port;

    private String name;

    private CardReaderParameters.Model model;

    private boolean keepAlive;

    private boolean useNonCoreSdk;

    ReaderBuilder(CardReaderParameters.ConnectionType connectionType, CardReaderParameters.Model model) {
        this.connectionType = connectionType;
        this.model = model;
    }

    /**
     * The cast holds only when B is the subclass itself, e.g. BluetoothBuilder extends
     * ReaderBuilder<BluetoothBuilder>.
     */
    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B setName(String name) {
        this.name = name;
        return self();
    }

    /**
     * null is accepted and passed to the built device as is.
     */
    public B setModel(CardReaderParameters.Model model) {
        this.model = model;
        return self();
    }

    public B setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return self();
    }

    public B setUseNonCoreSdk(boolean useNonCoreSdk) {
        this.useNonCoreSdk = useNonCoreSdk;
        return self();
    }

    /**
     * Each call makes a new instance; keep and reuse it for one reader.
     */
    public CardReaderParameters build() {
        // Unset values go in as they are: name null, keepAlive and useNonCoreSdk false.
        return new CardReaderDevice(name, connectionType, model, address, port, useNonCoreSdk, keepAlive);
    }
}
