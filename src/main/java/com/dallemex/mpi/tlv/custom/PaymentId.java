/*
 * Carries the payment id string as bytes under a fixed tag; null gives an empty value.
 */
package com.dallemex.mpi.tlv.custom;

import com.dallemex.mpi.tlv.TLV;

public class PaymentId extends TLV {

    private static final int TAG = 0xDFACAC01;

    public PaymentId(String paymentId) {
        super(TAG, paymentId);
    }

}
