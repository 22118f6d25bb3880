package com.welnovo.cammeo.API.monriwrapper.models;

/**
 * Body of the new-payment request; Gson sends the field under its own name.
 */
public class NewPaymentRequest {

    /**
     * True asks for the card used in this payment to be kept for later payments.
     */
    private final boolean save_credit_card;

    /**
     * Nothing reads the field but Gson, through reflection.
     */
    public NewPaymentRequest(boolean save_credit_card) {
        this.save_credit_card = save_credit_card;
    }
}
