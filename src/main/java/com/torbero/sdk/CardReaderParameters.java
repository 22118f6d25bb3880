package com.torbero.sdk;

import android.hardware.usb.UsbDevice;

import com.torbero.sdk.internal.cardreaders.BluetoothBuilder;
import com.torbero.sdk.internal.cardreaders.MockBuilder;
import com.torbero.sdk.internal.cardreaders.RemoteTerminalBuilder;
import com.torbero.sdk.internal.cardreaders.TcpBuilder;
import com.torbero.sdk.internal.cardreaders.UsbBuilder;

/**
 * One card reader connection. Which fields matter depends on getConnectionType, e.g. getPort
 * applies only to TCP.
 */
public interface CardReaderParameters {

  String getName();

  ConnectionType getConnectionType();

  Model getModel();

  /**
   * For TCP readers- the server's hostname or IP address.
   * For other reader types- the Bluetooth MAC address or a device serial number.
   */
  String getAddress();

  /**
   * For TCP connection type- port number on the server.
   */
  int getPort();

  /**
   * Whether an SDK provided by the POS manufacturer should be used instead of the core one.
   */
  boolean isUseNonCoreSdk();

  /**
   * Gets whether the SDK should periodically send keep-alive packets to the terminal.
   */
  boolean getKeepAlive();

  /**
   * Indicates a connection type.
   */
  public enum ConnectionType {
    BLUETOOTH,
    TCP,
    USB,
    REMOTE_CONNECTION,
    OTHER
  }

  /**
   * Gets the terminal model.
   *
   */
  public enum Model {
    MIURA_MPI,
    FLOE_TERMINAL,
    POSMATE,
    SPM2,
    /**
     * Mock Terminal, for testing.
     *
     */
    MOCK,
    GENERIC_REMOTE_TERMINAL
  }

  /**
   * Convenience builders for the supported card reader connections.
   *
   */
  public class Builder {
    /**
     * Gets a builder for adding a Bluetooth connected card reader.
     *
     */
    public static BluetoothBuilder bluetooth() {
      return new BluetoothBuilder();
    }

    /**
     * Gets a builder for adding a TCP/ethernet connected card reader.
     *
     * @param hostName IP address or DNS-resolvable name of the reader
     * @param port TCP port.
     */
    public static TcpBuilder tcp(String hostName, int port) {
      // This method checks neither the host nor the port; it passes both to TcpBuilder as given.
      return new TcpBuilder(hostName, port);
    }

    /**
     * Gets a builder for adding a mock card reader. Useful for testing integrations.
     *
     */
    public static MockBuilder mockTerminal() {
      return new MockBuilder();
    }

    /**
     * Use for a card reader connected over USB.
     *
     * @param device
     * 		A UsbDevice that represents the card reader that is connected.
     */
    public static UsbBuilder usb(UsbDevice device) {
      // The device is passed through as given; no permission or null check happens here.
      return new UsbBuilder(device);
    }

    /**
     * Gets a builder for adding a remote connected card reader.
     *
     */
    public static RemoteTerminalBuilder remoteTerminal(String remoteTerminalServerAddress) {
      // The server address is passed through unchecked.
      return new RemoteTerminalBuilder(remoteTerminalServerAddress);
    }
  }
}
