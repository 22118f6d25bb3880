/*
 * Holds just a course id, read through getId.
 */
package com.torbero.sdk.internal.model;

public final class Course {
    private String id;

    public String getId() {
        return id;
    }
}
