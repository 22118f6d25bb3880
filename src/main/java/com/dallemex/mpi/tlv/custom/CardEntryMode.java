/*
 * Builds a fixed-tag TLV whose value BCD.pack makes from the low byte of the card entry mode.
 */
package com.dallemex.mpi.tlv.custom;

import com.dallemex.mpi.tlv.TLV;
import com.dallemex.mpi.utils.BCD;

public class CardEntryMode extends TLV {

    private static final int TAG = 0xDFACAC0B;

    public CardEntryMode(int cardEntryMode) {
        super(TAG, BCD.pack((byte) cardEntryMode, new byte[1]));
    }

}
