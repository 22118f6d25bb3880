/*
 * Carries the username string as bytes under a fixed tag; null gives an empty value.
 */
package com.dallemex.mpi.tlv.custom;

import com.dallemex.mpi.tlv.TLV;

public class Username extends TLV {

    private static final int TAG = 0xDFACAC06;

    public Username(String username) {
        super(TAG, username);
    }

}
