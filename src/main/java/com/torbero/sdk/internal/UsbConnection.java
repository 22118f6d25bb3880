/*
 * Moves bytes over USB bulk endpoints to a card reader, picking the device whose device name
 * equals the reader address. open finds the first CDC data interface, takes its bulk IN and OUT
 * endpoints, claims the interface, drains stale input and prepares a UsbRequest; read and write
 * need a successful open first. read fetches one packet at a time into readByteBuffer and hands it
 * out in slices across calls, tracked by bytesRead and bufferWriterPosition. write sends data in
 * bulk chunks of up to 16384 bytes. The methods return 0 or a byte count on success, -99 on
 * failure, and -1 from read once the connection's file descriptor is negative.
 */
package com.torbero.sdk.internal;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import garsatia.BufferWriter;
import garsatia.Connection;

import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.internal.utils.Logger;
import com.torbero.sdk.internal.utils.Utils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class UsbConnection extends BaseConnection implements Connection {

    /**
     * The timeout, in milliseconds, for each bulk write chunk.
     */
    private static final int USB_WRITE_TIMEOUT = 500;
    /**
     * A short timeout that ends the drain loop in open once no data arrives within 200 ms.
     */
    private static final int USB_CLEAN_BUFFER_TIMEOUT = 200;
    private final Context context;
    private final CardReaderParameters cardReader;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpointRead;
    private UsbEndpoint usbEndpointWrite;
    private int readBufferMaxLength;
    /**
     * Holds one incoming packet; open sizes it to the IN endpoint's maximum packet size.
     */
    private ByteBuffer readByteBuffer;
    private UsbRequest request;

    /**
     * bytesRead counts the bytes of the current packet not yet handed out, and
     * bufferWriterPosition is the offset of the next one, so their sum is the packet length.
     */
    private int bytesRead = 0;
    private int bufferWriterPosition = 0;
    private final ConnectionProvider.ConnectionCloseListener connectionCloseListener;

    UsbConnection(final Context context, final CardReaderParameters cardReader, final StringBuffer terminalLog, final ConnectionProvider.ConnectionCloseListener connectionCloseListener) {
        super(terminalLog, "usb");
        this.context = context;
        this.cardReader = cardReader;
        this.connectionCloseListener = connectionCloseListener;
    }

    @Override
    public long close() {
        out("close");
        try {
            Objects.requireNonNull(usbConnection);
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            if (connectionCloseListener != null) {
                connectionCloseListener.onConnectionClosed();
            }
            return 0;
        } catch (Exception e) {
            outE("Exception while closing usb connection to card reader: " + e.getMessage());
            return -99;
        }
    }

    @Override
    public long open() {
        out("open");
        // These fields are reset so that an open that fails early leaves no endpoint or interface
        // from an earlier open.
        usbConnection = null;
        usbInterface = null;
        usbEndpointRead = null;
        usbEndpointWrite = null;

        try {
            // Open card reader usb connection
            UsbManager manager = Objects.requireNonNull((UsbManager) context.getSystemService(Context.USB_SERVICE));
            UsbDevice usbDevice = null;
            // Find device with the card reader device name
            HashMap<String, UsbDevice> usbDevices = Utils.getUsbDevices(manager);
            Logger.v(4,"Found " + usbDevices.size() + " USB devices.");
            for (Map.Entry<String, UsbDevice> usbDeviceEntry: usbDevices.entrySet()) {
                // If no device name matches, usbDevice stays null.
                if (cardReader.getAddress().equals(usbDeviceEntry.getValue().getDeviceName())) {
                    usbDevice = usbDeviceEntry.getValue();
                    break;
                }
            }
            if (usbDevice == null) {
                outE("There does not exist card reader: " + cardReader.getName() + " (" + cardReader.getAddress() + ")");
                return -99;
            }
            if (!manager.hasPermission(usbDevice)) {
                outE("USB device has no permission granted");
                return -99;
            }
            int numInterfaces = usbDevice.getInterfaceCount();
            Logger.d(4,"Found USB device with " + numInterfaces + " interfaces.");
            // The loop stops at the first CDC data interface. If that interface lacks a bulk IN or
            // OUT endpoint, open fails below and does not try later interfaces.
            for (int i = 0; i < numInterfaces; i++) {
                UsbInterface usbIf = usbDevice.getInterface(i);
                int ifClass = usbIf.getInterfaceClass();
                Logger.d(4, "Interface " + i + " is " + usbIf.toString() + " of class " + ifClass);
                int numEndpoints = usbIf.getEndpointCount();
                Logger.d(4, "Interface " + i + " contains " + numEndpoints + " endpoints");
                switch (ifClass) {
                    case UsbConstants.USB_CLASS_CDC_DATA:
                        // Card reader listening on this interface
                        usbInterface = usbIf;
                        // Assign IN and OUT endpoints
                        for (int j = 0; j < numEndpoints; j++) {
                            UsbEndpoint ep = usbIf.getEndpoint(j);
                            int dir = ep.getDirection();
                            int type = ep.getType();
                            Logger.d(4,"Endpoint " + j + " has direction " + dir + " and type " + type);
                            // When an interface has several bulk endpoints in the same direction,
                            // the last one found is kept.
                            if (type == UsbConstants.USB_ENDPOINT_XFER_BULK && dir == UsbConstants.USB_DIR_IN) {
                                usbEndpointRead = ep;
                            } else if (type == UsbConstants.USB_ENDPOINT_XFER_BULK && dir == UsbConstants.USB_DIR_OUT) {
                                usbEndpointWrite = ep;
                            }

                        }
                        break;
                    default:
                        break;
                }
                if (usbInterface != null) {
                    break;
                }
            }
            if (usbInterface == null) {
                outE("Device contains no interface of correct type. Is the device in mass storage mode?");
                return -99;
            }
            if (usbEndpointRead == null || usbEndpointWrite == null) {
                outE("Device contains no endpoints for read/write.");
                return -99;
            }
            usbConnection = manager.openDevice(usbDevice);
            if (usbConnection == null) {
                outE("Failing to open connection to the device.");
                return -99;
            }
            // Passing true forces the kernel driver off the interface if one holds it. On failure
            // the connection is closed before returning -99.
            if (!usbConnection.claimInterface(usbInterface, true)) {
                usbConnection.close();
                outE("Unable to claim USB interface.");
                return -99;
            }
            readBufferMaxLength = usbEndpointRead.getMaxPacketSize();
            out("read buffer max length = " + readBufferMaxLength);
            // For a 64-byte max packet size, this buffer is 64 bytes, and each read call fetches
            // at most that much from USB.
            readByteBuffer = ByteBuffer.allocate(readBufferMaxLength);

            out("buffer clean");
            // clean and empty receive buffer
            int read = 0;
            int totalCleared = 0;
            // Reads and throws away packets until a transfer returns 0 or a negative value, which
            // includes the timeout, so bytes left from before open are never returned by read.
            do {
                readByteBuffer.clear();
                read = usbConnection.bulkTransfer(usbEndpointRead, readByteBuffer.array(), readBufferMaxLength, USB_CLEAN_BUFFER_TIMEOUT);
                if (read > 0) {
                    totalCleared += read;
                    Logger.d(4, "bytes pumped out:" + byteToHex(readByteBuffer.array(), read));
                }
            } while (read > 0);
            out("buffer cleaned, total: " + totalCleared);

            // The request is bound to the read endpoint once here, and read queues it again each
            // time the packet buffer is empty.
            request = new UsbRequest();
            if (!request.initialize(usbConnection, usbEndpointRead)) {
                outE("Failed to initialize Usb request.");
                return -99;
            }

            out("open: ok");
            return 0;
        } catch (Exception e) {
            Logger.ex(4,"Exception when opening usb connection", e);
            outE("Exception when opening usb connection: " + e.getMessage());
            return -99;
        }
    }

    @Override
    public long read(BufferWriter opBuf, long count) {
        out("read requested=" + count + " bytesRead=" + bytesRead + ", bufferWriterPosition=" + bufferWriterPosition);
        Objects.requireNonNull(usbConnection);
        Objects.requireNonNull(usbEndpointRead);
        Objects.requireNonNull(readByteBuffer);
        Objects.requireNonNull(request);
        // A negative file descriptor is taken to mean the device is detached, and reading stops
        // with -1.
        if (usbConnection.getFileDescriptor() < 0) {
            out("usbConnection disconnected, read stopped");
            return -1;
        }
        if (bytesRead <= 0) {
            // read from usb as we have no bytes
            readByteBuffer.clear();
            bufferWriterPosition = 0; // set pointer to the beginning of newly empty buffer
            // The queued transfer fills readByteBuffer from its position, so after requestWait the
            // buffer position equals the number of bytes received.
            if (request.queue(readByteBuffer, readBufferMaxLength)) {
                // requestWait blocks until a queued request on this connection completes. Only
                // this request is queued, so any other result is treated as a failure.
                if (usbConnection.requestWait() == request) {
                    bytesRead = readByteBuffer.position();
                    // we always read only the part of array and copy it to buffer writer
                    if (bytesRead > 0) {
                        Logger.w(4, "read " + bytesRead + ":" + byteToHex(readByteBuffer.array(), bytesRead));
                    } else {
                        outE("failed to read/ bytesRead = " + bytesRead);
                        // With bytesRead left at 0, the next call queues the request again and
                        // does not return stale bytes.
                        return 0;
                    }
                } else {
                    outE("requestWait returns different request");
                    return 0;
                }
            } else {
                outE("Failed queueing of the request");
                return 0;
            }
        }
        // now we have bytes to return to buffer writer
        if (bytesRead > 0 && count > 0) {
            // The slice is count bytes from the current position, or what is left of the packet
            // if that is less. With a 64-byte packet and count 10, position goes 0, 10, 20 and
            // bytesRead 64, 54, 44.
            count = Math.min(count, bytesRead);
            // The copy stays inside the array because count is at most bytesRead, and
            // bufferWriterPosition plus bytesRead is the packet length.
            byte[] ret = Arrays.copyOfRange(readByteBuffer.array(), bufferWriterPosition, bufferWriterPosition + (int) count);
            Logger.w(4, "ret:" + byteToHex(ret, (int) count));
            opBuf.write(ret, count);
            bytesRead -= (int) count;
            bufferWriterPosition += (int) count;
            Logger.w(4, "new values: bytesRead=" + bytesRead + ", bufferWriterPosition=" + bufferWriterPosition);
            return count;
        } else {
            outE("Failed to return bytes: bytesRead=" + bytesRead + ", bytesRequested=" + count);
            // Reached only when count is zero or negative, and nothing is consumed from the
            // packet.
            return -99;
        }
    }

    @Override
    public long write(byte[] data, long cnt) {
        out("write");
        Objects.requireNonNull(usbConnection);
        Objects.requireNonNull(usbEndpointWrite);
        int written = 0;
        int currentSent;
        // For 40000 bytes the chunks are 16384, 16384 and 7232. After a partial transfer the next
        // chunk starts at written, so the unsent tail is sent again.
        int bufferSize = 16384;
        while (written < data.length) {
            byte[] currentData = Arrays.copyOfRange(data, written, Math.min(written + bufferSize, data.length));
            Logger.v(4,"write start");
            currentSent = usbConnection.bulkTransfer(usbEndpointWrite, currentData, currentData.length, USB_WRITE_TIMEOUT);
            Logger.v(4,"write done: " + currentSent);
            // A negative result, which includes the timeout, stops the write with -99. Bytes sent
            // by earlier chunks stay sent.
            if (currentSent < 0) {
                out("Unable to transfer over USB interface. USB bulk transfer returns " + currentSent + ", so far transfered: " + written);
                return -99;
            }
            written += currentSent;
        }
        out("written: " + written);
        Logger.w(4,"w:" + byteToHex(data, written));
        return written;
    }

    @Override
    public String id() {
        return cardReader.getName();
    }

    @Override
    public String type()
    {
        return "serial.usb_disconnect";
    }
}
