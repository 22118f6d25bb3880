package com.torbero.sdk.internal.cardreaders;

import com.torbero.sdk.CardReaderParameters;

/**
 * A Miura reader paired over Bluetooth; the address is the bonded device's MAC address.
 */
public final class BluetoothBuilder extends ReaderBuilder<BluetoothBuilder> {

    public BluetoothBuilder() {
        super(CardReaderParameters.ConnectionType.BLUETOOTH, CardReaderParameters.Model.MIURA_MPI);
    }

    public BluetoothBuilder setAddress(String macAddress) {
        // Stored without any format check; port stays 0.
        this.address = macAddress;
        return this;
    }
}
