/*
 * Fixed-tag TLV whose single value byte is the low eight bits of the given result's getValue(); a
 * null result throws NullPointerException.
 */
package com.dallemex.mpi.tlv.custom;

import com.dallemex.mpi.MiuraCardReader;
import com.dallemex.mpi.tlv.TLV;

public class SignatureCollectionOutcome extends TLV {

    private static final int TAG = 0xDFACAC08;

    public SignatureCollectionOutcome(MiuraCardReader.SignatureCollectionResult signatureCollectionResult) {
        super(TAG, new byte[] {(byte)signatureCollectionResult.getValue()});
    }

}
