package com.welnovo.cammeo.API.monriwrapper.models;

/**
 * A new payment session as the backend returns it, the same fields that
 * API.Classes.MonriPaymentNew reads; client_secret is what Monri.confirmPayment is given.
 */
public class NewPaymentResponse {
    public String status;
    public String id;
    public String client_secret;
    /**
     * A boolean missing from the JSON stays false.
     */
    public boolean success;
}
