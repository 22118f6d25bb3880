/*
 * Carries the locale string as default-charset bytes under a fixed tag; null gives an empty value.
 */
package com.dallemex.mpi.tlv.custom;

import com.dallemex.mpi.tlv.TLV;

public class Locale extends TLV {

    private static final int TAG = 0xDFACAC05;

    public Locale(String locale) {
        super(TAG, locale);
    }

}
