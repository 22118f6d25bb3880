/*
 * Holds just a register id, read through getId.
 */
package com.torbero.sdk.internal.model;

public final class Register {
    private String id;

    public String getId() {
        return id;
    }
}
