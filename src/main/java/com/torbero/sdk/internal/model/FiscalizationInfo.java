package com.torbero.sdk.internal.model;

/**
 * Fiscal data of a sale. Payments are never fiscalized, so this type has no content yet.
 */
public final class FiscalizationInfo {
}
