/*
 * Stand-in for an executor of garsatia's native engine (libgojni.so) and the Core gateway behind
 * it. It reaches the reader through the connection provider it was made with and speaks the Miura
 * commands of com.dallemex.mpi to it. A payment shows the amount on the reader, waits for a card
 * (one a test presented, ShadowGarsatia.presentCard; none comes otherwise and the payment is
 * declined), asks for the card's verification and signature, and has the payments platform
 * (stubs.platform.Platform) authorize the card for the payment. A terminal script checks the files
 * on the reader against the update the gateway offers (ShadowGarsatia.offerUpdate; none unless a
 * test offers one) and, for terminal_update, downloads it, copies it onto the reader and restarts
 * the reader. Results come back through SdkEventCb as the native engine sends them.
 */
package standin.garsatia;

import com.dallemex.mpi.Client;
import com.dallemex.mpi.command.Command;
import com.dallemex.mpi.command.DisplayText;
import com.dallemex.mpi.command.GetConfiguration;
import com.dallemex.mpi.command.ResetDevice;
import com.dallemex.mpi.command.SelectFile;
import com.dallemex.mpi.command.StreamBinary;
import com.dallemex.mpi.response.Response;
import com.dallemex.mpi.tlv.TLV;

import garsatia.ExecutionResult;
import garsatia.Executor;
import garsatia.Garsatia;
import garsatia.PaymentData;
import garsatia.SdkEventCb;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import stubs.platform.Platform;

import static stubs.reader.Reader.concat;
import static stubs.reader.Reader.md5;
import static stubs.reader.Reader.pause;

final class Engine implements Executor {

    /** How long a payment waits for a card, in real milliseconds. */
    private static final int CARD_WAIT_MS = 3000;
    private static final int DOWNLOAD_CHUNKS = 4;

    private final SdkEventCb callback;
    private final Link.Provider provider;
    private volatile boolean running;
    private volatile boolean cancelled;

    Engine(SdkEventCb callback, Link.Provider provider) {
        this.callback = callback;
        this.provider = provider;
    }

    /** Ends the run at its next step; 1 = cancelling, 3 = nothing is running. */
    @Override
    public long cancel() {
        if (!running) {
            return Garsatia.CANCELLATION_NOT_APPLICABLE;
        }
        cancelled = true;
        return Garsatia.CANCELLATION_OK;
    }

    @Override
    public String getScriptInfo() {
        return "{\"scripts\":[\"payment\",\"update_check\",\"terminal_update\"]}";
    }

    @Override
    public ExecutionResult startPayment(PaymentData data) {
        Client reader = open();
        if (reader == null) {
            return result(Garsatia.ERROR_CANT_CONNECT, "Cannot connect to the card reader over " + provider.builder());
        }
        String error;
        try {
            error = pay(reader, data);
        } catch (IOException e) {
            error = cancelled ? "TRANSACTION_CANCELLED" : "ERROR_CARD_READER_DISCONNECTED";
        }
        long outcome = error == null ? Garsatia.TRANSACTION_SUCCESS : cancelled ? Garsatia.SCRIPT_RESULT_CANCELLED : Garsatia.SCRIPT_RESULT_ERROR;
        log("Payment " + data.getPaymentID() + ": " + (error == null ? "approved" : error));
        callback.onTransactionOutcome(outcome, error == null ? "" : error);
        callback.onScriptFinished(outcome, json("payment", error));
        close(reader);
        return result(Garsatia.ERROR_NONE, "");
    }

    /** Runs the card part of a payment; gives null when approved, else the error's name. */
    private String pay(Client reader, PaymentData data) throws IOException {
        long amount = data.getAmount();
        log(String.format(Locale.US, "Payment %s: type %d, amount %d, currency %03d, entry mode %d, sub-merchant '%s'",
                data.getPaymentID(), data.getTransactionType(), amount, data.getCurrency(), data.getEntryMode(), data.getSubmerchantID()));
        if (!data.getSubmerchantID().isEmpty() && ShadowGarsatia.submerchants.get(data.getSubmerchantID()) == null) {
            log("Sub-merchant " + data.getSubmerchantID() + " is not registered");
        }
        callback.onNotification(Garsatia.APP_EVENT_CARD_READER_CONFIGURATION_CHECK);
        ask(reader, new GetConfiguration());
        ask(reader, new DisplayText(String.format(Locale.US, "%d.%02d %03d", amount / 100, amount % 100, data.getCurrency())));
        boolean keyed = data.getEntryMode() != Garsatia.ENTRY_MODE_DEFAULT;
        callback.onNotification(keyed ? Garsatia.APP_EVENT_ENTER_CARD_DATA : Garsatia.APP_EVENT_TAP_INSERT_OR_SWIPE_CARD);
        ShadowGarsatia.Card card = null;
        for (int waited = 0; card == null && !cancelled && waited < CARD_WAIT_MS; waited += 20) {
            card = ShadowGarsatia.takeCard();
            if (card == null) {
                pause(20);
            }
        }
        if (cancelled) {
            ask(reader, new DisplayText("CANCELLED"));
            return "TRANSACTION_CANCELLED";
        }
        if (card == null) {
            return decline(reader, "NOT_AUTHORIZED");
        }
        callback.onNotification(Garsatia.APP_EVENT_CARD_DATA_READ);
        if (keyed && callback.onVerificationRequested(Garsatia.APP_EVENT_PROMPT_CVC_INPUT, 0, 30000) == Garsatia.VERIFICATION_REJECT) {
            return decline(reader, "NOT_AUTHORIZED");
        }
        if (card.signature) {
            long signature = callback.onSignatureRequested();
            if (signature != Garsatia.SIG_OK) {
                return decline(reader, signature == Garsatia.SIG_MERCHANT_DECLINED ? "TRANSACTION_VOID" : "FAILED_TO_COLLECT_SIGNATURE");
            }
        }
        callback.onNotification(Garsatia.APP_EVENT_FINISHING_UP);
        String status = Platform.completeCheckout(data.getPaymentID(), card.pan);
        if (!"approved".equals(status)) {
            return decline(reader, status == null ? "ERROR_PAYMENT_GATEWAY_ERROR" : "NOT_AUTHORIZED");
        }
        callback.onBeep(Garsatia.BEEP_SUCCESS);
        ask(reader, new DisplayText("APPROVED"));
        callback.onNotification(Garsatia.APP_EVENT_PROMPT_REMOVE_CARD);
        return null;
    }

    private String decline(Client reader, String error) throws IOException {
        callback.onBeep(Garsatia.BEEP_FAILURE);
        ask(reader, new DisplayText("DECLINED"));
        return error;
    }

    /** update_check gives 0 none, 1 recommended, 2 required; terminal_update 0 none, 1 done. */
    @Override
    public ExecutionResult startScript(String script, String params, long timeoutMs) {
        if (!script.equals("update_check") && !script.equals("terminal_update")) {
            return result(Garsatia.ERROR_SCRIPT_LOADING, "No script named " + script);
        }
        Client reader = open();
        if (reader == null) {
            return result(Garsatia.ERROR_CANT_CONNECT, "Cannot connect to the card reader over " + provider.builder());
        }
        long status;
        String error = null;
        try {
            ShadowGarsatia.Update update = ShadowGarsatia.offeredUpdate();
            status = update == null || installed(reader, update) ? 0 : update.required ? 2 : 1;
            log(update == null ? "No update offered" : "Update " + update.file + (status == 0 ? " is installed" : " is not installed"));
            if (script.equals("terminal_update") && status != 0) {
                install(reader, update);
                status = 1;
            }
        } catch (IOException e) {
            status = cancelled ? Garsatia.SCRIPT_RESULT_CANCELLED : Garsatia.SCRIPT_RESULT_ERROR;
            error = e.getMessage();
        }
        log("Script " + script + " finished: " + status);
        callback.onScriptFinished(status, json(script, error));
        close(reader);
        return result(Garsatia.ERROR_NONE, "");
    }

    /** Whether the reader holds the update's file at its size. */
    private boolean installed(Client reader, ShadowGarsatia.Update update) throws IOException {
        TLV files = ask(reader, new GetConfiguration()).getBody();
        for (TLV file : files == null ? Arrays.<TLV>asList() : files.getChildren()) {
            TLV name = file.getChildByTag(0xDF0D);
            TLV size = file.getChildByTag(0xDF7F);
            if (name != null && size != null && name.getValueAsString().equals(update.file)
                    && size.getValueAsString().equals(String.valueOf(update.content.length))) {
                return true;
            }
        }
        return false;
    }

    private void install(Client reader, ShadowGarsatia.Update update) throws IOException {
        int total = update.content.length;
        callback.onNotification(Garsatia.APP_EVENT_FILE_DOWNLOAD_STARTED);
        for (int chunk = 1; chunk <= DOWNLOAD_CHUNKS; chunk++) {
            pause(250);
            checkCancelled();
            callback.onTaskProgress(total * chunk / DOWNLOAD_CHUNKS, total, 250L * (DOWNLOAD_CHUNKS - chunk));
        }
        callback.onNotification(Garsatia.APP_EVENT_FILE_DOWNLOAD_FINISHED);
        callback.onNotification(Garsatia.APP_EVENT_FILE_COPYING_STARTED);
        ask(reader, new SelectFile(SelectFile.SelectMode.TRUNCATE, update.file.getBytes()));
        TLV md5 = ask(reader, new StreamBinary(StreamBinary.ResponseMode.STATUS_MD5SUM, new TLV(0xE0, concat(
                new TLV(0xDFA301, new byte[3]).toByteArray(), new TLV(0xDFA302, size3(total)).toByteArray(),
                new TLV(0xDFA303, new byte[] {100}).toByteArray())).toByteArray()), update.content).getBody();
        if (md5 == null || md5.getChildByTag(0xDFA304) == null || !Arrays.equals(md5.getChildByTag(0xDFA304).getValue(), md5(update.content))) {
            throw new IOException("The update file was not copied whole");
        }
        callback.onNotification(Garsatia.APP_EVENT_FILE_COPYING_FINISHED);
        checkCancelled();
        callback.onNotification(Garsatia.APP_EVENT_CARD_READER_FIRMWARE_UPDATE_STARTED);
        TLV device = ask(reader, new ResetDevice(ResetDevice.ResetType.HARD)).getBody();
        log("Reader " + (device == null || device.getChildByTag(0x9F1E) == null ? "?" : device.getChildByTag(0x9F1E).getValueAsString())
                + " restarted with " + update.file);
        callback.onNotification(Garsatia.APP_EVENT_CARD_READER_FIRMWARE_UPDATE_FINISHED);
    }

    private Client open() {
        cancelled = false;
        running = true;
        callback.onNotification(Garsatia.APP_EVENT_CARD_READER_CONNECTING);
        Client reader = provider.client();
        if (reader == null || !reader.connect()) {
            log("Cannot connect to the card reader over " + provider.builder());
            running = false;
            return null;
        }
        log("Connected to the card reader over " + provider.builder());
        return reader;
    }

    private void close(Client reader) {
        running = false;
        reader.disconnect();
    }

    private Response ask(Client reader, Command command) throws IOException {
        return ask(reader, command, null);
    }

    /** Sends a command (and the raw bytes that follow it, if any) and reads its answer; non-9000 fails. */
    private Response ask(Client reader, Command command, byte[] raw) throws IOException {
        if (!reader.sendCommand(command) || raw != null && !reader.sendBytes(raw)) {
            throw new IOException("Cannot send " + command + " to the reader");
        }
        Response response = reader.receiveResponse();
        if (response == null || !response.isOK()) {
            throw new IOException("The reader did not take " + command);
        }
        return response;
    }

    private void checkCancelled() throws IOException {
        if (cancelled) {
            throw new IOException("Cancelled");
        }
    }

    private void log(String text) {
        callback.onWriteLogEntry(Garsatia.LOG_LEVEL_INFO, text);
    }

    private static String json(String script, String error) {
        return "{\"script\":\"" + script + "\"" + (error == null ? "" : ",\"error\":\"" + error.replace("\"", "'") + "\"") + "}";
    }

    private static ExecutionResult result(long code, String info) {
        ExecutionResult result = new ExecutionResult();
        result.setErrorCode(code);
        result.setErrorInfo(info);
        return result;
    }

    private static byte[] size3(int n) {
        return new byte[] {(byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }
}
