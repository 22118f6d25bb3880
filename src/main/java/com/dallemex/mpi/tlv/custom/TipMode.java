/*
 * Fixed-tag TLV whose value BCD.pack builds from the tip mode cast to one byte.
 */
package com.dallemex.mpi.tlv.custom;

import com.dallemex.mpi.tlv.TLV;
import com.dallemex.mpi.utils.BCD;

public class TipMode extends TLV {

    private static final int TAG = 0xDFACAC0C;

    public TipMode(int tipMode) {
        super(TAG, BCD.pack((byte) tipMode, new byte[1]));
    }

}
