package com.torbero.sdk.internal.model;

/**
 * A discount or surcharge on a sale. Payments carry none, so this type has no content yet.
 */
public final class PriceModification {
}
