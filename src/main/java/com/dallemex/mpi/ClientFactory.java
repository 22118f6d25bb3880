package com.dallemex.mpi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.dallemex.mpi.comms.BluetoothConnector;
import com.dallemex.mpi.comms.TCPConnector;
import com.dallemex.mpi.comms.TLSConnector;
import com.dallemex.mpi.utils.Logger;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Factory of {@link Client}s.
 */
public class ClientFactory {
    /**
     * Version of the MPI SDK.
     */
    private static final String MPI_SDK_VERSION = "M000-MPISDK-V1-0";

    /** Registry of all instantiated (and cached) Classic Bluetooth clients. */
    private static HashMap<BluetoothDevice, Client> bluetoothClients = new HashMap<BluetoothDevice, Client>();

    /** Registry of all cached TCP clients. */
    private static HashMap<String, Client> tcpClients = new HashMap<String, Client>();

    /**
     * Instantiates a Bluetooth Classic client. The caller is then responsible
     * for opening a connection to the Miura device and then sending commands
     * and receiving responses from the Miura device.
     *
     * @param macAddress the MAC address of the bonded Bluetooth Classic Miura
     *            device.
     * @param deviceType the type of the Miura device.
     * @return the instantiated Bluetooth Classic client, or <code>null</code>,
     *         if client could not be instantiated for any reason (e.g., no
     *         device with the specified MAC address found in the list of bonded
     *         Bluetooth devices).
     */
    public static Client getClient(String macAddress, final DeviceType deviceType) {
        return getBluetoothClient(macAddress, deviceType);
    }


    /**
     * Instantiates a TCP client, secured with TLS when a key store is given. The
     * caller is then responsible for opening a connection to the Miura device and
     * then sending commands and receiving responses from the Miura device.
     *
     * @param destination the hostname or IP address of the Miura device.
     * @param portNo the port number of the Miura device.
     * @param deviceType the type of the Miura device.
     * @param keyStore the key store for TLS, or <code>null</code> for plain TCP.
     * @return the instantiated client, or <code>null</code>, if the client
     *         could not be instantiated (empty destination).
     */
    public static Client getClient(String destination, int portNo, final DeviceType deviceType, KeyStore keyStore) {
        return getTCPClient(destination, portNo, deviceType, keyStore);
    }

    /**
     * Instantiates a TCP client. The caller is then responsible for opening a
     * connection to the Miura device and then sending commands and receiving
     * responses from the Miura device.
     *
     * @param destination the hostname or IP address of the Miura device.
     * @param portNo the port number of the Miura device.
     * @param deviceType the type of the Miura device.
     * @param useCached whether to reuse a cached client for the same destination and port.
     * @return the instantiated TCP client, or <code>null</code>, if the client
     *         could not be instantiated (empty destination).
     */
    public static Client getClient(String destination, int portNo, final DeviceType deviceType, boolean useCached) {
        if (useCached) {
            return getCachedTCPClient(destination, portNo, deviceType);
        } else {
            return getTCPClient(destination, portNo, deviceType, null);
        }
    }

    /**
     * Instantiates a Bluetooth client. This is an
     * internal method, full description is in
     * {@link ClientFactory#getClient}.
     */
    private static Client getBluetoothClient(String macAddress, final DeviceType deviceType) {
        Client client = null;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            Set<BluetoothDevice> btDevices = btAdapter.getBondedDevices();
            for (BluetoothDevice btDevice : btDevices) {
                // The address match ignores case. If nothing matches, or the adapter is null, the
                // result is null.
                if (btDevice.getAddress().equalsIgnoreCase(macAddress)) {
                    // Only one Client is ever created per bonded device, so repeated calls share
                    // its connection and state.
                    if (!bluetoothClients.containsKey(btDevice)) {
                        BluetoothConnector connector = new BluetoothConnector(btAdapter, btDevice);
                        client = new Client(connector, deviceType, true);
                        bluetoothClients.put(btDevice, client);
                    }

                    // The client is always read back from the registry, so a cached instance wins
                    // over a newly created one.
                    client = bluetoothClients.get(btDevice);
                    break;
                }
            }
            if (client == null) {
                Logger.w(0, "No matching Bluetooth devices found.");
            }
        } else {
            Logger.w(0, "No Bluetooth adapters found.");
        }
        return client;
    }

    /**
     * Instantiates a TCP client. This is an internal method, full description
     * is in {@link ClientFactory#getClient}.
     */
    private static Client getTCPClient(String destination, int portNo, final DeviceType deviceType, KeyStore keyStore) {
        Client client = null;
        // TextUtils.isEmpty treats both null and "" as empty, and either gives a null result.
        if (!TextUtils.isEmpty(destination)) {
            TCPConnector connector;
            // A non-null key store picks TLS; TLSConnector is a TCPConnector, so both fit one
            // variable.
            if (keyStore != null) {
                connector = new TLSConnector(destination, portNo, keyStore);
            } else {
                connector = new TCPConnector(destination, portNo);
            }

            client = new Client(connector, deviceType, false);
        } else {
            Logger.w(0, "Empty destination given.");
        }
        return client;
    }

    /**
     * Returns a cached TCP client for the destination and port, instantiating
     * it if needed. This is an internal method, full description is in
     * {@link ClientFactory#getClient}.
     */
    private static Client getCachedTCPClient(String destination, int portNo, final DeviceType deviceType) {
        Client client = null;
        if (!TextUtils.isEmpty(destination)) {
            String tcpLabel = String.format(Locale.US, "%s:%d", destination, portNo);
            if (!tcpClients.containsKey(tcpLabel)) {
                client = getTCPClient(destination, portNo, deviceType, null);
                if (client != null) {
                    // Cached TCP clients are always plain TCP; this path never uses TLS.
                    tcpClients.put(tcpLabel, client);
                }
            } else {
                client = tcpClients.get(tcpLabel);
            }
        } else {
            Logger.w(0, "Empty destination given.");
        }

        return client;
    }

    public static String getSDKVersion() {
        return MPI_SDK_VERSION;
    }
}
