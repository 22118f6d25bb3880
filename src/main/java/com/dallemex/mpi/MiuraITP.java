package com.dallemex.mpi;

import android.graphics.Bitmap;

import com.dallemex.mpi.command.BarCodeScannerStatus;
import com.dallemex.mpi.command.CashDrawer;
import com.dallemex.mpi.command.Command;
import com.dallemex.mpi.command.PeripheralStatus;
import com.dallemex.mpi.command.PrintBitmap;
import com.dallemex.mpi.command.PrintText;
import com.dallemex.mpi.command.ReadBinary;
import com.dallemex.mpi.command.ResetDevice;
import com.dallemex.mpi.command.SelectFile;
import com.dallemex.mpi.command.StreamBinary;
import com.dallemex.mpi.command.SystemClock;
import com.dallemex.mpi.command.SystemLog;
import com.dallemex.mpi.error.DeviceNotFound;
import com.dallemex.mpi.response.Response;
import com.dallemex.mpi.tlv.TLV;
import com.dallemex.mpi.utils.BoundedSemaphore;
import com.dallemex.mpi.utils.DateBCD;
import com.dallemex.mpi.utils.Logger;
import com.dallemex.mpi.utils.MonochromeBmp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Class for interacting with a Miura ITP.
 *
 * Requested jobs are queued and run one after another on background threads; print results
 * are reported to the optional [PrintListener].
 *
 * ITP can print text and bitmap, open cash drawer and read from built-in barcode scanner.
 */
public class MiuraITP extends MiuraDevice {

    private static final int RETRY_TIMEOUT = 200;
    private static final int SEMAPHORE_PERMIT_COUNT = 0;

    private static final int COMMAND_PACKET_MINIMUM_BYTE_COUNT = 8;
    private static final int COMMAND_PACKET_EXTRA_BYTE_COUNT = 9;

    /**
     * Enumeration of the reasons a print can fail.
     */
    public enum PrinterErrorType {
        CONNECTION_FAILED,
        OUT_OF_PAPER,
        GENERIC_ERROR
    }

    /**
     * Interface defining the [PrintListener] object.
     */
    public interface PrintListener {

        /**
         * Method for handling successful print.
         */
        void onPrintSucceeded();

        /**
         * Method for handling failed print.
         */
        void onPrintFailed(PrinterErrorType errorType, String message);
    }

    private static final String LOG_NAME = "itp.log";

    // Filled and emptied by different threads.
    private final List<CommandObject> commands = Collections.synchronizedList(new ArrayList<CommandObject>());
    private final Client deviceClient;
    private final List<Response> responses = Collections.synchronizedList(new ArrayList<Response>());

    private BoundedSemaphore semaphore;
    private boolean disconnectClient;

    private PrintListener printListener;
    private BarcodeScannerListener barcodeScannerListener;

    private interface Worker {
        void doWork();
    }
    private ArrayList<Worker> tasks = new ArrayList<>();
    private boolean isWorking = false;

    /**
     * Constructor.
     *
     * @param deviceName name of the device to connect to
     * @throws DeviceNotFound if no device with the specified name exists
     */
    public MiuraITP(final String deviceName) throws DeviceNotFound {
        super(DeviceType.ITP);

        // Null and empty names are rejected before any client lookup.
        if (deviceName == null || deviceName.equals("")) {
            throw new IllegalArgumentException("Device name cannot be blank.");
        }

        // ClientFactory returning null is the only signal that the name is unknown.
        deviceClient = ClientFactory.getClient(deviceName, deviceType);
        if (deviceClient == null) {
            throw new DeviceNotFound("Invalid device name: " + deviceName);
        }

        // By default, the connection is closed once the last queued task finishes.
        disconnectClient = true;
    }

    /**
     * Method for setting the print listener object.
     *
     * @param printListener print listener object
     */
    public void setPrintListener(final PrintListener printListener) {
        this.printListener = printListener;
    }

    /**
     * Method for setting the barcode scanner listener object.
     *
     * @param barcodeScannerListener barcode scanner listener object
     */
    public void setBarcodeScannerListener(final BarcodeScannerListener barcodeScannerListener) {
        this.barcodeScannerListener = barcodeScannerListener;
    }

    /**
     * Method for beginning a print job for supplied bitmap.
     *
     * Print results will be reported asynchronously to the [PrintListener] - if SDK client has
     * provided it.
     *
     * @param bitmap Bitmap to print
     */
    public void printBitmap(final Bitmap bitmap) {
        Logger.d(0, "Print bitmap requested.");
        addTask(new Worker() {
            @Override
            public void doWork() {
                doPrintBitmap(bitmap);
            }
        });
    }

    /**
     * Method for beginning a print job for supplied text.
     *
     * Print results will be reported asynchronously to the [PrintListener] - if SDK client has
     * provided it.
     *
     * @param text String to print
     */
    public void printText(final String text) {
        Logger.d(0, "Print text requested.");
        addTask(new Worker() {
            @Override
            public void doWork() {
                doPrintText(text);
            }
        });

    }

    /**
     * Method for beginning process of opening the cash drawer.
     */
    public void openDrawer() {
        Logger.d(0, "Open drawer requested.");

        addTask(new Worker() {
            @Override
            public void doWork() {
                doOpenDrawer();
            }
        });
    }

    /**
     * Method for initializing the built-in barcode scanner.
     *
     * The barcode scanner will be enabled for the duration of the connection to ITP. All scanned
     * barcodes will be posted asynchronously to the [BarcodeScannerListener] - if SDK client
     * has provided it.
     */
    public void startBarcodeScanner() {
        Logger.d(0, "Start barcode scanner requested.");
        // Clearing this flag keeps the transport open after each task, so barcode events keep
        // arriving until stopBarcodeScanner sets it back.
        disconnectClient = false;

        addTask(new Worker() {
            @Override
            public void doWork() {
                doStartStopBarcodeScanner(true);
            }
        });
    }

    /**
     * Method for stopping the barcode scanner.
     */
    public void stopBarcodeScanner() {
        Logger.d(0, "Stop barcode scanner requested.");
        // Once the flag is true again, the disable task's completion can release the transport if
        // no other task is waiting.
        disconnectClient = true;

        addTask(new Worker() {
            @Override
            public void doWork() {
                doStartStopBarcodeScanner(false);
            }
        });
    }

    /**
     * Disconnecting from another thread makes the response worker exit. This ends the connection
     * for all work in progress, not just the current print.
     */
    public void cancelPrint() {
        // Kill transport and thus terminate any running tasks, on a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                deviceClient.disconnect();
            }
        }).start();
    }

    private void notifyError(PrinterErrorType errorType, String errorMessage) {
        if (printListener != null) {
            printListener.onPrintFailed(errorType, errorMessage);
        }
    }

    private void notifySuccess() {
        if (printListener != null) {
            printListener.onPrintSucceeded();
        }
    }

    // Add next task to the task list and start it, if there isn't one running.
    private synchronized void addTask( Worker worker )
    {
        tasks.add( worker );

        nextTask();
    }

    // Start next task from the list, if there is no task running.
    private synchronized void nextTask()
    {
        Logger.d(0, "starting next task... already working = " + isWorking);
        // Only one task runs at a time. isWorking stays true until the task's chain of responses
        // reaches conditionallyDisconnectClient.
        if (isWorking == false && tasks.size() > 0) {
            isWorking = true;
            establishBridge(tasks.remove(0));
        }
    }

    // Establish transport and begin the request thread.
    // Note the request thread runs until it is released with no pending commands, then
    // disconnects the transport (and it waits for commands in the meantime)
    //
    private void establishBridge(final Worker worker) {
        // When the transport is already up, the existing request and response threads are reused.
        // Only the worker itself runs on a new thread.
        if (deviceClient.isConnected()) {
            Logger.d(0, "Miura ITP is already bridged...");

            //
            // connection already established. Run the passed worker on a new thread.
            //
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("WorkerThread");
                    worker.doWork();
                }
            }).start();

        } else {
            Logger.d(0, "Bridging to Miura ITP device...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName("ITPMainThread");

                    // If the connection fails, the listener gets CONNECTION_FAILED and the next
                    // queued task gets its turn.
                    if (!deviceClient.connect()) {
                        notifyError(PrinterErrorType.CONNECTION_FAILED, "Miura ITP: Unable to connect to device.");
                        isWorking = false;
                        nextTask();
                        return;
                    }

                    // The command list and semaphore are rebuilt for every new connection. This
                    // must happen before the request thread starts, because that thread acquires
                    // this semaphore.
                    setupCommandsAndSemaphore();
                    startRequestThread();

                    worker.doWork();
                }
            }).start();
        }
    }

    // start the requests thread running, ready for receiving commands
    private void startRequestThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("ITPRequestThread");

                Logger.d(0, "MiuraITP: Starting request thread...");

                // Locking on the class object means only one request loop runs at a time, even
                // across several MiuraITP instances.
                synchronized (MiuraITP.class) {
                    handleRequests();
                }

                Logger.d(0, "MiuraITP: Request thread completed.");
            }
        }).start();
    }

    // Send all queued commands and wait on the semaphore for more, repeating until
    // the semaphore is released with no new commands (see conditionallyDisconnectClient()).
    // Then disconnect the client.
    //
    // All requests will be handled in this method, on a separate thread, so do not do UI
    // in this method.
    //
    // Runs in the request thread.
    private void handleRequests() {
        Logger.d(0, "MiuraDevice: Starting the response worker...");

        final Thread responseWorker = startResponseWorker();

        boolean cancelled = false;

        while (!cancelled) {
            // Wait for a command.
            try {
                Logger.d(0, "MiuraDevice: Waiting for a command on the semaphore.");

                // The semaphore starts with SEMAPHORE_PERMIT_COUNT (0) permits, so this blocks
                // until someone releases it. Every queued command comes with a release, and each
                // release taken here sends one command. A release with nothing queued means the
                // loop should end.
                semaphore.acquire();

                // An empty queue after waking means the release came from
                // conditionallyDisconnectClient or the ending response worker, not from a new
                // command, so the request loop ends and the transport is disconnected.
                if (commands.isEmpty()) {
                    Logger.d(0, "MiuraDevice: No new commands received, completing the request.");
                    cancelled = true;
                } else {
                    // Each queued entry holds either a command or a raw byte stream. Both kinds are
                    // sent in the order they were queued.
                    CommandObject cmdObj = commands.remove(0);
                    if( cmdObj.command != null ) {
                        deviceClient.sendCommand(cmdObj.command);
                    }
                    else {
                        deviceClient.sendBytes( cmdObj.stream );
                    }
                }
            } catch (InterruptedException ex) {
                Logger.e(0, ex.getMessage());
                Logger.d(0, "MiuraDevice: Thread interrupted, finishing the request.");
                cancelled = true;
            }
        }

        // Disconnecting here is what makes the response worker see a null response while
        // disconnected, so it leaves its loop and the join below can return.
        deviceClient.disconnect();

        try {
            responseWorker.join();
        } catch (InterruptedException ex) {
            // Ignore.
        }
    }

    private void doPrintText(final String text) {
        Logger.d(0, "Starting to print text.");

        addCommandAndReleaseSemaphore(new PrintText(text.getBytes()));

        monitorForSolicitedResponse(new ResponseListener() {
            @Override
            public void listen(Response response) {
                handlePrintResponse(response);
            }
        });
    }

    public void doPrintBitmap(final Bitmap bmp) {
        Logger.d(0, "Starting to print bitmap.");

        // The bitmap is always uploaded under the same file name. SelectFile in TRUNCATE mode
        // means each print replaces the previous file.
        final byte[] bitmapName = "receipt.bmp".getBytes();
        final byte[] byteArray = MonochromeBmp.getByteArray(bmp);

        addCommandAndReleaseSemaphore(new SelectFile(SelectFile.SelectMode.TRUNCATE, bitmapName));

        monitorForSolicitedResponse(new ResponseListener() {
            @Override
            public void listen(Response response) {
                if (response.isError()) {
                    notifyError(PrinterErrorType.GENERIC_ERROR, "Miura ITP: Failed to select file.");
                    conditionallyDisconnectClient();
                    return;
                }

                int length = byteArray.length;

                // Only the low 24 bits of the length are sent, most significant byte first. For
                // example, 70000 (0x011170) becomes 01, 11, 70.
                byte b1 = (byte)((length >> 16) & 0xFF);
                byte b2 = (byte)((length >> 8) & 0xFF);
                byte b3 = (byte)((length) & 0xFF);

                Logger.d(0, String.format("Bitmap length: %d = %02X, %02X, %02X", length, b1, b2, b3));

                // The E0 template holds three fields: a zero three-byte value under DFA301, the
                // three length bytes under DFA302, and the single value 100 under DFA303.
                TLV tlv = new TLV(0xE0);
                tlv.addChild(new TLV(0xDFA301, new byte[] { 0, 0, 0 }));
                tlv.addChild(new TLV(0xDFA302, new byte[] { b1, b2, b3 }));
                tlv.addChild(new TLV(0xDFA303, new byte[] { 100 }));

                // The stream header and the raw bitmap bytes are queued back to back. The request
                // thread sends queued items in insertion order, so the bitmap data always follows
                // its header.
                addCommandAndReleaseSemaphore(new StreamBinary(StreamBinary.ResponseMode.STATUS_MD5SUM, tlv.toByteArray()));
                addCommandAndReleaseSemaphore(byteArray);

                monitorForSolicitedResponse(new ResponseListener() {
                    @Override
                    public void listen(Response response) {
                        if (response.isError()) {
                            notifyError(PrinterErrorType.GENERIC_ERROR, "Miura ITP: Failed to upload file.");
                            conditionallyDisconnectClient();
                            return;
                        }

                        // After a successful upload, a hard reset is sent. Its response is not
                        // checked before printing goes ahead.
                        addCommandAndReleaseSemaphore(new ResetDevice(ResetDevice.ResetType.HARD));

                        monitorForSolicitedResponse(new ResponseListener() {
                            @Override
                            public void listen(Response response) {
                                addCommandAndReleaseSemaphore(new PrintBitmap(bitmapName));
                                // Two empty text prints follow the bitmap. The bitmap's response
                                // decides the result once the two prints have answered too, so the
                                // next task does not take their responses for its own.
                                addCommandAndReleaseSemaphore(new PrintText("".getBytes()));
                                addCommandAndReleaseSemaphore(new PrintText("".getBytes()));

                                monitorForSolicitedResponse(new ResponseListener() {
                                    @Override
                                    public void listen(final Response response) {
                                        monitorForSolicitedResponse(new ResponseListener() {
                                            @Override
                                            public void listen(Response feed) {
                                                monitorForSolicitedResponse(new ResponseListener() {
                                                    @Override
                                                    public void listen(Response feed) {
                                                        handlePrintResponse(response);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    private void handlePrintResponse(final Response response) {
        if (response.isOK()) {
            notifySuccess();
        } else {
            // An error body must be exactly one byte. Code 2 means out of paper, code 1 means no
            // printer available, and any other code is reported as a generic error.
            byte[] body = response.getBodyRaw();
            if (body.length != 1) {
                Logger.e(0, "Error response, raw body length != 1");
                notifyError(PrinterErrorType.GENERIC_ERROR, "Miura ITP: Unknown generic error.");
            } else if (body[0] == 2) {
                notifyError(PrinterErrorType.OUT_OF_PAPER, "Miura ITP: No paper in printer");
            } else if (body[0] == 1) {
                notifyError(PrinterErrorType.CONNECTION_FAILED, "Miura ITP: No printer available.");
            } else {
                notifyError(PrinterErrorType.GENERIC_ERROR, "Miura ITP: Generic error with code " + body[0]);
            }
        }

        // Every outcome, success or failure, ends the task here so the next one can start.
        conditionallyDisconnectClient();
    }

    private void initializeDevice() {
        addCommandAndReleaseSemaphore(new SystemLog(SystemLog.Action.REMOVE_LOG));

        monitorForSolicitedResponse(new ResponseListener() {
            @Override
            public void listen(Response response) {
                if (response.isError()) {
                    notifyError(PrinterErrorType.GENERIC_ERROR, "Miura ITP: Failed to remove system log.");
                    conditionallyDisconnectClient();
                    return;
                }

                initializeDeviceUpdateTime();
            }
        });
    }

    private void initializeDeviceUpdateTime() {
        addCommandAndReleaseSemaphore(new SystemClock());
        monitorForSolicitedResponse(new ResponseListener() {
            @Override
            public void listen(Response response) {
                if (response.isError()) {
                    notifyError(PrinterErrorType.GENERIC_ERROR, "Miura ITP: Failed to read time.");
                    conditionallyDisconnectClient();
                    return;
                }

                long time = getDate(response).getTimeInMillis();
                Calendar cal = Calendar.getInstance();

                // The device clock is rewritten only when it differs from the local clock by more
                // than 10000 ms (10 seconds).
                if (Math.abs(time - cal.getTimeInMillis()) > 10000) {
                    // Device's time is more than 10 seconds off => update the time
                    addCommandAndReleaseSemaphore(new SystemClock(cal));

                    monitorForSolicitedResponse(new ResponseListener() {
                        @Override
                        public void listen(Response response) {
                            if (response.isError()) {
                                notifyError(PrinterErrorType.GENERIC_ERROR, "Miura ITP: Failed to update time.");
                                conditionallyDisconnectClient();
                                return;
                            }

                            initializeDeviceReset();
                        }
                    });
                    return;
                }

                initializeDeviceReset();
            }
        });
    }

    /**
     * The date is rebuilt from the BCD values in tags 9A and 9F21 of the response body.
     */
    private Calendar getDate(final Response response) {
        TLV tod = response.getBody().getChildByTag(0x9A);
        TLV cal = response.getBody().getChildByTag(0x9F21);
        Calendar local = DateBCD.unpackDateTime(tod.getValue(), cal.getValue());

        return local;
    }

    private void initializeDeviceReset() {
        addCommandAndReleaseSemaphore(new ResetDevice(ResetDevice.ResetType.SOFT));

        monitorForSolicitedResponse(new ResponseListener() {
            @Override
            public void listen(Response response) {
                if (response.isError()) {
                    notifyError(PrinterErrorType.GENERIC_ERROR, "Miura ITP: Failed to reset device.");
                    conditionallyDisconnectClient();
                    return;
                }

                DeviceInfo info = new DeviceInfo(response);
            }
        });
    }

    // Lets the request thread finish and disconnect the device client IF the "disconnect"
    // flag is "true" and there are no more tasks. (The flag is "true" by default; starting
    // the barcode scanner sets it to "false".)
    // Then start the next task (if any)
    private void conditionallyDisconnectClient() {
        // The transport is only released when no other task is waiting and the barcode scanner is
        // not meant to stay on. Otherwise the request thread keeps running and the next task
        // reuses the open connection.
        if (disconnectClient && tasks.size() == 0) {
            semaphore.release();

            try {
                // The half-second pause comes before nextTask runs. That gives the request thread
                // time to disconnect, so the next task's isConnected check in establishBridge sees
                // the closed state.
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // Clearing this flag is the only way another queued task gets started. Every task's final
        // response handler must end up here, or the task list stalls.
        isWorking = false;

        nextTask();
    }

    private void initializeDevice2() {
        addCommandAndReleaseSemaphore(new PeripheralStatus());

        monitorForSolicitedResponse(new ResponseListener() {
            @Override
            public void listen(Response response) {
                TLV result = response.getBody().getChildByTag(0xED);
                TLV barcodeStatus = result.getChildByTag(0xDF0D);

                addCommandAndReleaseSemaphore(new CashDrawer(CashDrawer.Action.STATUS_QUERY));

                monitorForSolicitedResponse(new ResponseListener() {
                    @Override
                    public void listen(Response response) {
                        handlePrintResponse(response);
                    }
                });
            }
        });
    }

    private void doOpenDrawer() {
        Logger.i(0, "Starting to open cash drawer.");

        addCommandAndReleaseSemaphore(new CashDrawer(CashDrawer.Action.OPEN_DRAWER));

        monitorForSolicitedResponse(new ResponseListener() {
            @Override
            public void listen(Response response) {
                if (response.isError()) {
                    Logger.e(0, "Failed to open the cash drawer.");
                }

                conditionallyDisconnectClient();
            }
        });
    }

    private void doStartStopBarcodeScanner(final boolean doStart) {

        if( doStart ) {
            Logger.i(0, "Starting to receive barcodes from barcode scanner.");
            addCommandAndReleaseSemaphore(new BarCodeScannerStatus(BarCodeScannerStatus.Action.ENABLE_BARCODE_REPORTING));
        }
        else {
            Logger.i(0, "Stopping receiving barcodes from barcode scanner.");
            addCommandAndReleaseSemaphore(new BarCodeScannerStatus(BarCodeScannerStatus.Action.DISABLE_BARCODE_REPORTING));
        }

        monitorForSolicitedResponse(new ResponseListener() {
            @Override
            public void listen(Response response) {
                boolean isOK = !response.isError();

                Logger.i(0, "Barcode scanner accepts the command: " + isOK);

                conditionallyDisconnectClient();
            }
        });
    }

    public void doGetLog() {
        addTask(new Worker() {
            @Override
            public void doWork() {
                getLog();
            }
        });
    }

    private void getLog() {
        Logger.d(0, "Reading device log...");

        addCommandAndReleaseSemaphore(new SystemLog(SystemLog.Action.ARCHIVE_LOG));

        monitorForSolicitedResponse(new ResponseListener() {
            @Override
            public void listen(Response response) {
                if (response.isError()) {
                    Logger.e(0, "Error Reading device log...");
                }

                getLogFile(LOG_NAME);
            }
        });
    }

    private void getLogFile(final String fileName) {
        // APPEND mode is used to open the log file. The size is read from tag 80 of the response.
        addCommandAndReleaseSemaphore(new SelectFile(SelectFile.SelectMode.APPEND, fileName.getBytes()));

        monitorForSolicitedResponse(new ResponseListener() {
            @Override
            public void listen(Response response) {
                TLV fs = response.getBody().getChildByTag(0x80);
                int size = fs.getValueAsInt();

                readBinary(size, 0);
            }
        });
    }

    // Reads the chunk at offset, logs it, then reads the next one until size bytes are read,
    // and then ends the task.
    void readBinary(final int size, final int offset) {
        final int readLength = 0xFC;
        int remainingLength = size - offset;

        if (remainingLength > 0) {
            final int length = Math.min(remainingLength, readLength);

            addCommandAndReleaseSemaphore(new ReadBinary(offset, (byte) length));

            monitorForSolicitedResponse(new ResponseListener() {
                @Override
                public void listen(Response response) {
                    Logger.i(0, new String(response.getBodyRaw()));
                    readBinary(size, offset + length);
                }
            });
        } else {
            conditionallyDisconnectClient();
        }
    }

    private interface ResponseListener {
        void listen(Response response);
    }

    /**
     * The first solicited response in the queue is the one passed on. Unsolicited responses ahead
     * of it are discarded along with it.
     */
    private void monitorForSolicitedResponse(final ResponseListener listener) {
        monitorForResponse(new Predicate<Response>() {
            @Override
            public boolean evaluate(Response response) {
                Logger.d(0, "Evaluating response: " + response.getBody());
                return response.isSolicited();
            }
        }, new ResponseListener() {
            @Override
            public void listen(Response response) {
                Logger.d(0, "Response " + (response.isOK() ? "OK" : "error"));
                listener.listen(response);
            }
        });
    }

    private Thread startResponseWorker() {
        final BoundedSemaphore sessionSemaphore = semaphore;

        final ResponseListener listener = new ResponseListener() {
            @Override
            public void listen(Response response) {
                Logger.d(0, "MiuraDevice: ResponseWorker: ResponseListener: Response received.");

                boolean isHandled = false;

                if (!response.isSolicited()) {
                    isHandled = dispatchUnsolicitedEvent(response);
                }

                // Solicited responses, and unsolicited ones that dispatchUnsolicitedEvent did not
                // consume, are queued for findResponse.
                if (response.isSolicited() || !isHandled) {
                    responses.add(response);
                }
            }
        };

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Logger.d(0, "MiuraDevice: ResponseWorker: Waiting for response...");

                    Response response = deviceClient.receiveResponse();

                    // A null response only ends the worker once the client reports it is
                    // disconnected. While connected, it simply waits again.
                    if (response != null) {
                        Logger.d(0, "MiuraDevice: ResponseWorker: Response received.");
                        listener.listen(response);
                    } else {
                        Logger.d(0, "MiuraDevice: ResponseWorker: Null response received, checking connectivity.");

                        if (!deviceClient.isConnected()) {
                            Logger.d(0, "MiuraDevice: ResponseWorker: Client disconnected. Work done.");
                            break;
                        }
                    }
                }
                // Lets the request thread end too when the link went down elsewhere (cancelPrint).
                sessionSemaphore.release();
            }
        });

        t.start();

        return t;
    }

    private boolean dispatchUnsolicitedEvent(Response response) {
        Logger.v(0, "Dispatching unsolicited event: " + response.getBody());

        // Only an OK, non-empty response whose body is an E1 template with a DFA301... child
        // tagged DFAB01 counts as a barcode event. Anything else is left for the queue.
        if (!response.isOK() || response.isEmpty() || response.getBody().getTag() != 0xE1) {
            return false;
        }

        TLV event = response.getBody().getChildByTag(0xDFAB01);

        if (event == null) {
            return false;
        }

        // With no listener set, the event is still treated as handled, so the barcode is dropped
        // rather than queued.
        if (barcodeScannerListener != null) {
            Logger.d(0, "Barcode: " + event.getValueAsString());
            barcodeScannerListener.onScannerRead(event.getValueAsString());
        }

        return true;
    }

    private interface Predicate<T> {
        boolean evaluate(T item);
    }

    private void monitorForResponse(final Predicate<Response> predicate, final ResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response = null;

                // The queue is polled every RETRY_TIMEOUT (200) ms until a match appears. If the
                // thread is interrupted, the listener is called with a null response. Once the link
                // is down no response can come, and the task ends here.
                while ((response = findResponse(predicate)) == null) {
                    if (!deviceClient.isConnected()) {
                        conditionallyDisconnectClient();
                        return;
                    }
                    try {
                        Thread.sleep(RETRY_TIMEOUT);
                    } catch (InterruptedException ex) {
                        Logger.e(0, ex.getMessage());
                        break;
                    }
                }

                listener.listen(response);
            }
        }).start();
    }

    private Response findResponse(Predicate<Response> predicate) {
        List<Response> dismissed = new ArrayList<Response>();
        Response match = null;

        // Every response up to and including the first match is discarded, whether or not it
        // matched. If nothing matches, the list is left untouched.
        // A copy is walked, as the response worker may add to the list meanwhile.
        for (Response r : new ArrayList<Response>(responses)) {
            match = r;
            dismissed.add(r);

            if (predicate.evaluate(r)) {
                break;
            }

            match = null;
        }

        if (match != null) {
            Logger.d(0, "MiuraDevice: ResponseMonitor: Match found. Dismissed older responses: " + dismissed.size());
            responses.removeAll(dismissed);
        }

        return match;
    }

    private void setupCommandsAndSemaphore() {
        // Leftover commands from an earlier connection are dropped.
        commands.clear();
        semaphore = new BoundedSemaphore(SEMAPHORE_PERMIT_COUNT);
    }

    /**
     * Every queued command gets exactly one release, so the request thread wakes once per item.
     */
    private void addCommandAndReleaseSemaphore(final Command cmd) {
        commands.add(new CommandObject(cmd));
        semaphore.release();
    }

    private void addCommandAndReleaseSemaphore(final byte[] stream) {
        commands.add(new CommandObject(stream));
        semaphore.release();
    }

    static protected class DeviceInfo {
        public String serialNumber;
        public String osName;
        public String osVersion;
        public String hardwareName;
        public String hardwareVersion;

        /**
         * The serial number comes from tag 9F1E. In the EF templates, the first one supplies
         * hardware name and version, and every later one overwrites the OS name and version.
         */
        public DeviceInfo(final Response response) {
            serialNumber = response.getBody().getChildByTag(0x9F1E).getValueAsString();

            int i = 0;
            for (TLV tlv : response.getBody().getChildren()) {
                if (tlv.getTag() == 0xEF) {
                    ++i;

                    for (TLV value : tlv.getChildren()) {
                        switch (value.getTag()) {
                            case 0xDF0D:
                                if (i == 1) {
                                    hardwareName = value.getValueAsString();
                                } else {
                                    osName = value.getValueAsString();
                                }
                                break;
                            case 0xDF7F:
                                if (i == 1) {
                                    hardwareVersion = value.getValueAsString();
                                } else {
                                    osVersion = value.getValueAsString();
                                }
                                break;
                        }
                    }
                }
            }
        }

        @Override
        public String toString() {
            return String.format("S/N: %s. HW: %s (%s). OS: %s (%s).", serialNumber, hardwareName, hardwareVersion, osName, osVersion);
        }
    }

    public interface BarcodeScannerListener {
        void onScannerRead(final String data);
    }

    private static class CommandObject {
        public Command command;
        public byte[] stream;

        public CommandObject(final Command command) {
            this.command = command;
        }

        public CommandObject(final byte[] stream) {
            this.stream = stream;
        }
    }
}
