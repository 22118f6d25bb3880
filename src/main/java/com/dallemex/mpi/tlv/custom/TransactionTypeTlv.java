/*
 * Fixed-tag TLV whose one value byte is the low eight bits of the transaction type's getValue(); a
 * null type throws NullPointerException.
 */
package com.dallemex.mpi.tlv.custom;

import com.dallemex.mpi.MiuraCardReader;
import com.dallemex.mpi.tlv.TLV;

public class TransactionTypeTlv extends TLV {

    private static final int TAG = 0xDFACAC02;

    public TransactionTypeTlv(MiuraCardReader.TransactionType transactionType) {
        super(TAG, new byte[] {(byte)transactionType.getValue()});
    }

}
