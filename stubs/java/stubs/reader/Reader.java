package stubs.reader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Miura device that com.dallemex.mpi drives: a card reader (MPI) or a receipt terminal (ITP) with
 * printer, cash drawer and barcode scanner. It speaks ISO 7816-3 T=1 blocks (NAD PCB LEN INF LRC; LRC = XOR; answers
 * longer than 254 bytes chained with PCB bit 01, unsolicited ones with bit 40) carrying APDUs, and answers body ‖ SW1 SW2
 * from its own state: files (SelectFile, Read/Update/StreamBinary), clock, display, printout, drawer, scanner and its
 * own log (archived by SystemLog as itp.log on an ITP, mpi.log on an MPI). It has no card slot, PIN pad or P2PE keys:
 * the EMV, PIN, numeric entry and P2PE commands answer 6D00. One host at a time, over TCP/TLS on 127.0.0.1
 * (listen) or over a pair of streams (serve, e.g. a Bluetooth socket's).
 */
public class Reader {

    static final int OK = 0x9000, NOT_FOUND = 0x6A82, UNSUPPORTED = 0x6D00, PRINT_ERROR = 0x6F00;
    /** A printer line takes this long; a print is answered once it is out. */
    static final int LINE_MS = 20;

    private final int nad;
    private final String logName;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private final StringBuilder log = new StringBuilder();
    private String selected, display = "";
    private long clockOffset;
    private boolean paper = true, drawerOpen, scanner;
    private volatile OutputStream link;
    private ServerSocket server;

    /** @param nad the node address the device answers from (the driver takes 01 for an MPI, 02 for an ITP). */
    public Reader(int nad) {
        this.nad = nad;
        logName = nad == 0x02 ? "itp.log" : "mpi.log";
    }

    /** Listens on 127.0.0.1 (TLS with stubs/tls/server.p12 if asked) and serves one host after another; gives the port. */
    public int listen(boolean tls) throws Exception {
        server = tls ? tlsContext().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())
                : new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    run(s.getInputStream(), s.getOutputStream());
                } catch (IOException e) {
                    // the host or the listener went away
                }
            }
        });
        return server.getLocalPort();
    }

    /** Serves one host over a pair of streams, on a thread of its own. */
    public void serve(InputStream in, OutputStream out) {
        daemon(() -> {
            try {
                run(in, out);
            } catch (IOException e) {
                // the link went down
            }
        });
    }

    /** Switches the device off: stops listening and drops the link. */
    public void close() throws IOException {
        if (server != null) server.close();
        OutputStream out = link;
        if (out != null) out.close();
    }

    public synchronized String display() { return display; }
    /** What came out of the printer so far (a print shows as soon as it starts). */
    public List<String> printed() { return new ArrayList<>(printed); }
    public synchronized boolean drawerOpen() { return drawerOpen; }
    public synchronized byte[] file(String name) { return files.get(name); }
    public synchronized void setPaper(boolean paper) { this.paper = paper; }

    /** A barcode passes the scanner: reported to the host as an unsolicited E1{DFAB01} if reporting is on. */
    public synchronized boolean scan(String code) throws IOException {
        if (!scanner || link == null) return false;
        send(link, nad, 0x40, concat(tlv(0xE1, tlv(0xDFAB01, code.getBytes())), sw(OK)));
        log.append(now()).append(" scan ").append(code).append('\n');
        return true;
    }

    private void run(InputStream input, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(input);
        link = out;
        try {
            while (true) {
                byte[] apdu = receive(in);
                synchronized (this) {
                    send(out, nad, 0, answer(apdu, in));
                }
            }
        } finally {
            if (link == out) link = null;
        }
    }

    private byte[] answer(byte[] a, DataInputStream in) throws IOException {
        int p1 = a[2] & 0xFF, p2 = a[3] & 0xFF;
        byte[] data = a.length > 5 ? Arrays.copyOfRange(a, 5, 5 + (a[4] & 0xFF)) : new byte[0];
        // Le 00 is taken as zero bytes, so a ReadBinary with Le 00 returns an empty body, unlike
        // ISO 7816-4, where a short Le of 00 asks for up to 256 bytes.
        int le = a.length == 5 ? a[4] & 0xFF : a.length > 5 + data.length ? a[a.length - 1] & 0xFF : 0;
        String text = new String(data);
        byte[] body = new byte[0];
        int sw = OK;
        switch ((a[0] & 0xFF) << 8 | a[1] & 0xFF) {
            case 0x00A4: // SelectFile: P1 01 truncates (or makes) the file, 00 opens it as it is
                if (p1 == 1) files.put(text, new byte[0]);
                if (files.containsKey(text)) {
                    selected = text;
                    body = tlv(0x6F, tlv(0x80, int4(files.get(text).length)));
                } else sw = NOT_FOUND;
                break;
            case 0x00B0: // ReadBinary: Le bytes from the offset
                int from = offset(p1, p2, data);
                byte[] f = selected == null ? null : files.get(selected);
                if (f == null) sw = NOT_FOUND;
                else body = Arrays.copyOfRange(f, Math.min(from, f.length), Math.min(f.length, from + le));
                break;
            case 0x00D6: // UpdateBinary
                sw = write(offset(p1, p2, data), p1 >= 0x80 ? Arrays.copyOfRange(data, 1, data.length) : data);
                break;
            case 0x00D7: // StreamBinary: E0{DFA301 offset, DFA302 size, DFA303 timeout}, then the raw bytes
                Map<Integer, byte[]> t = parse(parse(data).get(0xE0));
                byte[] raw = new byte[(int) number(t.get(0xDFA302))];
                in.readFully(raw);
                sw = write((int) number(t.get(0xDFA301)), raw);
                if (sw == OK && p1 == 1) body = tlv(0xE1, tlv(0xDFA304, md5(files.get(selected))));
                break;
            case 0xD000: // ResetDevice: P1 02 also clears the files
                if (p1 == 2) {
                    files.clear();
                    selected = null;
                }
                display = "";
                body = tlv(0xE1, tlv(0x9F1E, "STAND-IN-0001".getBytes()),
                        tlv(0xEF, tlv(0xDF0D, nad == 0x02 ? "M020-ITP".getBytes() : "M010-MPI".getBytes()), tlv(0xDF7F, "1-0".getBytes())),
                        tlv(0xEF, tlv(0xDF0D, "M000-OS".getBytes()), tlv(0xDF7F, "7-1".getBytes())));
                break;
            case 0xD001: // GetConfiguration: the files with their sizes
                for (Map.Entry<String, byte[]> e : files.entrySet())
                    body = concat(body, tlv(0xEF, tlv(0xDF0D, e.getKey().getBytes()), tlv(0xDF7F, String.valueOf(e.getValue().length).getBytes())));
                body = tlv(0xE1, body);
                break;
            case 0xD010: // SystemClock: E0{9A YYMMDD, 9F21 HHMMSS} sets it; it always reports it
                if (data.length > 0) {
                    Map<Integer, byte[]> c = parse(parse(data).get(0xE0));
                    try {
                        long set = new SimpleDateFormat("yyyyMMddHHmmss").parse("20" + hex(c.get(0x9A)) + hex(c.get(0x9F21))).getTime();
                        clockOffset = set - System.currentTimeMillis();
                    } catch (java.text.ParseException e) {
                        sw = 0x6A80;
                    }
                }
                Date now = new Date(System.currentTimeMillis() + clockOffset);
                body = tlv(0xE1, tlv(0x9A, unhex(new SimpleDateFormat("yyMMdd").format(now))),
                        tlv(0x9F21, unhex(new SimpleDateFormat("HHmmss").format(now))));
                break;
            case 0xD060: // CardStatus and KeyboardStatus: taken, but no card or key ever comes
            case 0xD061: break;
            case 0xD062: body = tlv(0xE1, tlv(0xDFA20A, new byte[]{100})); break; // BatteryStatus: charge in %, on mains
            case 0xD0A0: // PeripheralStatus
                body = tlv(0xE1, tlv(0xED, tlv(0xDF0D, "Printer".getBytes()), tlv(0xDF0D, "CashDrawer".getBytes()), tlv(0xDF0D, "BarcodeScanner".getBytes())));
                break;
            case 0xD0D0: // CashDrawer: 01 opens it; 00 reports 01 open / 00 closed
                if (p1 == 1) drawerOpen = true;
                else body = new byte[]{(byte) (drawerOpen ? 1 : 0)};
                break;
            case 0xD0D1: scanner = p1 == 1; break; // BarCodeScannerStatus
            case 0xD0E1: // SystemLog: 00 archives the log to a file, 01 removes it
                if (p1 == 0) files.put(logName, log.toString().getBytes());
                else {
                    log.setLength(0);
                    files.remove(logName);
                }
                break;
            case 0xD201: display = text; break; // DisplayText
            case 0xD2A1: // PrintText: error body 02 = no paper
                if (!paper) {
                    body = new byte[]{2};
                    sw = PRINT_ERROR;
                } else {
                    printed.add(text);
                    pause(LINE_MS * text.split("\n", -1).length);
                }
                break;
            case 0xD2A2: // PrintBitmap of an uploaded BMP
                byte[] bmp = files.get(text);
                if (bmp == null || bmp.length < 26 || bmp[0] != 'B' || bmp[1] != 'M') sw = NOT_FOUND;
                else if (!paper) {
                    body = new byte[]{2};
                    sw = PRINT_ERROR;
                } else {
                    printed.add("[" + text + " " + int32le(bmp, 18) + "x" + int32le(bmp, 22) + "]");
                    pause(LINE_MS * int32le(bmp, 22) / 8);
                }
                break;
            case 0xD2B0: // ConfigureImage (boot image) and DisplayImage: of an uploaded file
            case 0xD2D2:
                if (!files.containsKey(text)) sw = NOT_FOUND;
                else if (a[1] == (byte) 0xD2) display = "[" + text + "]";
                break;
            default:
                sw = UNSUPPORTED;
        }
        log.append(String.format("%s %02X%02X %02X%02X %04X\n", now(), a[0], a[1], p1, p2, sw));
        return concat(body, sw(sw));
    }

    private String now() {
        return new SimpleDateFormat("yyMMdd HHmmss").format(new Date(System.currentTimeMillis() + clockOffset));
    }

    /** P1 P2 are the offset; with P1 bit 80 set, P1 (low 7 bits) P2 and the first data byte are. */
    private static int offset(int p1, int p2, byte[] data) {
        return p1 >= 0x80 ? (p1 & 0x7F) << 16 | p2 << 8 | data[0] & 0xFF : p1 << 8 | p2;
    }

    private int write(int offset, byte[] bytes) {
        byte[] f = selected == null ? null : files.get(selected);
        if (f == null) return NOT_FOUND;
        f = Arrays.copyOf(f, Math.max(f.length, offset + bytes.length));
        System.arraycopy(bytes, 0, f, offset, bytes.length);
        files.put(selected, f);
        return OK;
    }

    // ---- framing and TLV, shared with the gateway stand-in ----

    /** Reads one message: blocks with a bad LRC are dropped, chained blocks joined. */
    static byte[] receive(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            byte[] block = new byte[3];
            in.readFully(block);
            block = Arrays.copyOf(block, 4 + (block[2] & 0xFF));
            in.readFully(block, 3, block.length - 3);
            int lrc = 0;
            for (byte b : block) lrc ^= b;
            // A block with a bad LRC is skipped without asking for it again, while ISO 7816-3 T=1
            // has the receiver answer such a block with an R-block so the sender repeats it.
            if (lrc != 0) continue;
            message.write(block, 3, block.length - 4);
            if ((block[1] & 0x01) == 0) return message.toByteArray();
        }
    }

    static void send(OutputStream out, int nad, int pcb, byte[] inf) throws IOException {
        for (int at = 0; at < inf.length; at += 254) {
            int len = Math.min(254, inf.length - at);
            byte[] block = new byte[len + 4];
            block[0] = (byte) nad;
            // Here bit 01 of the PCB marks a chained block, and the sequence bit is never toggled.
            // In ISO 7816-3 T=1, an I-block marks more data with bit 20 and alternates bit 40 from
            // one I-block to the next.
            block[1] = (byte) (pcb | (at + len < inf.length ? 0x01 : 0));
            block[2] = (byte) len;
            System.arraycopy(inf, at, block, 3, len);
            for (int i = 0; i < len + 3; i++) block[len + 3] ^= block[i];
            out.write(block);
        }
        out.flush();
    }

    static byte[] tlv(int tag, byte[]... value) {
        byte[] v = concat(value);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8)
            if ((tag >>> shift) != 0 || shift == 0) out.write(tag >>> shift);
        if (v.length > 0xFF) out.write(new byte[]{(byte) 0x82, (byte) (v.length >> 8), (byte) v.length}, 0, 3);
        else if (v.length > 0x7F) out.write(new byte[]{(byte) 0x81, (byte) v.length}, 0, 2);
        else out.write(v.length);
        out.write(v, 0, v.length);
        return out.toByteArray();
    }

    /** The TLVs of one level, by tag (the first of each tag); empty for null. */
    static Map<Integer, byte[]> parse(byte[] data) {
        Map<Integer, byte[]> tlvs = new LinkedHashMap<>();
        for (int i = 0; data != null && i < data.length; ) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F)
                do tag = tag << 8 | data[i] & 0xFF; while ((data[i++] & 0x80) != 0);
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                for (len = 0; n-- > 0; ) len = len << 8 | data[i++] & 0xFF;
            }
            if (!tlvs.containsKey(tag)) tlvs.put(tag, Arrays.copyOfRange(data, i, i + len));
            i += len;
        }
        return tlvs;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static byte[] sw(int sw) { return new byte[]{(byte) (sw >> 8), (byte) sw}; }

    static long number(byte[] bytes) {
        long n = 0;
        for (byte b : bytes) n = n << 8 | b & 0xFF;
        return n;
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }

    static byte[] unhex(String digits) {
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static byte[] int4(int n) { return new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}; }

    private static int int32le(byte[] b, int at) {
        return b[at] & 0xFF | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | b[at + 3] << 24;
    }

    public static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The JDK's own TLS server with the stand-ins' key pair (Robolectric may have put Conscrypt first). */
    static SSLContext tlsContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream("stubs/tls/server.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        t.start();
    }
}
