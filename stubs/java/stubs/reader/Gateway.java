package stubs.reader;

import static stubs.reader.Reader.concat;
import static stubs.reader.Reader.hex;
import static stubs.reader.Reader.parse;
import static stubs.reader.Reader.receive;
import static stubs.reader.Reader.sw;
import static stubs.reader.Reader.tlv;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.platform.Platform;

/**
 * Stand-in for the payment gateway that com.dallemex.mpi.MiuraCardReader bridges a card reader to (a billing service).
 * Per connection (TCP or TLS on 127.0.0.1) it drives one transaction with the bridge's framing (NAD 01): it asks the app
 * for the transaction data (custom AC AC 01 00), shows the amount on the reader (DisplayText, forwarded by the bridge),
 * reports progress (AC AC 00 00 E0{FFACAC03{DFACAC09 message}}), asks for a signature (AC AC 02 00, answered
 * E1{DFACAC08 01 collected}) when an approved amount is above SIGNATURE_LIMIT, beeps (E6{C3 CB ok / CE error}) and
 * reports the outcome: FFACAC01 then, once acknowledged, FFACAC04 "SUCCESS"; or FFACAC02 with the error. Every
 * transaction is declined (NOT_AUTHORIZED) unless a test approved its amount and currency first (approve). An approval
 * is settled on the payments platform stand-in with the card the test named, as a reader there would; where the platform
 * doesn't know the payment id, the gateway's outcome stands. Outcomes are kept by payment id; a transaction whose link
 * drops before the outcome is acknowledged is TRANSACTION_VOID.
 */
public class Gateway {

    public static final long SIGNATURE_LIMIT = 5000;

    private final Map<String, String> approvals = new HashMap<>();     // amount/currency -> card number
    private final Map<String, String> outcomes = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, byte[]>> transactions = new ConcurrentHashMap<>();
    private ServerSocket server;

    /** The next transaction of this amount (minor units) and ISO 4217 currency number is approved, paid with this card. */
    public synchronized void approve(long amount, long currency, String cardNumber) {
        approvals.put(amount + "/" + currency, cardNumber);
    }

    public String outcome(String paymentId) { return outcomes.get(paymentId); }

    /** The transaction data the app sent, by tag (DFACAC06 user name, DFACAC05 locale, ...). */
    public Map<Integer, byte[]> transaction(String paymentId) { return transactions.get(paymentId); }

    public int listen(boolean tls) throws Exception {
        return listen(InetAddress.getLoopbackAddress(), 0, tls);
    }

    /** Listens at an address and port (0: a free one), e.g. where the SDK finds pg.gateway.example:80; gives the port. */
    public int listen(InetAddress address, int port, boolean tls) throws Exception {
        server = tls ? Reader.tlsContext().getServerSocketFactory().createServerSocket(port, 1, address)
                : new ServerSocket(port, 1, address);
        Reader.daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Reader.daemon(() -> transact(s));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return server.getLocalPort();
    }

    public void close() throws IOException { server.close(); }

    private void transact(Socket s) {
        String id = null;
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Map<Integer, byte[]> t = parse(parse(ask(in, out, new byte[]{(byte) 0xAC, (byte) 0xAC, 1, 0})).get(0xE1));
            id = new String(t.get(0xDFACAC01));
            transactions.put(id, t);
            long amount = Long.parseLong(hex(t.get(0x9F02))), currency = Long.parseLong(hex(t.get(0x5F2A)));
            ask(in, out, command(0xD2, 0x01, 1, 1, String.format("%d.%02d %03d", amount / 100, amount % 100, currency).getBytes()));
            send(out, 0, command(0xAC, 0xAC, 0, 0, progress(0xFFACAC03, "SEE_CONSUMER_DEVICE")));
            String card;
            synchronized (this) {
                card = approvals.remove(amount + "/" + currency);
            }
            String result = card != null ? "SUCCESS" : "NOT_AUTHORIZED";
            if (result.equals("SUCCESS") && amount > SIGNATURE_LIMIT) {
                byte[] signature = parse(parse(ask(in, out, new byte[]{(byte) 0xAC, (byte) 0xAC, 2, 0})).get(0xE1)).get(0xDFACAC08);
                if (signature == null || signature[0] != 1) result = "FAILED_TO_COLLECT_SIGNATURE";
            }
            if (result.equals("SUCCESS") && "declined".equals(Platform.completeCheckout(id, card))) result = "NOT_AUTHORIZED";
            boolean ok = result.equals("SUCCESS");
            send(out, 0x40, concat(tlv(0xE6, tlv(0xC3, new byte[]{(byte) (ok ? 0xCB : 0xCE)})), sw(0x9000)));
            byte[] ack = ask(in, out, command(0xAC, 0xAC, 0, 0, progress(ok ? 0xFFACAC01 : 0xFFACAC02, result)));
            if (parse(parse(ack).get(0xE1)).get(0xDFACAC0A) != null) outcomes.put(id, result);
            if (ok) send(out, 0, command(0xAC, 0xAC, 0, 0, progress(0xFFACAC04, result)));
        } catch (IOException | RuntimeException e) {
            // the link dropped or the app sent something else: the transaction is void
        } finally {
            if (id != null) outcomes.putIfAbsent(id, "TRANSACTION_VOID");
        }
    }

    private static byte[] ask(DataInputStream in, OutputStream out, byte[] inf) throws IOException {
        send(out, 0, inf);
        byte[] answer = receive(in);
        return answer.length >= 2 ? java.util.Arrays.copyOf(answer, answer.length - 2) : answer;
    }

    private static void send(OutputStream out, int pcb, byte[] inf) throws IOException {
        Reader.send(out, 0x01, pcb, inf);
    }

    private static byte[] command(int cla, int ins, int p1, int p2, byte[] data) {
        return concat(new byte[]{(byte) cla, (byte) ins, (byte) p1, (byte) p2, (byte) data.length}, data);
    }

    private static byte[] progress(int tag, String message) {
        return tlv(0xE0, tlv(tag, tlv(0xDFACAC09, message.getBytes())));
    }
}
