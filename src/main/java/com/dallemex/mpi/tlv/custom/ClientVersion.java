/*
 * Fixed-tag TLV whose value BCD.pack builds from the client version cast to one byte.
 */
package com.dallemex.mpi.tlv.custom;

import com.dallemex.mpi.tlv.TLV;
import com.dallemex.mpi.utils.BCD;

public class ClientVersion extends TLV {

    private static final int TAG = 0xDFACAC0D;

    public ClientVersion(int clientVersion) {
        super(TAG, BCD.pack((byte) clientVersion, new byte[1]));
    }

}
