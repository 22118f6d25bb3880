/*
 * Stand-in for the USB host stack with a card reader plugged in: Robolectric's
 * ShadowUsbDeviceConnection, except that a bulk transfer from an IN endpoint reads (and, nothing
 * being sent unasked, times out) instead of writing, and that claiming the device's interface
 * links it to the reader stand-in plugged in last (plugIn): what the host writes reaches the
 * reader, and the reader's answers come in through the connection's UsbRequest.
 */
package standin.garsatia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.OutputStream;
import java.util.Arrays;

import stubs.reader.Reader;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbReaderConnection extends ShadowUsbDeviceConnection {

    private static volatile Reader reader;

    /** Test-only: plugs a USB device in (permission granted) whose interface leads to the reader. */
    public static void plugIn(UsbDevice device, Reader linkedReader) {
        reader = linkedReader;
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // An IN transfer here fails at once with -1 and ignores the timeout, while Android's
        // bulkTransfer waits for data until the timeout passes.
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN ? -1 : super.bulkTransfer(endpoint, buffer, length, timeout);
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        Reader linked = reader;
        if (super.claimInterface(usbInterface, force) && linked != null) {
            linked.serve(getOutgoingDataStream(), new OutputStream() {
                @Override
                public void write(int b) {
                    writeIncomingData(new byte[] {(byte) b});
                }

                @Override
                public void write(byte[] bytes, int offset, int length) {
                    writeIncomingData(Arrays.copyOfRange(bytes, offset, offset + length));
                }
            });
        }
        return true;
    }
}
