package com.dallemex.mpi;

import android.text.TextUtils;

import com.dallemex.mpi.error.DeviceNotFound;
import com.dallemex.mpi.packet.RequestPacket;
import com.dallemex.mpi.tlv.TLV;
import com.dallemex.mpi.tlv.TLVFactory;
import com.dallemex.mpi.tlv.custom.CardEntryMode;
import com.dallemex.mpi.tlv.custom.ClientVersion;
import com.dallemex.mpi.tlv.custom.InstallmentCount;
import com.dallemex.mpi.tlv.custom.Locale;
import com.dallemex.mpi.tlv.custom.OriginalPaymentId;
import com.dallemex.mpi.tlv.custom.Password;
import com.dallemex.mpi.tlv.custom.PaymentId;
import com.dallemex.mpi.tlv.custom.SignatureCollectionOutcome;
import com.dallemex.mpi.tlv.custom.Status;
import com.dallemex.mpi.tlv.custom.TipMode;
import com.dallemex.mpi.tlv.custom.TransactionTypeTlv;
import com.dallemex.mpi.tlv.custom.Username;
import com.dallemex.mpi.utils.BCD;
import com.dallemex.mpi.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.concurrent.Semaphore;

/**
 * <p>
 * The MiuraCardReader class bridges a Miura card reader and a payment gateway.
 * Packets received from one side are passed on to the other, while beeps and
 * custom packets are handled locally and reported through a
 * {@link CardReaderListener}.
 * </p>
 */
public class MiuraCardReader extends MiuraDevice {

	static private int CLIENT_VERSION = 2;

	private static final int CUSTOM_PRIMITIVE_TAG_MASK = 0xdfacac00;
	private static final int CUSTOM_CONSTRUCTED_TAG_MASK = 0xFFAC_AC00;

	private static final int DISCONNECT_SLEEP_TIME = 200;
	private static final int STREAM_CHUNK_SIZE = 0x2000;
	private static final int COMMAND_PACKET_MINIMUM_BYTE_COUNT = 8;
	private static final int COMMAND_PACKET_EXTRA_BYTE_COUNT = 9;

	private static final int PAYMENT_STATE_RUNNING = 0x01;
	private static final int PAYMENT_STATE_CANCELLED = 0x02;

	/*
	 * Number of permits, one per bridge thread
	 */
	private static final int BRIDGE_THREAD_PERMITS = 2;
	private static final int KEEP_ALIVE_WAIT_TIMEOUT = 2 * 1000; // 2 seconds

	private Semaphore semaphore = new Semaphore(0);

	public enum SignatureCollectionResult {

		/**
		 * Signature was successfully collected.
		 */
		COLLECTED(0x01),

		/**
		 * Signature was not collected.
		 */
		NOT_COLLECTED(0x02),

		/**
		 * Merchant declined to produce a signature.
		 */
		MERCHANT_DECLINED(0x03);

		private int value;

		SignatureCollectionResult(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum TransactionType {

		/**
		 * Perform an Authorization transaction.
		 */
		AUTHORIZE(0x01),

		/**
		 * Perform a Capture transaction.
		 */
		CAPTURE(0x02),

		/**
		 * Perform a Charge transaction.
		 */
		CHARGE(0x03),

		/**
		 * Perform a Refund transaction.
		 */
		REFUND(0x04),

		/**
		 * Perform an Account Verification transaction.
		 */
		ACCOUNT_VERIFICATION(0x05);

		private int value;

		TransactionType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** Enum for the different Gratuity Modes available to this transaction.
	 * The gratuityMode has to be set for each chargeAmount call.
	 */
	public enum GratuityMode {
		/** No tipping.
		 */
		NO_TIP(0),
		/** Use what is provided by the device merchant settings
		 */
		USE_FROM_MERCHANT(1),
		/** Ask for a specific amount of tip for this transaction.
		 */
		TIP_AMOUNT(2),
		/** Ask for a percentage amount for this transaction.
		 */
		TIP_PERCENTAGE(3),
		/** Ask for a total amount (including tip)
		 */
		TIP_TOTAL_AMOUNT(4),
		/** Present a menu of preset tip percentages
		 */
		TIP_PERCENTAGE_MENU(5),
		/** Present a menu of preset tip percentages and amounts
		 */
		TIP_PERCENTAGE_OR_AMOUNT_MENU(6);

		private int value;

		GratuityMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * App should implement this interface in order to receive updates about the status of the
	 * transaction.
	 */
	public interface CardReaderListener {

		/**
		 * Called on an error causing the transaction to terminate.
		 *
		 * @param error the error status, e.g. TRANSACTION_CANCELLED, ERROR_PAYMENT_GATEWAY_ERROR,
		 *              NETWORK_ERROR, ERROR_CARD_READER_FAILED_TO_CONNECT,
		 *              ERROR_CARD_READER_DISCONNECTED or a message sent by the payment gateway
		 */
		void onError(String error);

		/**
		 * Called on completion of the transaction.
		 *
		 * @param result the message describing the result of the transaction, or UNKNOWN if the
		 *               connection was lost after the status was acknowledged
		 */
		void onComplete(String result);

		/**
		 * Called whenever a progress message is received for the transaction.
		 * CARD_READER_RESTARTING means the card reader restarts and the clients will be reconnected.
		 *
		 * @param message the progress message
		 */
		void onProgress(String message);

		/**
		 * Called whenever the payment gateway requires a signature for the transaction from the
		 * customer.
		 */
		void onSignatureRequired();

		/**
		 * Called whenever the terminal beeps.
		 *
		 * @param success true for an "Ok" beep, false for an "Error" beep
		 */
		void onBeep(boolean success);

	}

	private String username;

	private String password;

	private String locale;

	private volatile boolean cardReaderIsRestarting;

	private final Client cardReaderClient;

	private Client paymentGatewayClient;

	private Thread clientConnector;

	private volatile int paymentState;

	private boolean keepAlive;

	private enum BridgeThreadType {

		APP_TO_CARD_READER,

		APP_TO_PAYMENT_GATEWAY

	}

	private String paymentId;

	private String originalPaymentId;

	private boolean ackSent;

	private CardReaderListener cardReaderListener;

	private TransactionType transactionType;

	private int cardEntryMode;

	private GratuityMode gratuityMode;

	private long amount;

	private long currency;

	private BridgeThreadType bridgeThreadWhichBrokeFirst;

	private volatile boolean transactionFinished;

	private int clientVersion;

	private int installmentsCount;

	/**
	 * Gets the SDK version.
	 *
	 * @return a string that represents the SDK version, i.e. 3.0.0-2
	 */
	public static String getVersionName() {
		return "3.0.0-" + CLIENT_VERSION;
	}

	/**
	 * Constructor
	 *
	 * @param deviceAddress The address of the Miura Machine to connect to.
	 * @param devicePort    The port of the Miura Machine to connect to.
	 * @param keepAlive     Whether or not to reconnect to the Miura Device automatically.
	 * @throws DeviceNotFound if the Miura device can't be found.
	 */
	public MiuraCardReader(final String deviceAddress, final int devicePort, boolean keepAlive) throws DeviceNotFound {
		super(DeviceType.MPI);
		Logger.clearTerminalLog();

		cardReaderClient = ClientFactory.getClient(deviceAddress, devicePort, deviceType, true);
		this.keepAlive = keepAlive;
		if (cardReaderClient == null) {
			throw new DeviceNotFound("Invalid device name: " + deviceAddress + ":" + devicePort);
		}
	}

	/**
	 * Constructor
	 *
	 * @param deviceAddress The address of the Miura Machine to connect to.
	 * @param keepAlive     Whether or not to reconnect to the Miura Device automatically.
	 * @throws DeviceNotFound if the Miura device can't be found.
	 */
	public MiuraCardReader(final String deviceAddress, boolean keepAlive) throws DeviceNotFound {
		super(DeviceType.MPI);
		Logger.clearTerminalLog();
		if (TextUtils.isEmpty(deviceAddress)) {
			throw new IllegalArgumentException("Device address cannot be blank.");
		}
		cardReaderClient = ClientFactory.getClient(deviceAddress, deviceType);
		this.keepAlive = keepAlive;
		if (cardReaderClient == null) {
			throw new DeviceNotFound("Invalid device address: " + deviceAddress);
		}
	}

	/**
	 * Sets up the connection to the payment gateway which MiuraCardReader bridges with the
	 * Miura Device.
	 *
	 * @param destination string representation of the target to contact
	 * @param portNumber  integer representation of the target port to contact
	 * @param keyStore    the keystore used for the payment gateway connection
	 * @param locale      the locale sent with the transaction data
	 * @param username    the username sent with the transaction data
	 * @param password    the password sent with the transaction data
	 */
	public void setPaymentGatewayConnection(String destination, int portNumber, KeyStore keyStore, String locale, String username, String password) {
		this.locale = locale;
		this.username = username;
		this.password = password;
		paymentGatewayClient = ClientFactory.getClient(destination, portNumber, deviceType, keyStore);
	}

	/**
	 * Connect MiuraCardReader to both MiuraDevice and the payment gateway client.
	 *
	 * This is done on a separate thread, the bridge is not set up until the connecting thread
	 * has finished.
	 *
	 * @see #setPaymentGatewayConnection(String, int, KeyStore, String, String, String)
	 */
	public void connect() {
		clientConnector = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(Thread.currentThread().getName() + "-" + "Connector");

				// Wait for clients to be disconnected before attempting reconnection.
				while (!paymentGatewayClient.isDisconnected() || !keepAlive && !cardReaderClient.isDisconnected() || keepAlive && !cardReaderClient.isRunning() && !cardReaderClient.isDisconnected()) {
					logE("Both clients are not disconnected. keepAlive = " + keepAlive);

					if (!paymentGatewayClient.isDisconnected()) {
						logE("Waiting for paymentGatewayClient to disconnect.");
						if (!paymentGatewayClient.isDisconnecting()) {
							logE("Something is really wrong, paymentGatewayClient isn't even disconnecting. Disconnecting now...");
							paymentGatewayClient.disconnect();
						}
					}
					if (!keepAlive && !cardReaderClient.isDisconnected() || keepAlive && !cardReaderClient.isRunning() && !cardReaderClient.isDisconnected()) {
						logE("Waiting for cardReaderClient to disconnect.");
						if (!cardReaderClient.isDisconnecting()) {
							logE("Something is really wrong, cardReaderClient isn't even disconnecting. Disconnecting now...");
							cardReaderClient.disconnect();
						}
					}

					logE("Thread.sleep.");
					try {
						Thread.sleep(DISCONNECT_SLEEP_TIME);
					} catch (InterruptedException e) {
						Logger.e(0, e.toString());
					}
				}

				// Clients are now clear start connect.
				logV("Both clients are ready to start connecting. keepAlive = " + keepAlive);

				// connect outbound payment gateway client
				logV("Connecting with paymentGatewayClient...");
				// With keepAlive the card reader is connected even when the gateway connection
				// failed or the payment was cancelled, so the device link stays up for the next
				// transaction.
				if (paymentGatewayClient.connect() && !isPaymentCancelled() || keepAlive) {

					// connect card reader client
					logV("Connecting with cardReaderClient...");
					cardReaderClient.connect();
				} else {
					logV("Skipping connecting with cardReaderClient...");
				}
				logV("Done connecting.");
			}
		});

		clientConnector.start();

		// The bridge thread joins clientConnector first, so the bridge only sees the final
		// connection state.
		establishBridge();
	}

	/**
	 * This method is called to initiate the transaction for the given amount.
	 *
	 * @param amount             The amount to charge, BCD packed into 6 bytes.
	 * @param currency           The currency code, BCD packed into 2 bytes.
	 * @param paymentId          The ID assigned to the transaction.
	 * @param originalPaymentId  Must be null for CHARGE and ACCOUNT_VERIFICATION, and set for
	 *                           CAPTURE and REFUND.
	 * @param installmentsCount  The total number of installments; only sent when greater than 1.
	 * @param transactionType    Determines the TransactionType to perform.
	 * @param cardEntryMode      mask for hardware reading capabilities control.
	 * @param gratuityMode       Determines the GratuityMode to use.
	 * @param cardReaderListener CardReaderListener in which callbacks are dispatched to.
	 */
	public void chargeAmount(long amount, long currency, String paymentId, String originalPaymentId, int installmentsCount, TransactionType transactionType, int cardEntryMode, GratuityMode gratuityMode, CardReaderListener cardReaderListener) {
		this.amount = amount;
		this.currency = currency;
		this.paymentId = paymentId;
		this.cardEntryMode = cardEntryMode;
		// CHARGE and ACCOUNT_VERIFICATION must have no original payment id, CAPTURE and REFUND
		// must have one; AUTHORIZE accepts either.
		if ((transactionType == TransactionType.CHARGE || transactionType == TransactionType.ACCOUNT_VERIFICATION) && (originalPaymentId != null)) {
			throw new IllegalArgumentException("Invalid original payment id.");
		} else if ((transactionType == TransactionType.CAPTURE || transactionType == TransactionType.REFUND) && originalPaymentId == null) {
			throw new IllegalArgumentException("Invalid original payment id.");
		}
		this.originalPaymentId = originalPaymentId;
		this.cardReaderListener = cardReaderListener;
		this.transactionType = transactionType;
		this.installmentsCount = installmentsCount;
		this.gratuityMode = gratuityMode;

		clientVersion = CLIENT_VERSION;

		ackSent = false;
		paymentState = PAYMENT_STATE_RUNNING;
		// Releases one permit per bridge thread; chargeAmount must be called for the bridge to
		// start passing packets.
		semaphore.release(BRIDGE_THREAD_PERMITS);
	}

	/**
	 * Manually cancel the payment data collection.
	 *
	 * This will disconnect both clients and reconnect the device client if keepAlive is true.
	 */
	public void cancelPayment() {
		Logger.d(0, "Canceling transaction.");

		// Set before the disconnect thread starts so the bridge threads, once unblocked, report
		// TRANSACTION_CANCELLED instead of a connection error.
		paymentState = PAYMENT_STATE_CANCELLED;

		new Thread(new Runnable() {
			@Override
			public void run() {
				logV("Running canceling payment on a new thread.");
				cardReaderClient.disconnect();
				paymentGatewayClient.disconnect();
				reconnectIfKeepAlive();
			}
		}).start();
	}

	private void reconnectIfKeepAlive() {
		if (keepAlive) {
			try {
				Thread.sleep(KEEP_ALIVE_WAIT_TIMEOUT);
				logV("Keep alive is set. Reconnecting...");
				cardReaderClient.connect();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * App should call this when the customer signature has been collected. This is only necessary
	 * if there was an onSignatureRequired callback from the CardReaderListener defined in
	 * chargeAmount.
	 *
	 * @param result status defining whether or not the signature was successfully collected.
	 * @see SignatureCollectionResult
	 */
	public void onCustomerSignatureCollected(final SignatureCollectionResult result) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				dispatchSignatureCollectedResult(paymentGatewayClient, result);
			}
		}).start();
	}

	/**
	 * @return string representation of the terminal's application log since the last reset.
	 */
	public String getTerminalLog() {
		return Logger.getTerminalLog();
	}

	private void establishBridge() {
		Logger.d(0, "Bridging MiuraDevice and the destination...");

		new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(Thread.currentThread().getName() + "-" + "Bridge-Init");
				try {
					clientConnector.join();
				} catch (InterruptedException e) {
					logE("Interrupted exception joining client connector threads." + e.getMessage());
				}

				logV("Client connectors joined...");

				transactionFinished = false;
				cardReaderIsRestarting = false;

				if (!paymentGatewayClient.isConnected()) {
					logV("paymentGatewayClient is not connected.");
					notifyError(!isPaymentCancelled() ? "ERROR_PAYMENT_GATEWAY_ERROR" : "TRANSACTION_CANCELLED");
					return;
				} else if (!cardReaderClient.isConnected()) {
					logV("cardReaderClient is not connected.");

					notifyError(!isPaymentCancelled() ? "ERROR_CARD_READER_FAILED_TO_CONNECT" : "TRANSACTION_CANCELLED");
					return;
				} else if (isPaymentCancelled()) {
					notifyError("TRANSACTION_CANCELLED");
					return;
				}

				logV("Creating bridge threads.");

				bridgeThreadWhichBrokeFirst = null;

				final Thread gatewayToCardReader = startBridgeThread(paymentGatewayClient, cardReaderClient, BridgeThreadType.APP_TO_PAYMENT_GATEWAY);
				final Thread cardReaderToGateway = startBridgeThread(cardReaderClient, paymentGatewayClient, BridgeThreadType.APP_TO_CARD_READER);

				logV("Joining bridge threads.");

				try {
					gatewayToCardReader.join();
					cardReaderToGateway.join();
				} catch (InterruptedException e) {
					Logger.e(0, "Bridge thread join interrupted...");
				} catch (Exception e) {
					Logger.e(0, "Bridge thread join other exception" + e.getMessage());
				}

				Logger.d(0, "Bridge threads joined.");

				if (isPaymentCancelled()) {
					notifyError("TRANSACTION_CANCELLED");
					return;
				}
				// A CARD_READER_RESTARTING progress message ends both bridge threads; the clients
				// are reconnected and a new bridge is built instead of reporting an error.
				if (cardReaderIsRestarting) {
					//Card reader is restarting. Reconnect the clients.
					connect();
					return;
				}

				// notifyError and notifyComplete set transactionFinished, so a disconnect after an
				// outcome was already reported produces no second callback.
				if (!transactionFinished) {
					transactionFinished = true;

					if (bridgeThreadWhichBrokeFirst == BridgeThreadType.APP_TO_CARD_READER) {
						Logger.e(0, "Loss of connectivity with the card reader.");
						// Once the status ack was sent the gateway may have completed the payment,
						// so the outcome is reported as UNKNOWN rather than as an error.
						if (ackSent) {
							notifyComplete("UNKNOWN");
						} else {
							notifyError("ERROR_CARD_READER_DISCONNECTED");
						}
					} else {
						Logger.e(0, "Loss of connectivity with the payment gateway.");
						if (ackSent) {
							notifyComplete("UNKNOWN");
						} else {
							notifyError("NETWORK_ERROR");
						}
					}
				}

				reconnectIfKeepAlive();
			}
		}).start();
	}

	private boolean isPaymentCancelled() {
		// paymentState is a bit flag, so the cancelled bit is tested on its own.
		return (paymentState & PAYMENT_STATE_CANCELLED) != 0;
	}

	private Thread startBridgeThread(final Client source, final Client destination, final BridgeThreadType threadType) {

		Logger.d(0, "Starting bridge thread: " + threadType);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				switch (threadType) {
					case APP_TO_CARD_READER:
						//Set thread name so we can keep track of the print statements.
						Thread.currentThread().setName(Thread.currentThread().getName() + "-" + "APP_TO_READER");
						break;
					case APP_TO_PAYMENT_GATEWAY:
						//Set thread name so we can keep track of the print statements.
						Thread.currentThread().setName(Thread.currentThread().getName() + "-" + "APP_TO_GATEWAY");
						break;
					default:
						//Set thread name so we can keep track of the print statements.
						Thread.currentThread().setName(Thread.currentThread().getName() + "-" + threadType.toString());
						break;
				}

				//Wait until chargeAmount releases the permits.
				try {
					// Each bridge thread blocks here until chargeAmount releases
					// BRIDGE_THREAD_PERMITS, so no packet is read before the transaction data is
					// set.
					semaphore.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				while (true) {
					final byte[] packetBytes = source.receivePacketBytes();

					//
					// If packetBytes is null, the client has disconnected. Break.
					//
					if (packetBytes == null) {
						logV("Client returned null, breaking the loop.");
						break;
					}

					// STREAM_BINARY is checked before beeps and custom packets so the raw stream
					// that follows its command is forwarded verbatim and never parsed as packets.
					final int streamBinarySize = testForStreamBinary(packetBytes);

					if (streamBinarySize > 0) {
						//1. pass stream binary command to destination.
						Logger.i(0, "Passing STREAM_BINARY command to destination.");
						destination.sendBytes(packetBytes);

						//2. stream it
						Logger.i(0, "Passing stream (" + streamBinarySize + ") to destination.");

						int amountLeftToStream = streamBinarySize;
						int amountToStream;

						while (amountLeftToStream > 0) {
							// A chunk is at most STREAM_CHUNK_SIZE (0x2000 = 8192) bytes; the
							// final chunk takes the remainder, e.g. a stream of 20000 bytes is
							// read as 8192, 8192 and 3616.
							amountToStream = amountLeftToStream - STREAM_CHUNK_SIZE >= 0 ? STREAM_CHUNK_SIZE : amountLeftToStream;
							Logger.d(0, "Getting  " + amountToStream + " out of " + amountLeftToStream + " left.");
							final byte[] chunk = source.receiveChunk(amountToStream);

							if (chunk == null) {
								Logger.e(0, "Failed to get chunk, breaking the inner loop.");
								break;
							}
							destination.sendBytes(chunk);
							amountLeftToStream -= amountToStream;
						}

						// Leftover bytes mean the source stopped mid-stream; the bridge is torn
						// down rather than resynchronised, since the next bytes on the wire would
						// not start a packet.
						if (amountLeftToStream > 0) {
							Logger.e(0, "Failed to read whole STREAM_BINARY stream, breaking the loop.");
							break;
						}
						Logger.i(0, "Stream passed to destination.");
						continue;
					}

					//check for beep (E6)
					if (handleBeeps(packetBytes)) {
						Logger.v(0, "Beep handled.");
						continue;
					}

					//check for custom packet
					if (handleCustomPacket(packetBytes, source)) {
						Logger.v(0, "Custom packet handled.");
						continue;
					}

					//Just a normal packet, pass it to destination.
					destination.sendBytes(packetBytes);
				}

				//Capture which bridge thread broke first.
				if (bridgeThreadWhichBrokeFirst == null) {
					bridgeThreadWhichBrokeFirst = threadType;
				}

				// Disconnect clients
				logV("Disconnecting clients...");

				// Disconnecting both clients makes the other bridge thread's receive return null,
				// so the two threads always end together.
				source.disconnect();
				destination.disconnect();
				// Returns the permit only when the card reader is restarting, so the rebuilt
				// bridge continues the same transaction without a new chargeAmount.
				if (cardReaderIsRestarting) {
					semaphore.release();
				}

				logV("Clients disconnected.");
			}
		});

		thread.start();

		return thread;
	}

	/**
	 * Returns the number of raw bytes that follow a STREAM_BINARY command (command 0x00,
	 * sub-command 0xD7), or 0 when the packet is not one or is malformed.
	 */
	private int testForStreamBinary(byte[] packetBytes) {

		//At the minimum, packet needs to contain 8 bytes.

		if (packetBytes.length < COMMAND_PACKET_MINIMUM_BYTE_COUNT) {
			return 0;
		}

		final int command = packetBytes[3] & 0xff;
		final int subCommand = packetBytes[4] & 0xff;

		//STREAM_BINARY
		if (command == 0x00 && subCommand == 0xD7) {

			Logger.i(0, "Found STREAM_BINARY command, parsing it get number of bytes to stream.");

			if (packetBytes.length < COMMAND_PACKET_EXTRA_BYTE_COUNT) {
				return 0;
			}

			// Byte 7 is the data length; the packet must be exactly that many bytes plus 9, e.g.
			// 12 data bytes give a 21-byte packet, else it is not treated as a stream.
			final int dataLength = packetBytes[7] & 0xff;
			if (packetBytes.length != dataLength + COMMAND_PACKET_EXTRA_BYTE_COUNT) {
				return 0;
			}

			if (dataLength > 0) {
				final byte[] commandData = new byte[dataLength];
				System.arraycopy(packetBytes, 8, commandData, 0, dataLength);

				final TLV root = TLVFactory.parse(commandData);
				if (root != null) {
					// total size of the stream
					final TLV lengthTlv = root.getChildByTag(0xDFA302);

					if (lengthTlv != null) {
						final int streamBinarySize = lengthTlv.getValueAsInt();
						Logger.i(0, "Found STREAM_BINARY command, will stream " + streamBinarySize + " bytes.");
						return streamBinarySize;
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Consumes an E6 packet carrying tag C3 of length 1 with status CB (Ok) or CE (Error); other
	 * E6 packets pass through to the destination.
	 */
	private boolean handleBeeps(byte[] packetBytes) {
		if (packetBytes.length < COMMAND_PACKET_MINIMUM_BYTE_COUNT) {
			return false;
		}
		int command = packetBytes[3] & 0xff;
		if (command == 0xE6) {
			Logger.v(0, Logger.getBytesString(this.getClass().getSimpleName(), "Handling E6 template:", packetBytes));
			// At least 10 bytes are needed so index 7 and the following byte exist.
			if (packetBytes.length < COMMAND_PACKET_EXTRA_BYTE_COUNT + 1) {
				return false;
			}
			int CHECK_TAG = packetBytes[5] & 0xff;
			int CHECK_LENGTH = packetBytes[6] & 0xff;
			int CHECK_STATUS = packetBytes[7] & 0xff;
			if (CHECK_TAG == 0xC3 && CHECK_LENGTH == 0x01) {
				// well formed get user information response
				if (CHECK_STATUS == 0xCB) {
					Logger.d(0, "Beep: Ok");
					notifyBeep(true);
					return true;
				} else if (CHECK_STATUS == 0xCE) {
					Logger.d(0, "Beep: Error");
					notifyBeep(false);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Custom packets use command 0xAC, sub-command 0xAC; bytes 5 and 6 pick the action. Handled
	 * packets are answered locally and never forwarded.
	 */
	private boolean handleCustomPacket(byte[] packetBytes, Client client) {

		if (packetBytes.length < COMMAND_PACKET_MINIMUM_BYTE_COUNT) {
			return false;
		}

		final int command = packetBytes[3] & 0xff;
		final int subCommand = packetBytes[4] & 0xff;

		if (command == 0xAC && subCommand == 0xAC) {

			final int action = packetBytes[5] & 0xff;
			final int subAction = packetBytes[6] & 0xff;

			TLV commandTLV = null;

			// A packet shorter than 9 bytes carries no data, so the handler gets a null TLV.
			if (packetBytes.length >= COMMAND_PACKET_EXTRA_BYTE_COUNT) {

				final int dataLength = packetBytes[7] & 0xff;

				// A length mismatch leaves the packet unhandled, so it is forwarded to the
				// destination as a normal packet.
				if (packetBytes.length != dataLength + COMMAND_PACKET_EXTRA_BYTE_COUNT) {
					return false;
				}

				if (dataLength > 0) {
					final byte[] commandData = new byte[dataLength];
					System.arraycopy(packetBytes, 8, commandData, 0, dataLength);
					commandTLV = TLVFactory.parse(commandData);
				}
			}
			//
			// UpdateProgress
			//
			if (action == 0x00 && subAction == 0x00) {
				Logger.i(0, "Custom packet detected: UpdateProgress");
				return handleUpdateProgressCommand(commandTLV, client);
			}
			//
			// ProvideTransactionData
			//
			else if (action == 0x01 && subAction == 0x00) {
				Logger.i(0, "Custom packet detected: ProvideTransactionData");
				return handleProvideTransactionData(client);
			}
			//
			// CollectSignatureRequired
			//
			else if (action == 0x02 && subAction == 0x00) {
				Logger.i(0, "Custom packet detected: CollectSignatureRequired");
				notifyCollectSignature();
				return true;
			}
		}

		return false;
	}

	//Returns true if the command data contains a custom tag.
	private boolean handleUpdateProgressCommand(TLV commandTlv, Client client) {

		if (commandTlv != null) {
			// command data template
			if (commandTlv.getTag() == 0xE0) {
				final Iterable<? extends TLV> children = commandTlv.getChildren();
				for (final TLV child : children) {
					if (isCustomTag(child)) {
						dispatchCustomEvent(child, client);
						return true;
					}

					final Iterable<? extends TLV> grandChildren = child.getChildren();
					for (final TLV grandChild : grandChildren) {
						if (isCustomTag(grandChild)) {
							dispatchCustomEvent(grandChild, client);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Replies with the transaction data from chargeAmount; installment count is only sent when
	 * above 1, and the original payment id only when set.
	 */
	private boolean handleProvideTransactionData(Client client) {

		final TLV commandTlv = new TLV(0xE1);

		// amount
		commandTlv.addChild(new TLV(0x9F02, BCD.pack(amount, new byte[6])));
		// currency code
		commandTlv.addChild(new TLV(0x5F2A, BCD.pack(currency, new byte[2])));
		commandTlv.addChild(new PaymentId(paymentId));
		commandTlv.addChild(new TransactionTypeTlv(transactionType));
		if (installmentsCount > 1) {
			commandTlv.addChild(new InstallmentCount(installmentsCount));
		}
		if (originalPaymentId != null) {
			commandTlv.addChild(new OriginalPaymentId(originalPaymentId));
		}
		commandTlv.addChild(new Locale(locale));
		commandTlv.addChild(new Username(username));
		commandTlv.addChild(new Password(password));
		commandTlv.addChild(new CardEntryMode(cardEntryMode));
		commandTlv.addChild(new TipMode(gratuityMode.getValue()));

		commandTlv.addChild(new ClientVersion(clientVersion));

		dispatchResponse(client, commandTlv);
		return true;
	}

	private void dispatchSignatureCollectedResult(Client client, final SignatureCollectionResult result) {
		if (client != null && client.isRunning()) {

			final TLV commandTlv = new TLV(0xE1);

			final SignatureCollectionOutcome outcomeTLV = new SignatureCollectionOutcome(result);

			commandTlv.addChild(outcomeTLV);

			dispatchResponse(client, commandTlv);
		} else {
			Logger.e(0, "Client is disconnected.");
		}
	}

	private boolean dispatchStatusAck(Client client) {
		if (client != null && client.isRunning()) {

			final TLV commandTlv = new TLV(0xE1);
			final Status statusTlv = new Status();
			commandTlv.addChild(statusTlv);

			// Set before sending, so a failed send still counts as acknowledged when a later
			// disconnect is reported.
			ackSent = true;

			return dispatchResponse(client, commandTlv);
		} else {
			Logger.e(0, "Client is disconnected.");
		}
		return false;
	}

	/**
	 * The TLV is followed by status bytes 90 00 before being wrapped in a request packet.
	 */
	private boolean dispatchResponse(Client client, TLV commandTlv) {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		try {
			buffer.write(commandTlv.toByteArray());
			buffer.write(0x90);
			buffer.write(0x00);
		} catch (IOException e) {
			Logger.e(0, e.getMessage());
		}

		final RequestPacket requestPacket = new RequestPacket(deviceType, buffer.toByteArray());
		return client.sendBytes(requestPacket.toByteArray());
	}

	private boolean isCustomTag(final TLV tlv) {
		// A tag is custom when all bits of either mask are set, e.g. 0xFFACAC01 matches the
		// constructed mask and 0xDFACAC09 the primitive one.
		return (tlv.getTag() & CUSTOM_CONSTRUCTED_TAG_MASK) == CUSTOM_CONSTRUCTED_TAG_MASK || (tlv.getTag() & CUSTOM_PRIMITIVE_TAG_MASK) == CUSTOM_PRIMITIVE_TAG_MASK;
	}

	private void dispatchCustomEvent(TLV child, Client client) {

		if ((child.getTag() & CUSTOM_CONSTRUCTED_TAG_MASK) == CUSTOM_CONSTRUCTED_TAG_MASK) {
			// message
			final TLV messageTLV = child.getChildByTag(0xDFACAC09);
			String message = "";
			if (messageTLV != null) {
				message = messageTLV.getValueAsString();
			}

			Logger.d(0, "Custom progress message: " + message);
			switch (child.getTag()) {
				// A failed ack reports a gateway error instead of success.
				case 0xFFACAC01: // transaction complete
					if (dispatchStatusAck(client)) {
						Logger.d(0, "success: " + message);
					} else {
						notifyError("ERROR_PAYMENT_GATEWAY_ERROR");
					}
					break;
				case 0xFFACAC02: // transaction error
					// The error is reported even when the ack cannot be sent.
					dispatchStatusAck(client);
					notifyError(message);
					break;
				case 0xFFACAC03: // progress message
					notifyProgress(message);
					break;
				case 0xFFACAC04: // customer complete
					notifyComplete(message);
					break;
				default:
					Logger.w(0, "Unsupported constructed TLV tag.");
			}

		} else // assume primitive
		{
			Logger.e(0, "Not sure what to do with a sole primitive value...");
		}
	}

	private void notifyError(final String message) {
		transactionFinished = true;
		cardReaderIsRestarting = false;
		if (cardReaderListener != null) {
			cardReaderListener.onError(message);
		}
	}

	private void notifyComplete(final String message) {
		Logger.d(0, "complete: " + message);

		transactionFinished = true;
		cardReaderIsRestarting = false;
		if (cardReaderListener != null) {
			cardReaderListener.onComplete(message);
		}
	}

	private void notifyProgress(final String message) {
		// Any progress message other than CARD_READER_RESTARTING clears the restart flag, so only
		// the latest message decides whether the bridge reconnects.
		if (message.equals("CARD_READER_RESTARTING")) {
			cardReaderIsRestarting = true;
		} else {
			cardReaderIsRestarting = false;
		}
		if (cardReaderListener != null) {
			cardReaderListener.onProgress(message);
		}
	}

	private void notifyCollectSignature() {
		cardReaderIsRestarting = false;
		if (cardReaderListener != null) {
			cardReaderListener.onSignatureRequired();
		}
	}

	private void notifyBeep(final boolean isSuccessful) {
		if (cardReaderListener != null) {
			cardReaderListener.onBeep(isSuccessful);
		}
	}

	/**
	 * Verbose messages are logged at error level like logE, so they appear wherever errors do.
	 */
	private void logV(final String message) {
		Logger.e(0, Thread.currentThread().getName() + ": " + message);
	}

	private void logE(final String message) {
		Logger.e(0, Thread.currentThread().getName() + ": " + message);
	}
}
