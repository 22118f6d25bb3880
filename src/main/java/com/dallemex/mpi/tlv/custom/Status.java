/*
 * Fixed-tag TLV whose value is always the single byte 0x01.
 */
package com.dallemex.mpi.tlv.custom;

import com.dallemex.mpi.tlv.TLV;

public class Status extends TLV {

    private static final int TAG = 0xDFACAC0A;

    public Status() {
        super(TAG, new byte[]{ 0x01 });
    }

}
