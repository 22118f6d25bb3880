package com.torbero.sdk.internal.cardreaders;

import android.hardware.usb.UsbDevice;

import com.torbero.sdk.CardReaderParameters;

/**
 * A Miura reader on USB; the address is the device name UsbManager lists it under.
 */
public final class UsbBuilder extends ReaderBuilder<UsbBuilder> {

    public UsbBuilder(UsbDevice device) {
        super(CardReaderParameters.ConnectionType.USB, CardReaderParameters.Model.MIURA_MPI);
        // Only the device name is kept, not the UsbDevice itself; a null device throws here.
        this.address = device.getDeviceName();
    }
}
