/*
 * Carries the password string as bytes under a fixed tag. The toString override also applies to
 * the string the TLV constructor passes to Logger.v, since that call dispatches to this class.
 */
package com.dallemex.mpi.tlv.custom;

import com.dallemex.mpi.tlv.TLV;

public class Password extends TLV {

    private static final int TAG = 0xDFACAC07;

    public Password(String password) {
        super(TAG, password);
    }

    @Override
    public String toString() {
        // Keeps the password bytes out of log output.
        return String.format("Tag: %02X, Length: %d, Value: [hidden]",
                getTag(), getLength());
    }

}
