/*
 * Carries the original payment id string as bytes under a fixed tag; null gives an empty value.
 */
package com.dallemex.mpi.tlv.custom;

import com.dallemex.mpi.tlv.TLV;

public class OriginalPaymentId extends TLV {

    private static final int TAG = 0xDFACAC04;

    public OriginalPaymentId(String originalPaymentId) {
        super(TAG, originalPaymentId);
    }

}
