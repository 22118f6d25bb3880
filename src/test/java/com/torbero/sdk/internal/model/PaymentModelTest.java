/*
 * Checks the internal Payment model as the SDK's own Gson reads and writes it. PAYMENT_JSON is
 * parsed through BaseResponse, exported to the public com.torbero.sdk.Payment, varied by string
 * replacement and round-tripped through a Parcel. The Gson comes from ACPrivateAPI in setUp, so
 * dates and enums are handled by the API client's Gson, not by a default one.
 */
package com.torbero.sdk.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.api.BaseResponse;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentModelTest {

    /**
     * The fixture carries two transactions with different codes, a customer with an empty fullName
     * and a createdAt with milliseconds, and each of these drives an assertion below.
     */
    private static final String PAYMENT_JSON = "{\"payment\":{"
            + "\"id\":\"pay-1\",\"amount\":\"12.50\",\"status\":\"approved\",\"transactionType\":\"purchase\","
            + "\"cvm\":\"on_device\",\"rrn\":\"r-7\",\"createdAt\":\"2024-03-01T10:15:30.250Z\","
            + "\"refundableAmount\":\"12.50\",\"capturableAmount\":\"0\",\"gratuity\":\"1.50\",\"netAmount\":\"11.00\","
            + "\"cardInfo\":{\"cardholderName\":\"ANA K\",\"digits\":\"4242\",\"type\":\"visa\",\"typeName\":\"Visa\"},"
            + "\"geo\":{\"latitude\":45.81,\"longitude\":15.97},"
            + "\"customer\":{\"id\":\"c-1\",\"fullName\":\"\",\"email\":\"ana@mail.example\","
            + "\"physicalAddress\":{\"address1\":\"Ilica 1\",\"city\":\"Zagreb\",\"postalCode\":\"10000\",\"country\":\"HR\"},"
            + "\"updatedAt\":\"2024-02-01T00:00:00.000Z\"},"
            + "\"transactions\":[{\"responseCode\":\"00\",\"processingCode\":\"000000\",\"approvalCode\":\"A1B2\"},"
            + "{\"processingCode\":\"200000\",\"approvalCode\":\"ZZZ\"}],"
            + "\"signature\":{\"fileUrl\":\"https://files.example/s.png\"},"
            + "\"pmsRequests\":[{\"id\":\"pms-1\",\"status\":\"sent\"}],"
            + "\"dccInfo\":{\"currency\":\"USD\",\"amount\":\"13.60\",\"exchangeRate\":\"1.088\"},"
            + "\"installmentCount\":3,\"orderId\":\"o-9\"}}";

    private Gson gson;

    @Before
    public void setUp() {
        gson = ACPrivateAPI.create(RuntimeEnvironment.getApplication()).getGson();
    }

    @Test
    public void apiPaymentExportsToPublicPayment() {
        Payment payment = gson.fromJson(PAYMENT_JSON, BaseResponse.class).getPayment();

        // The JSON has no currency, so the exported currency is the "EUR" passed in here.
        com.torbero.sdk.Payment out = payment.exportPayment("EUR");

        assertEquals(com.torbero.sdk.Payment.Type.PURCHASE, out.getType());
        assertEquals(com.torbero.sdk.Payment.Status.APPROVED, out.getStatus());
        assertEquals(com.torbero.sdk.Payment.AuthorizationType.DEVICE, out.getAuthorizationType());
        assertEquals(new BigDecimal("12.50"), out.getAmount());
        // The subtotal equals netAmount, 11.00, which is the 12.50 amount less the 1.50 gratuity.
        assertEquals(new BigDecimal("11.00"), out.getSubtotal());
        assertEquals("EUR", out.getCurrency());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field so the expected time carries the 250 ms from ".250Z" and
        // nothing from the current clock.
        utc.clear();
        utc.set(2024, Calendar.MARCH, 1, 10, 15, 30);
        utc.set(Calendar.MILLISECOND, 250);
        assertEquals(utc.getTime(), out.getCreatedAt());
        // Codes come from the first transaction only.
        assertEquals("000000", out.getProcessingCode());
        assertEquals("A1B2", out.getAuthorizationCode());
        assertEquals("visa", out.getCardType());
        assertEquals(15.97, out.getGeo().getLongitude(), 0);
        // A customer without a name is labelled by its email.
        assertEquals("ana@mail.example", out.customerName);
        assertEquals("https://files.example/s.png", out.getSignatureUrl());
    }

    @Test
    public void unknownOrMissingCvmExportsAsNone() {
        // The trailing comma is removed with the key, so the JSON stays valid.
        String json = PAYMENT_JSON.replace("\"cvm\":\"on_device\",", "");
        Payment payment = gson.fromJson(json, BaseResponse.class).getPayment();
        assertEquals(com.torbero.sdk.Payment.AuthorizationType.NONE, payment.exportPayment("EUR").getAuthorizationType());

        // A cvm value it does not map, such as no_cvm, gives NONE just as a missing one does.
        payment = gson.fromJson(PAYMENT_JSON.replace("on_device", "no_cvm"), BaseResponse.class).getPayment();
        assertEquals(com.torbero.sdk.Payment.AuthorizationType.NONE, payment.exportPayment("EUR").getAuthorizationType());
    }

    @Test
    public void newPaymentIsSentAsProcessingWithLowerCaseType() {
        Payment payment = new Payment();
        payment.setTransactionType(Sale.TransactionType.ACCOUNT_VERIFICATION);
        String json = gson.toJson(payment);
        // A new Payment is written with status processing without it being set, and the enum type
        // as lower-case snake case.
        assertTrue(json.contains("\"status\":\"processing\""));
        assertTrue(json.contains("\"transactionType\":\"account_verification\""));
        // A status string it does not know maps to null rather than throwing.
        assertNull(Sale.TransactionStatus.fromString("settled"));
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        Payment payment = gson.fromJson(PAYMENT_JSON, BaseResponse.class).getPayment();

        Parcel parcel = Parcel.obtain();
        payment.writeToParcel(parcel, 0);
        // The position is reset so that reading starts where writing began.
        parcel.setDataPosition(0);
        Payment copy = Payment.CREATOR.createFromParcel(parcel);

        // No bytes left means the reader consumed exactly what writeToParcel wrote.
        assertEquals(0, parcel.dataAvail());
        // Compared as Gson JSON, so every field Gson writes must survive the round trip.
        assertEquals(gson.toJson(payment), gson.toJson(copy));
        parcel.recycle();
    }
}
