/*
 * Holds the parts an API answer may contain, with three nested types for the sign-in, status and
 * pass sections. Nothing here assigns the private members and they have no setters, so they are
 * filled from outside and read through the getters; any member an answer lacks stays null.
 */
package com.torbero.sdk.internal.api;

import com.torbero.sdk.Product;
import com.torbero.sdk.internal.model.Customer;
import com.torbero.sdk.internal.model.Outlet;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.Register;
import com.torbero.sdk.internal.model.User;

import java.util.List;

/**
 * The envelope of every API answer. Each call fills only the member it is about, e.g. "payment"
 * or "registers"; an error answer carries "status" with the server's message.
 */
public class BaseResponse {

    public static class SignIn {
        private String accessToken;
        private User user;

        public String getAccessToken() {
            return accessToken;
        }

        public User getUser() {
            return user;
        }
    }

    public static class ResponseStatus {
        private String message;
        private String messageCode;

        public String getMessage() {
            return message;
        }

        public String getMessageCode() {
            return messageCode;
        }
    }

    public static class Pass {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    private SignIn login;
    private User user;
    /**
     * This is the internal model Payment, not com.torbero.sdk.Payment, and customer below is
     * likewise the internal Customer.
     */
    private Payment payment;
    private List<Register> registers;
    private List<Outlet> outlets;
    /**
     * Null on answers that carry no status, so test it for null before reading message or
     * messageCode.
     */
    private ResponseStatus status;

    public List<Product> products;
    public Customer customer;
    public Pass pass;
    public ACPrivateAPI.FirebaseResponse fbLogin;

    public SignIn getLogin() {
        return login;
    }

    public User getUser() {
        return user;
    }

    public Payment getPayment() {
        return payment;
    }

    public List<Register> getRegisters() {
        return registers;
    }

    public List<Outlet> getOutlets() {
        return outlets;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
