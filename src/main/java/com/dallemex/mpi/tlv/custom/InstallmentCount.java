/*
 * Fixed-tag TLV whose value BCD.pack builds from the installment count cast to a byte, so 300
 * becomes 44.
 */
package com.dallemex.mpi.tlv.custom;

import com.dallemex.mpi.tlv.TLV;
import com.dallemex.mpi.utils.BCD;

public class InstallmentCount extends TLV {

    private static final int TAG = 0xDFACAC03;

    public InstallmentCount(int installmentCount) {
        super(TAG, BCD.pack((byte) installmentCount, new byte[1]));
    }

}
