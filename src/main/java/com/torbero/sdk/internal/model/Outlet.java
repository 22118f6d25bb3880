package com.torbero.sdk.internal.model;

/**
 * Only the id and the online flag are kept for an outlet.
 */
public final class Outlet {
    private String id;
    /**
     * The web shop outlet; the SDK picks its default register from an outlet that is not online.
     */
    private boolean online;

    public String getId() {
        return id;
    }

    public boolean isOnline() {
        return online;
    }
}
