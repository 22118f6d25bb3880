package com.dallemex.mpi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.reader.Reader;

/**
 * A bonded Bluetooth device at an address whose RFCOMM sockets lead to a reader stand-in. Robolectric hands out one
 * socket at a time and its close() neither ends the streams nor lets it connect again, so when the driver closes a
 * socket this ends both streams (as a real link going down does) and puts up a fresh socket for the next connect.
 * Also the tests' real-time wait and the trust store holding the stand-ins' certificate.
 */
final class ReaderLink implements AutoCloseable {

    /**
     * Follows whichever socket the driver currently holds, across any number of connects.
     */
    private final Thread watcher;

    ReaderLink(String address, final Reader reader) throws IOException {
        // Both permissions are granted so the driver's connect and discovery calls aren't refused
        // by the platform.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        final BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        // Only this device is bonded; a later ReaderLink replaces the set rather than adding to
        // it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        final BluetoothSocket first = socketTo(device, reader);
        watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = first;
                try {
                    // Each round waits for the driver to connect, then for it to close. It then
                    // ends both streams and offers a fresh socket, polling every 2 ms.
                    while (true) {
                        while (!socket.isConnected()) Thread.sleep(2);
                        while (socket.isConnected()) Thread.sleep(2);
                        hangUp(socket);
                        socket = socketTo(device, reader);
                    }
                } catch (InterruptedException | IOException e) {
                    // closed: the device goes away, ending the session the driver may still hold
                    hangUp(socket);
                }
            }
        });
        // Daemon, so a watcher left running can't keep the test JVM alive.
        watcher.setDaemon(true);
        watcher.start();
    }

    /** The socket the next connect gets, served by the reader. */
    private static BluetoothSocket socketTo(BluetoothDevice device, Reader reader) throws IOException {
        // Reset before creating, so the connect after a hang-up is handed this new socket.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        reader.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return socket;
    }

    private static void hangUp(BluetoothSocket socket) {
        try {
            // The fed input is closed first, so a driver blocked on reading sees end of stream.
            shadowOf(socket).getInputStreamFeeder().close();
            socket.getOutputStream().close();
            socket.close();
        } catch (IOException e) {
            // already down
        }
    }

    /** The device goes away (a connect to it fails); returns once nothing of it is left to hand out. */
    @Override
    public void close() throws InterruptedException {
        // The interrupt breaks the sleep, so the catch hangs up the current socket. join returns
        // only after that is done.
        watcher.interrupt();
        watcher.join();
    }

    /** Waits up to 15 s of real time (the sandbox's clock stands still). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // 750 rounds of 20 ms give the 15 s limit.
            assertTrue("timed out waiting for " + what, i < 750);
            Thread.sleep(20);
        }
    }

    /**
     * The path is relative to the working directory, so tests must run from the directory that
     * holds stubs.
     */
    static KeyStore trustStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tls/truststore.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }
}
