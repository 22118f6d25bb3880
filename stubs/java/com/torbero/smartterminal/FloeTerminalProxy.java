/*
 * Stand-in for the maker's smart-terminal SDK (com.torbero.smartterminal), which no registry
 * serves: a Floe terminal running in this process, with the members the payments SDK calls
 * (FitAcquiringManager). A transaction asks for a card and reads the one a test presented
 * (approveNext), or else a card its issuer declines. A card whose verification method is a
 * signature has the customer sign on the terminal; the terminal serves that signature as a PNG
 * at its own address for the SDK to fetch, and goes on once the SDK tells it the outcome. The
 * transaction ends with onSuccess(ticket number) or onError(TransactionError name, text). An
 * approval is settled with the presented card on the payments platform stand-in for the payment
 * id the SDK gave, as a terminal there would; where the platform doesn't know that id, the
 * terminal's approval stands.
 */
package com.torbero.smartterminal;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.ImageIO;

import stubs.platform.Platform;

public class FloeTerminalProxy {

    public interface FloeTerminalTransactionListener {
        void onSuccess(String ticketNumber);

        void onError(String error, String explanation);

        void onProgress(String progress);

        void onSignatureVerificationRequired(String imageUrl);
    }

    /** A card a test presents: its number, and whether it asks for a signature. */
    private static final class Card {
        final String number;
        final boolean signature;

        Card(String number, boolean signature) {
            this.number = number;
            this.signature = signature;
        }
    }

    /** Cards tests present, in order. */
    private static final Deque<Card> approvedCards = new ArrayDeque<>();

    private static int lastTicket = 1000;

    private final String address;

    private final FloeTerminalTransactionListener listener;

    private volatile boolean cancelled;

    private volatile FloeSmartTerminal.SignatureCollectionResult signatureResult;

    private HttpServer signatureServer;

    public FloeTerminalProxy(String merchantId, String address, FloeTerminalTransactionListener listener) {
        this.address = address;
        this.listener = listener;
    }

    /** Test-only: the next card presented at a Floe terminal is this one, approved; it may ask for a signature. */
    public static synchronized void approveNext(String cardNumber, boolean signature) {
        approvedCards.add(new Card(cardNumber, signature));
    }

    private static synchronized Card presentedCard() {
        return approvedCards.poll();
    }

    private static synchronized String nextTicket() {
        return "T" + (++lastTicket);
    }

    public void doTransaction(BigDecimal amount, String currencyCode, String paymentId, int installments,
                              FloeSmartTerminal.TransactionType transactionType,
                              FloeSmartTerminal.CardEntryMode cardEntryMode,
                              FloeSmartTerminal.GratuityMode gratuityMode) {
        cancelled = false;
        signatureResult = null;
        new Thread(() -> run(paymentId), "floe-terminal").start();
    }

    private void run(String paymentId) {
        listener.onProgress("PROCESSING_WAITING_FOR_CARD_PRESENTATION");
        Card card = presentedCard();
        if (cancelled) {
            listener.onError("TRANSACTION_CANCELLED", "Cancelled on the terminal.");
            return;
        }
        listener.onProgress("PROCESSING");
        if (card == null) {
            listener.onError("TRANSACTION_DECLINED", "Declined by the card issuer.");
            return;
        }
        if (card.signature) {
            try {
                listener.onSignatureVerificationRequired(publishSignature(paymentId));
            } catch (IOException e) {
                listener.onError("SIGNATURE_ERROR", "Signature capture failed: " + e.getMessage());
                return;
            }
            while (signatureResult == null && !cancelled) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (cancelled) {
                listener.onError("TRANSACTION_CANCELLED", "Cancelled on the terminal.");
                return;
            }
            if (signatureResult != FloeSmartTerminal.SignatureCollectionResult.COLLECTED) {
                listener.onError(signatureResult == FloeSmartTerminal.SignatureCollectionResult.MERCHANT_DECLINED
                        ? "TRANSACTION_VOID" : "SIGNATURE_ERROR", "Signature " + signatureResult + "; payment voided.");
                return;
            }
        }
        if ("declined".equals(Platform.completeCheckout(paymentId, card.number))) {
            listener.onError("TRANSACTION_DECLINED", "Declined by the card issuer.");
            return;
        }
        listener.onProgress("PROCESSING_FINISHING_UP");
        listener.onSuccess(nextTicket());
    }

    /** Serves the customer's signature at the terminal's address; returns its URL. */
    private synchronized String publishSignature(String paymentId) throws IOException {
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.BLACK);
        g.drawLine(10, 30, 110, 10);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] bytes = png.toByteArray();
        stopServer();
        signatureServer = HttpServer.create(new InetSocketAddress(address, 0), 0);
        signatureServer.createContext("/signatures/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        signatureServer.start();
        return "http://" + address + ":" + signatureServer.getAddress().getPort() + "/signatures/" + paymentId + ".png";
    }

    private synchronized void stopServer() {
        if (signatureServer != null) {
            signatureServer.stop(0);
            signatureServer = null;
        }
    }

    public void notifySignatureCollected(FloeSmartTerminal.SignatureCollectionResult result) {
        signatureResult = result;
    }

    public void cancelPayment() {
        cancelled = true;
    }

    public void cleanUp() {
        cancelled = true;
        stopServer();
    }
}
