/*
 * Immutable wrapper holding one internal Payment; the field name supplies the body's single key.
 */
package com.torbero.sdk.internal.api;

import com.torbero.sdk.internal.model.Payment;

/**
 * Body of POST /payments: {"payment": {...}}.
 */
class PaymentRequest {
    private final Payment payment;

    PaymentRequest(Payment payment) {
        this.payment = payment;
    }
}
