/*
 * Turns a failed request into a single error value that callers can query. The Throwable
 * constructor sorts each failure into one of four cases: no connection, another Volley failure
 * with no response, an HTTP answer, or a non-Volley exception. For an HTTP answer it decodes the
 * body as UTF-8 and, when a Gson is given, takes the message and message code from the
 * BaseResponse status. The is… predicates combine type, status and code, so the status checks can
 * only match API_ERROR values built from a real response.
 */
package com.torbero.sdk.internal.api;

import com.torbero.sdk.internal.utils.Logger;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

public final class APIError {

    /**
     * INVALID_DATA is set only through createInvalidData, never by the Throwable constructor.
     */
    public static enum ErrorType {
        CONNECTION_ERROR, API_ERROR, INVALID_DATA, OTHER
    }

    private ErrorType errorType;
    /**
     * Zero whenever no HTTP response arrived, which keeps every status-based predicate false for
     * such errors.
     */
    private int httpStatusCode;
    private String message;

    /**
     * Stays null unless a JSON body parsed into a BaseResponse; the is… checks compare it ignoring
     * case.
     */
    private String apiMessageCode;

    /**
     * Raw body text, set only when Gson produced a non-null BaseResponse.
     */
    public String errorJsonObject;

    public APIError(String errorMessage) {
        this.errorType = ErrorType.OTHER;
        this.message = errorMessage;
        this.httpStatusCode = 0;
        this.errorJsonObject = null;
    }

    public APIError(Throwable t, Gson gson) {
        if (t instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) t;

            Logger.e(7, volleyError.toString());

            // Tested before the null-response check so a missing connection becomes
            // CONNECTION_ERROR rather than falling into the generic OTHER branch.
            if (volleyError instanceof NoConnectionError) {
                errorType = ErrorType.CONNECTION_ERROR;
                httpStatusCode = 0;
                message = volleyError.toString();
            } else if (volleyError.networkResponse == null) {
                errorType = ErrorType.OTHER;
                httpStatusCode = 0;
                message = volleyError.toString();
            } else {
                errorType = ErrorType.API_ERROR;
                httpStatusCode = volleyError.networkResponse.statusCode;
                if (volleyError.networkResponse.data == null) {
                    message = volleyError.toString();
                } else {
                    // Declared outside the try so the catch block can log whatever text was
                    // decoded before Gson failed.
                    String str = "";
                    try {
                        str = new String(volleyError.networkResponse.data, "UTF-8");
                        Logger.e(7, str);
                        // Without Gson the whole body becomes the message and apiMessageCode stays
                        // null; with Gson but a null parse result, both stay null.
                        if (gson != null) {
                            // Example: a 422 body whose status code is "error.orders.already_paid"
                            // sets apiMessageCode, so isOrderAlreadyPaid returns true.
                            BaseResponse baseResponse = gson.fromJson(str, BaseResponse.class);
                            if (baseResponse != null) {
                                BaseResponse.ResponseStatus status = baseResponse.getStatus();
                                this.message = status == null ? null : status.getMessage();
                                this.apiMessageCode = status == null ? null : status.getMessageCode();

                                this.errorJsonObject = str;
                            }
                        } else {
                            message = str;
                        }
                    } catch (JsonSyntaxException | UnsupportedEncodingException e) {
                        Logger.ex(7, "Failing to parse AC response", e);
                        Logger.e(7, "Response: " + str);
                        message = volleyError.toString();
                    }
                }
            }
        } else {
            Logger.e(7, t.toString());
            errorType = ErrorType.OTHER;
            httpStatusCode = 0;
            message = t.getMessage();
        }
    }

    /**
     * Reuses the message constructor and then overrides the type, so status is 0 and there is no
     * message code.
     */
    public static APIError createInvalidData(String errorMessage) {
        APIError error = new APIError(errorMessage);
        error.errorType = ErrorType.INVALID_DATA;
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getApiMessageCode() {
        return apiMessageCode;
    }

    @Override
    public String toString() {
        // Example: a 404 whose body had a message "x" but no code prints "API_ERROR: HTTP:404,
        // TYPE: null, MSG: x".
        return errorType.name() + ": HTTP:" + httpStatusCode +
                ", TYPE: " + apiMessageCode + ", MSG: " + message;
    }

    /**
     * Returns whether error happened because of connectivity issues.
     */
    public boolean isConnectionError() {
        return errorType == ErrorType.CONNECTION_ERROR;
    }

    /**
     * Returns whether the API answered with HTTP 401.
     */
    public boolean isUnauthorized() {
        return errorType == ErrorType.API_ERROR && httpStatusCode == 401;
    }

    /**
     * Returns whether the API answered with HTTP 403.
     */
    public boolean isForbidden() {
        return errorType == ErrorType.API_ERROR && httpStatusCode == 403;
    }

    /**
     * Returns whether the API answered with HTTP 404.
     */
    public boolean isNotFound() {
        return errorType == ErrorType.API_ERROR && httpStatusCode == 404;
    }

    /**
     * Returns whether the API answered with HTTP 409.
     */
    public boolean isConflict() {
        return errorType == ErrorType.API_ERROR && httpStatusCode == 409;
    }

    /**
     * Needs both HTTP 422 and this code; the checks below follow the same shape with their own
     * pairs, so the right code under another status does not match.
     */
    public boolean isOrderAlreadyPaid() {
        return errorType == ErrorType.API_ERROR && httpStatusCode == 422 &&
                "error.orders.already_paid".equalsIgnoreCase(apiMessageCode);
    }

    public boolean isOrderAlreadyDiscarded() {
        return errorType == ErrorType.API_ERROR && httpStatusCode == 422 &&
                "error.orders.already_discarded".equalsIgnoreCase(apiMessageCode);
    }

    public boolean isInvoiceAlreadyFiscalized() {
        return errorType == ErrorType.API_ERROR && httpStatusCode == 403 &&
                "error.fiscalization.already_fiscalized".equalsIgnoreCase(apiMessageCode);
    }

    public boolean isOrderOutdated() {
        return errorType == ErrorType.API_ERROR && httpStatusCode == 400 &&
                "error.orders.invalid_version".equalsIgnoreCase(apiMessageCode);
    }

    public boolean isMaxPrintsReached() {
        return errorType == ErrorType.API_ERROR && httpStatusCode == 400 &&
                "error.print_log_entry.max_prints".equalsIgnoreCase(apiMessageCode);
    }

    public boolean isInvoiceNotCreatedError() {
        return errorType == ErrorType.API_ERROR && httpStatusCode == 422 &&
                "error.invoices.invoice_not_created".equalsIgnoreCase(apiMessageCode);
    }

    public boolean isInvalidDataError() {
        return errorType == ErrorType.INVALID_DATA;
    }

    /**
     * True for non-Volley exceptions, Volley failures without a response, and the plain message
     * constructor.
     */
    public boolean isOtherError() {
        return errorType == ErrorType.OTHER;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
