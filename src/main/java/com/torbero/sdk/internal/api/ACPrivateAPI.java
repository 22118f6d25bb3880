/*
 * Wraps the merchant REST API for the SDK: each public method builds a URL from baseUri, packs its
 * arguments as form parameters or a Gson-serialized JSON body, and adds a Volley request to the
 * shared queue. Responses are parsed into a BaseResponse (or InvoiceResponse) with the same Gson
 * instance, and one field of it is handed to the caller's ApiResponseListener; every failure is
 * wrapped in an APIError built from the VolleyError and that Gson. Login stores the returned
 * access token, and addHeaders sends it with the API key on each request, so login or
 * setAccessToken must come before calls that need authentication.
 */
package com.torbero.sdk.internal.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.torbero.sdk.ProcessingMethod;
import com.torbero.sdk.Product;
import com.torbero.sdk.internal.api.request.DebugLogRequest;
import com.torbero.sdk.internal.api.volley.GsonRequest;
import com.torbero.sdk.internal.api.volley.ImageRequest;
import com.torbero.sdk.internal.api.volley.MultipartRequest;
import com.torbero.sdk.internal.api.volley.OkHttpStack;
import com.torbero.sdk.internal.model.Customer;
import com.torbero.sdk.internal.model.Outlet;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.Register;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.utils.Logger;
import com.torbero.sdk.internal.utils.Utils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Methods that return the Request let the caller cancel it; the others enqueue and forget. The
 * numeric first argument of GsonRequest is a Volley Request.Method code: 0 is GET, 1 is POST, 2 is
 * PUT.
 */
public class ACPrivateAPI extends ACBaseAPI implements DebugUploader {
    /**
     * Session token read by addHeaders; replaced on each successful login or by setAccessToken,
     * and held only in memory.
     */
    private String accessToken;
    /**
     * Optional key; when null or empty, no X-ApiKey header is sent.
     */
    private String apiKey;

    /**
     * Builds a client with an OkHttp-backed Volley queue and a Gson that has the project's date,
     * BigDecimal-as-string, null-string and merchant enum adapters. Requests and responses depend on these
     * adapters for their formats.
     */
    public static ACPrivateAPI create(Context context) {
        RequestQueue reqQueue = Volley.newRequestQueue(context, new OkHttpStack());
        GsonBuilder gsonBuilder = new GsonBuilder();
        Utils.registerGsonDateTypeAdapters(gsonBuilder);
        Utils.registerGsonBigDecimalAsStringAdapters(gsonBuilder);
        Utils.registerGsonNullStringTypeAdapters(gsonBuilder);
        com.torbero.sdk.internal.model.Merchant.registerGsonMerchantTypeAdapters(gsonBuilder);
        return new ACPrivateAPI(context, reqQueue, gsonBuilder.create());
    }

    /**
     * The Gson passed here parses every response and every APIError, so it needs the same adapters
     * that create registers, or dates and amounts will not round-trip.
     */
    public ACPrivateAPI(Context context, RequestQueue requestQueue, Gson gson) {
        super(requestQueue, context, gson);
    }

    /**
     * Puts the token header unconditionally, even when no login has happened yet, while the API
     * key is added only if TextUtils reports it non-empty.
     */
    @Override
    protected void addHeaders(Map<String, String> headers) {
        headers.put("X-AccessToken", this.accessToken);
        if (!TextUtils.isEmpty(this.apiKey)) {
            headers.put("X-ApiKey", this.apiKey);
        }
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public Gson getGson() {
        return this.gson;
    }

    /**
     * Credentials go as form parameters of a POST to authentication/login.
     */
    public void login(String email, String password, final ApiResponseListener<BaseResponse.SignIn> listener) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        GsonRequest<BaseResponse> req = new GsonRequest<>(1, this.baseUri.buildUpon().appendEncodedPath("authentication").appendEncodedPath("login").build().toString(), BaseResponse.class, getDefaultHeaders(), params, new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                // The token is stored before the listener runs, so a request the listener starts
                // right away already carries the new X-AccessToken header.
                ACPrivateAPI.this.setAccessToken(response.getLogin().getAccessToken());
                listener.onSuccess(response.getLogin());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
    }

    /**
     * GET users/me with an empty parameter map; it depends on the token set by login.
     */
    public void fetchCurrentUser(final ApiResponseListener<User> listener) {
        Map<String, String> params = new HashMap<>();
        GsonRequest<BaseResponse> req = new GsonRequest<>(0, this.baseUri.buildUpon().appendEncodedPath("users/me").build().toString(), BaseResponse.class, getDefaultHeaders(), params, new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.getUser());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
    }

    /**
     * Same as the three-argument form with no customer, so the body takes the PaymentRequest
     * shape.
     */
    public Request createPayment(Payment payment, ApiResponseListener<Payment> listener) {
        return createPayment(payment, null, listener);
    }

    public Request createPayment(final Payment payment, final Customer customer, final ApiResponseListener<Payment> listener) {
        String jsonRequest;
        // With a customer, the body is a JSON object with the two keys "payment" and "customer"
        // side by side, built from a plain map.
        if (customer != null) {
            Map<String, Object> jsonObject = new HashMap<>();
            jsonObject.put("payment", payment);
            jsonObject.put("customer", customer);
            jsonRequest = this.gson.toJson(jsonObject);
        } else {
            // Without a customer, the payment is serialized through the PaymentRequest wrapper.
            jsonRequest = this.gson.toJson(new PaymentRequest(payment));
        }
        // Unlike the form-based calls, this passes a ready JSON string as the body.
        GsonRequest<BaseResponse> req = new GsonRequest<>(1, this.baseUri.buildUpon().appendEncodedPath("payments").build().toString(), BaseResponse.class, getDefaultHeaders(), jsonRequest, new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.getPayment());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
        return req;
    }

    /**
     * The id is appended as an encoded path segment, so it is not escaped; for id "p1" the URL
     * ends in payments/p1.
     */
    public Request fetchPayment(String paymentId, final ApiResponseListener<Payment> listener) {
        Map<String, String> params = new HashMap<>();
        GsonRequest<BaseResponse> req = new GsonRequest<>(0, this.baseUri.buildUpon().appendEncodedPath("payments").appendEncodedPath(paymentId).build().toString(), BaseResponse.class, getDefaultHeaders(), params, new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.getPayment());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
        return req;
    }

    /**
     * Turns the enum into its wire value; a null method or any constant other than the two listed
     * yields null, and the callers then leave preferred_method out.
     */
    private String getMethodString(ProcessingMethod method) {
        if (method == null) {
            return null;
        }
        switch (method) {
            case CARD_PRESENT:
                return "card_present";
            case CARD_NOT_PRESENT:
                return "card_not_present";
            default:
                return null;
        }
    }

    /**
     * POST to payments/{id}/refund. Each optional argument adds its parameter only when present,
     * so a call with only an id sends an empty form.
     */
    public Request refundPayment(String paymentId, BigDecimal amount, ProcessingMethod preferredRefundMethod, String optionalReason, final ApiResponseListener<Payment> listener) {
        Map<String, String> params = new HashMap<>();
        // A reason that Utils.isValidString rejects is simply left out rather than sent.
        if (Utils.isValidString(optionalReason)) {
            params.put("reason", optionalReason);
        }
        if (amount != null) {
            // BigDecimal.toString keeps the scale, so an amount of 12.50 is sent as "12.50", not
            // "12.5".
            params.put("amount", amount.toString());
        }
        String methodString = getMethodString(preferredRefundMethod);
        if (methodString != null) {
            params.put("preferred_method", methodString);
        }
        GsonRequest<BaseResponse> req = new GsonRequest<>(1, this.baseUri.buildUpon().appendEncodedPath("payments").appendEncodedPath(paymentId).appendEncodedPath("refund").build().toString(), BaseResponse.class, getDefaultHeaders(), params, new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.getPayment());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
        return req;
    }

    /**
     * POST to payments/{id}/capture; preferred_method is optional as in refund.
     */
    public Request capturePayment(String paymentId, BigDecimal amount, ProcessingMethod preferredCaptureMethod, final ApiResponseListener<Payment> listener) {
        Map<String, String> params = new HashMap<>();
        // Unlike refund and top-up, amount is dereferenced with no null check, so it is required
        // here.
        params.put("amount", amount.toString());
        String methodString = getMethodString(preferredCaptureMethod);
        if (methodString != null) {
            params.put("preferred_method", methodString);
        }
        GsonRequest<BaseResponse> req = new GsonRequest<>(1, this.baseUri.buildUpon().appendEncodedPath("payments").appendEncodedPath(paymentId).appendEncodedPath("capture").build().toString(), BaseResponse.class, getDefaultHeaders(), params, new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.getPayment());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
        return req;
    }

    /**
     * POST to payments/{id}/topup; both amount and preferred_method are optional and omitted when
     * null.
     */
    public Request topUpPayment(String paymentId, BigDecimal amount, ProcessingMethod preferredTopUpMethod, final ApiResponseListener<Payment> listener) {
        Map<String, String> params = new HashMap<>();
        if (amount != null) {
            params.put("amount", amount.toString());
        }
        String methodString = getMethodString(preferredTopUpMethod);
        if (methodString != null) {
            params.put("preferred_method", methodString);
        }
        GsonRequest<BaseResponse> req = new GsonRequest<>(1, this.baseUri.buildUpon().appendEncodedPath("payments").appendEncodedPath(paymentId).appendEncodedPath("topup").build().toString(), BaseResponse.class, getDefaultHeaders(), params, new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.getPayment());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
        return req;
    }

    /**
     * POST to payments/{id}/void, carrying only an optional reason.
     */
    public Request voidPayment(String paymentId, String reason, final ApiResponseListener<Payment> listener) {
        Map<String, String> params = new HashMap<>();
        if (Utils.isValidString(reason)) {
            params.put("reason", reason);
        }
        GsonRequest<BaseResponse> req = new GsonRequest<>(1, this.baseUri.buildUpon().appendEncodedPath("payments").appendEncodedPath(paymentId).appendEncodedPath("void").build().toString(), BaseResponse.class, getDefaultHeaders(), params, new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.getPayment());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
        return req;
    }

    /**
     * Lists registers, either across the account or under one outlet.
     */
    public void fetchRegisters(String optionalOutletId, final ApiResponseListener<List<Register>> listener) {
        // Only a null id selects the unscoped form: null gives registers, while "o1" gives
        // outlets/o1/registers.
        Uri r = optionalOutletId == null ? this.baseUri.buildUpon().appendEncodedPath("registers").build() : this.baseUri.buildUpon().appendEncodedPath("outlets").appendEncodedPath(optionalOutletId).appendEncodedPath("registers").build();
        Map<String, String> params = new HashMap<>();
        GsonRequest<BaseResponse> req = new GsonRequest<>(0, r.toString(), BaseResponse.class, getDefaultHeaders(), params, new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.getRegisters());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
    }

    public void fetchOutlets(final ApiResponseListener<List<Outlet>> listener) {
        Map<String, String> params = new HashMap<>();
        GsonRequest<BaseResponse> req = new GsonRequest<>(0, this.baseUri.buildUpon().appendEncodedPath("outlets").build().toString(), BaseResponse.class, getDefaultHeaders(), params, new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.getOutlets());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
    }

    /**
     * Builds but does not enqueue the request, and attaches no listeners, so the caller must add
     * it to a queue and gets no callback from here.
     */
    @Override
    public Request<BaseResponse> createDebugLogRequest(String paymentId, String orderId, String applicationLog, String terminalLog, String appPrinterLog, String eventType, String createdAt) {
        DebugLogRequest.DebugLog debugLog = new DebugLogRequest.DebugLog();
        // Empty ids become null so the log entry omits them instead of sending empty strings.
        debugLog.paymentId = TextUtils.isEmpty(paymentId) ? null : paymentId;
        debugLog.orderId = TextUtils.isEmpty(orderId) ? null : orderId;
        debugLog.applicationLog = applicationLog;
        debugLog.terminalLog = terminalLog;
        debugLog.printLog = appPrinterLog;
        debugLog.paymentType = eventType;
        // The createdAt string is parsed with the API date format; the serializer then writes it
        // back out through the registered date adapter.
        debugLog.createdAt = Utils.parseApiDateTimeString(createdAt);
        DebugLogRequest debugLogRequest = new DebugLogRequest(debugLog);
        String serializedRequest = this.gson.toJson(debugLogRequest);
        // Raw GsonRequest with null listeners; the body is the serialized DebugLogRequest.
        return new GsonRequest(1, this.baseUri.buildUpon().appendEncodedPath("debug/logs").build().toString(), BaseResponse.class, getDefaultHeaders(), serializedRequest, null, null, this.gson);
    }

    /**
     * Uploads the signature bytes as a multipart POST to payments/{id}/signature and reports the
     * updated payment.
     */
    public void sendSignatureForPayment(String paymentId, byte[] signatureImage, final ApiResponseListener<Payment> listener) {
        String url = this.baseUri.buildUpon().appendEncodedPath("payments").appendEncodedPath(paymentId).appendEncodedPath("signature").build().toString();
        MultipartRequest signatureRequest = new MultipartRequest(url, signatureImage, BaseResponse.class, getDefaultHeaders(), new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.getPayment());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(signatureRequest);
    }

    /**
     * Fetches products changed since dateAfter in a single page.
     */
    @Deprecated
    public void fetchProducts(Date dateAfter, final ApiResponseListener<List<Product>> listener) {
        Uri.Builder b = this.baseUri.buildUpon();
        b.appendEncodedPath("products");
        // Only one page of up to 1000 products is asked for; no further pages are requested.
        b.appendQueryParameter("limit", Integer.toString(1000));
        b.appendQueryParameter("updated_since", Utils.serializeDateTimeToApiFormat(dateAfter));
        String requestUri = b.build().toString();
        Map<String, String> params = new HashMap<>();
        GsonRequest<BaseResponse> req = new GsonRequest<>(0, requestUri, BaseResponse.class, getDefaultHeaders(), params, new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.products);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
    }

    /**
     * isUpdate picks the verb and URL: PUT to customers/{id} for an update, POST to customers for
     * an insert. The body is the customer wrapped under a "customer" key by Helper.
     */
    @Deprecated
    public void createOrUpdateCustomer(final Customer customer, final ApiResponseListener<Customer> listener, final boolean isUpdate) {
        Uri.Builder b = this.baseUri.buildUpon();
        b.appendEncodedPath("customers");
        if (isUpdate) {
            b.appendEncodedPath(customer.getId());
        }
        // PUT for an update, POST for an insert
        GsonRequest<BaseResponse> req = new GsonRequest<>(isUpdate ? 2 : 1, b.toString(), BaseResponse.class, getDefaultHeaders(), new Helper().toJson(customer, "customer"), new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.customer);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                APIError e = new APIError(error, ACPrivateAPI.this.gson);
                // Failures go straight to the listener for updates and for any insert error that
                // is not a conflict.
                if (isUpdate || !e.isConflict()) {
                    listener.onFailure(e);
                    return;
                }
                Logger.w("Insert failed, retrying with customer update.");
                // A conflicting insert is retried once as an update of the same customer; since
                // the retry passes isUpdate true, a second failure is reported instead of looping,
                // and the listener gets only the retry's outcome.
                ACPrivateAPI.this.createOrUpdateCustomer(customer, listener, true);
            }
        }, this.gson);
        this.reqQueue.add(req);
    }

    /**
     * POST with an empty body to customers/{id}/passes; the caller receives the URL of the pass
     * from the response.
     */
    @Deprecated
    public void createWalletPass(String customerId, final ApiResponseListener<String> listener) {
        Uri.Builder b = this.baseUri.buildUpon();
        b.appendEncodedPath("customers");
        b.appendEncodedPath(customerId);
        b.appendEncodedPath("passes");
        // The empty string is the request body, so the server gets a POST with no content.
        GsonRequest<BaseResponse> req = new GsonRequest<>(1, b.toString(), BaseResponse.class, getDefaultHeaders(), "", new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(response.pass.getUrl());
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
    }

    /**
     * Multipart upload to payments/{id}/recognition. The response body is ignored.
     */
    @Deprecated
    public void sendImageForRecognition(String paymentId, byte[] receiptImage, final ApiResponseListener<String> listener) {
        String url = this.baseUri.buildUpon().appendEncodedPath("payments").appendEncodedPath(paymentId).appendEncodedPath("recognition").build().toString();
        MultipartRequest signatureRequest = new MultipartRequest(url, receiptImage, BaseResponse.class, getDefaultHeaders(), new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                // Success is reported as an empty string, whatever the server returned.
                listener.onSuccess("");
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(signatureRequest);
    }

    /**
     * Looks up the newest invoice for a customer by asking for one invoice filtered by customerId.
     */
    @Deprecated
    public void getLastInvoiceDate(String customerId, final ApiResponseListener<Date> listener) {
        Uri.Builder b = this.baseUri.buildUpon();
        b.appendEncodedPath("invoices");
        b.appendQueryParameter("customerId", customerId);
        b.appendQueryParameter("limit", Integer.toString(1));
        GsonRequest<InvoiceResponse> req = new GsonRequest<>(0, b.toString(), InvoiceResponse.class, getDefaultHeaders(), "", new Response.Listener<InvoiceResponse>() {
            public void onResponse(InvoiceResponse response) {
                // An empty list gives null, so a customer with no invoices yields a null date
                // rather than a failure.
                listener.onSuccess(response.invoices.size() > 0 ? response.invoices.get(0).createdAt : null);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
    }

    /**
     * Sends only id and notes inside an "invoice" wrapper with PUT to invoices/{id}.
     */
    @Deprecated
    public void updateNotes(String invoiceId, String notes, final ApiResponseListener<String> listener) {
        Invoice invoice = new Invoice();
        invoice.id = invoiceId;
        invoice.notes = notes;
        String url = this.baseUri.buildUpon().appendEncodedPath("invoices").appendEncodedPath(invoice.id).build().toString();
        GsonRequest<BaseResponse> req = new GsonRequest<>(2, url, BaseResponse.class, getDefaultHeaders(), new Helper().toJson(invoice, "invoice"), new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                // The listener gets null on success; the response body is not read.
                listener.onSuccess(null);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
    }

    /**
     * Creates an invoice linking one order, one register and exactly one payment, through a POST
     * to invoices.
     */
    @Deprecated
    public void createInvoice(String orderId, String registerId, String paymentId, final ApiResponseListener<String> listener) {
        Invoice invoice = new Invoice();
        invoice.orderId = orderId;
        invoice.registerId = registerId;
        invoice.paymentIds = new ArrayList<>();
        // paymentIds is a list even for a single payment, so the JSON carries an array with one
        // element.
        invoice.paymentIds.add(paymentId);
        String url = this.baseUri.buildUpon().appendEncodedPath("invoices").build().toString();
        GsonRequest<BaseResponse> req = new GsonRequest<>(1, url, BaseResponse.class, getDefaultHeaders(), new Helper().toJson(invoice, "invoice"), new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                listener.onSuccess(null);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
    }

    /**
     * POST with an empty body to authentication/firebase_login; unlike login, the returned token
     * is only passed to the listener and not stored.
     */
    public void getFirebaseLoginToken(final ApiResponseListener<String> listener) {
        String url = this.baseUri.buildUpon().appendEncodedPath("authentication").appendEncodedPath("firebase_login").build().toString();
        GsonRequest<BaseResponse> req = new GsonRequest<>(1, url, BaseResponse.class, getDefaultHeaders(), "", new Response.Listener<BaseResponse>() {
            public void onResponse(BaseResponse response) {
                // The token is read from the fbLogin part of the response.
                listener.onSuccess(response.fbLogin.accessToken);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        }, this.gson);
        this.reqQueue.add(req);
    }

    /**
     * signatureUrl is used as given, not built from baseUri, so it must be a full URL.
     */
    public void fetchPaymentSignatureBitmap(String signatureUrl, final ApiResponseListener<Bitmap> listener) {
        // The bitmap is decoded with ARGB_8888, which takes four bytes per pixel.
        ImageRequest imageRequest = new ImageRequest(signatureUrl, new Response.Listener<Bitmap>() {
            public void onResponse(Bitmap response) {
                listener.onSuccess(response);
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(new APIError(error, ACPrivateAPI.this.gson));
            }
        });
        this.reqQueue.add(imageRequest);
    }

    /**
     * Wraps one object under a single named key, so toJson(customer, "customer") yields
     * {"customer": ...}; it is an inner class because it uses the enclosing Gson.
     */
    private class Helper<T> {
        private Helper() {
        }

        String toJson(T toSerialize, String parent) {
            Map<String, T> jsonObject = new HashMap<>();
            jsonObject.put(parent, toSerialize);
            return ACPrivateAPI.this.gson.toJson(jsonObject);
        }
    }

    /**
     * Shared shape for invoice bodies and parsed invoice lists; fields left null by a request are
     * filled only when parsing responses.
     */
    class Invoice {
        public Date createdAt;
        public String id;
        public String notes;
        public String orderId;
        public List<String> paymentIds;
        public String registerId;

        Invoice() {
        }
    }

    /**
     * Response type for invoice listing; getLastInvoiceDate reads only the first element of
     * invoices.
     */
    static class InvoiceResponse extends BaseResponse {
        public List<Invoice> invoices;

        InvoiceResponse() {
        }
    }

    /**
     * Holds the token carried by a Firebase login response.
     */
    public static class FirebaseResponse {
        String accessToken;
    }
}
