package com.torbero.sdk.internal.model;

/**
 * The signed-in user with the merchant it belongs to, as returned by login and /users/me.
 */
public final class User {
    private String id;
    private Merchant merchant;

    public String getId() {
        return id;
    }

    /**
     * Returns the stored merchant itself, not a copy, so changes to it are shared.
     */
    public Merchant getMerchantForManagementPurposesOnly() {
        return merchant;
    }
}
