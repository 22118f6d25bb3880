/*
 * Entry point to the native Go package: its static block must finish before any native call, and
 * other classes call touch() to make sure it has. It declares the numeric and string codes shared
 * across the API, and static native factories that build an Executor from an SdkEventCb and a
 * ConnectionProvider or turn connections into providers. It also holds global setup calls and
 * private proxy classes. Each proxy stores only a refnum and implements one interface with native
 * methods, so calls on it run on the Go object behind that number.
 */
package garsatia;

import go.Seq;

public abstract class Garsatia {
   /**
    * APP_EVENT_* codes are listed by name, not by value; they run from 1 to 37 with no constant
    * for 28 or 32.
    */
   public static final long APP_EVENT_ACTIVATING_REMOTE_TERMINAL = 37L;
   public static final long APP_EVENT_APPLICATION_SELECTION = 1L;
   public static final long APP_EVENT_BATTERY_LOW = 31L;
   public static final long APP_EVENT_CARD_DATA_READ = 2L;
   public static final long APP_EVENT_CARD_READER_CONFIGURATION_CHECK = 3L;
   public static final long APP_EVENT_CARD_READER_CONFIGURATION_UPDATE_FINISHED = 5L;
   public static final long APP_EVENT_CARD_READER_CONFIGURATION_UPDATE_STARTED = 4L;
   public static final long APP_EVENT_CARD_READER_CONNECTING = 6L;
   public static final long APP_EVENT_CARD_READER_FIRMWARE_UPDATE_FINISHED = 30L;
   public static final long APP_EVENT_CARD_READER_FIRMWARE_UPDATE_STARTED = 29L;
   public static final long APP_EVENT_CARD_READER_RESTARTING = 7L;
   public static final long APP_EVENT_DCC_CHOICE_COMPLETED = 8L;
   public static final long APP_EVENT_ENTER_CARD_DATA = 20L;
   public static final long APP_EVENT_FILE_COPYING_FINISHED = 25L;
   public static final long APP_EVENT_FILE_COPYING_STARTED = 24L;
   public static final long APP_EVENT_FILE_DOWNLOAD_FINISHED = 27L;
   public static final long APP_EVENT_FILE_DOWNLOAD_STARTED = 26L;
   public static final long APP_EVENT_FINISHING_UP = 9L;
   public static final long APP_EVENT_INSERT_CARD = 17L;
   public static final long APP_EVENT_INSERT_OR_SWIPE_CARD = 10L;
   public static final long APP_EVENT_P2PE_UPDATE_FINISHED = 34L;
   public static final long APP_EVENT_P2PE_UPDATE_STARTED = 33L;
   public static final long APP_EVENT_PIN_ENTRY_COMPLETED = 11L;
   public static final long APP_EVENT_PIN_ENTRY_STARTED = 12L;
   public static final long APP_EVENT_PIN_LOCKED = 13L;
   public static final long APP_EVENT_PROMPT_AVS_INPUT = 36L;
   public static final long APP_EVENT_PROMPT_CVC_INPUT = 35L;
   public static final long APP_EVENT_PROMPT_DCC_CHOICE = 14L;
   public static final long APP_EVENT_PROMPT_REMOVE_CARD = 15L;
   public static final long APP_EVENT_SEE_CONSUMER_DEVICE = 16L;
   public static final long APP_EVENT_TAP_INSERT_OR_SWIPE_CARD = 18L;
   public static final long APP_EVENT_TIP_ENTRY_CANCELLED = 21L;
   public static final long APP_EVENT_TIP_ENTRY_COMPLETED = 22L;
   public static final long APP_EVENT_TIP_ENTRY_STARTED = 23L;
   public static final long APP_EVENT_UNSUPPORTED_CARD_READ = 19L;
   /**
    * Other groups reuse the same small numbers, so a value such as 1 means nothing until you know
    * which group it belongs to.
    */
   public static final long BEEP_FAILURE = 0L;
   public static final long BEEP_SUCCESS = 1L;
   /**
    * CANCELLATION_* codes start at 1, so a result of 0 matches none of them.
    */
   public static final long CANCELLATION_FORBIDDEN = 2L;
   public static final long CANCELLATION_NOT_APPLICABLE = 3L;
   public static final long CANCELLATION_OK = 1L;
   /**
    * CONNECTION_UNSPECIFIED is 0 and the specific kinds take 1 to 4.
    */
   public static final long CONNECTION_BLUETOOTH = 3L;
   public static final long CONNECTION_REMOTE = 4L;
   public static final long CONNECTION_SERIAL = 2L;
   public static final long CONNECTION_TCP = 1L;
   public static final long CONNECTION_UNSPECIFIED = 0L;
   /**
    * CONN_OK is 0 and every CONN_ERROR_* code is negative (-1, -4, -99), so a non-negative long
    * never matches an error code.
    */
   public static final long CONN_ERROR_EOF = -1L;
   public static final long CONN_ERROR_INVALID_ARGUMENTS = -4L;
   public static final long CONN_ERROR_UNSPECIFIED = -99L;
   public static final long CONN_OK = 0L;
   /**
    * Connection types named by strings rather than by the numeric CONNECTION_* codes; each one has
    * a base form and an _only form.
    */
   public static final String CONN_TYPE_CUSTOM_SERIAL_IDLE_SCREEN = "serial.idle_screen";
   public static final String CONN_TYPE_CUSTOM_SERIAL_IDLE_SCREEN_ONLY = "serial.idle_screen_only";
   public static final String CONN_TYPE_CUSTOM_SERIAL_USB_DISCONNECT = "serial.usb_disconnect";
   public static final String CONN_TYPE_CUSTOM_SERIAL_USB_DISCONNECT_ONLY = "serial.usb_disconnect_only";
   public static final long ENTRY_MODE_DEFAULT = 0L;
   public static final long ENTRY_MODE_MANUAL = 1L;
   public static final long ENTRY_MODE_MOTO = 2L;
   /**
    * ERROR_NONE is 0 and the failure codes run from 1 to 7, all positive, unlike the negative
    * CONN_ and FS_ error codes.
    */
   public static final long ERROR_CANT_CONNECT = 4L;
   public static final long ERROR_CONFIGURATION_FAILED = 5L;
   public static final long ERROR_INVALID_ARGUMENTS = 6L;
   public static final long ERROR_NONE = 0L;
   public static final long ERROR_SCRIPT_LOADING = 3L;
   public static final long ERROR_SCRIPT_RUNNING = 7L;
   public static final long ERROR_UNSPECIFIED = 1L;
   public static final long ERROR_UNSUPPORTED_DEVICE = 2L;
   /**
    * FS_ERROR_* codes share the CONN_ERROR_* layout, with -4 for invalid arguments and -99 for
    * unspecified, and add -1 to -3.
    */
   public static final long FS_ERROR_FILE_EXISTS = -3L;
   public static final long FS_ERROR_FILE_NOT_FOUND = -2L;
   public static final long FS_ERROR_FORBIDDEN = -1L;
   public static final long FS_ERROR_INVALID_ARGUMENTS = -4L;
   public static final long FS_ERROR_UNSPECIFIED = -99L;
   /**
    * Levels are ordered so that a higher number is more severe, from VERBOSE at 0 to FATAL at 5.
    */
   public static final long LOG_LEVEL_DEBUG = 1L;
   public static final long LOG_LEVEL_ERROR = 4L;
   public static final long LOG_LEVEL_FATAL = 5L;
   public static final long LOG_LEVEL_INFO = 2L;
   public static final long LOG_LEVEL_VERBOSE = 0L;
   public static final long LOG_LEVEL_WARN = 3L;
   /**
    * Script results treat 0 as success and use negative numbers for the other two outcomes.
    */
   public static final long SCRIPT_RESULT_CANCELLED = -2L;
   public static final long SCRIPT_RESULT_ERROR = -1L;
   public static final long SCRIPT_RESULT_OK = 0L;
   public static final long SIG_MERCHANT_DECLINED = 2L;
   public static final long SIG_NOT_COLLECTED = 1L;
   public static final long SIG_OK = 0L;
   /**
    * TIPPING_NONE is 0, and the six other modes take 1 to 6 in an order unrelated to their names.
    */
   public static final long TIPPING_AMOUNT = 2L;
   public static final long TIPPING_FULL_AMOUNT = 4L;
   public static final long TIPPING_MENU = 5L;
   public static final long TIPPING_MENU_OR_AMOUNT = 6L;
   public static final long TIPPING_MERCHANT_DEFAULT = 1L;
   public static final long TIPPING_NONE = 0L;
   public static final long TIPPING_PERCENTAGE = 3L;
   /**
    * TRANSACTION_UNKNOWN takes 2 after failure and success, so an outcome is not a plain true or
    * false.
    */
   public static final long TRANSACTION_FAILURE = 0L;
   public static final long TRANSACTION_SUCCESS = 1L;
   /**
    * Transaction types start at 1, so 0 matches none of them.
    */
   public static final long TRANSACTION_TYPE_ACCOUNT_VERIFICATION = 5L;
   public static final long TRANSACTION_TYPE_AUTHORIZATION = 1L;
   public static final long TRANSACTION_TYPE_CAPTURE = 2L;
   public static final long TRANSACTION_TYPE_PURCHASE = 3L;
   public static final long TRANSACTION_TYPE_REFUND = 4L;
   public static final long TRANSACTION_TYPE_VAULT = 6L;
   public static final long TRANSACTION_UNKNOWN = 2L;
   /**
    * APPROVE and MATCH share 1, and REJECT and MISMATCH share 0, so the number alone cannot tell
    * the two pairs apart.
    */
   public static final long VERIFICATION_APPROVE = 1L;
   public static final long VERIFICATION_DATA_NOT_PROVIDED = 3L;
   public static final long VERIFICATION_MATCH = 1L;
   public static final long VERIFICATION_MISMATCH = 0L;
   public static final long VERIFICATION_NOT_PERFORMED = 2L;
   public static final long VERIFICATION_REJECT = 0L;

   // Loads the Go runtime and initializes the native package.
   static {
      // Seq is touched first so the binding layer is ready before the native _init call.
      Seq.touch();
      _init();
   }

   /**
    * A private constructor on an abstract class with only static members means the class cannot be
    * instantiated from outside.
    */
   private Garsatia() {
   }

   private static native void _init();

   /**
    * Combines the callback that receives SDK events with a connection provider into one Executor.
    */
   public static native Executor createExecutor(SdkEventCb callback, ConnectionProvider provider);

   /**
    * Turns a Java-side Connection into a ConnectionProvider, the type createExecutor accepts.
    */
   public static native ConnectionProvider customConnectionProvider(Connection connection);

   /**
    * Builds a provider from a numeric file descriptor passed as a long.
    */
   public static native ConnectionProvider fdConnectionProviders(long fd);

   public static native VersionInfo getVersionInfo();

   public static native void initialize(SdkConfig config);

   public static native ConnectionProvider nativeConnectionProvider(long connectionType, String address);

   public static native void registerSubmerchant(SubmerchantInfo info);

   public static native void setLoggerLevel(long level);

   /**
    * The call itself is the effect: invoking a static method triggers class initialization, so
    * other classes' static blocks use it to ensure this class's static block has run.
    */
   public static void touch() {
   }

   /**
    * Blob whose four operations are all native calls on the Go object numbered by refnum.
    */
   private static final class proxyBlob implements Blob, Seq.Proxy {
      private final int refnum;

      proxyBlob(int refnum) {
         this.refnum = refnum;
         Seq.trackGoRef(refnum, this);
      }

      @Override
      public native long close();

      /**
       * Raises the Go-side reference count for refnum before the number is handed across, then
       * returns it; every proxy below repeats this pattern.
       */
      @Override
      public final int incRefnum() {
         Seq.incGoRef(this.refnum, this);
         return this.refnum;
      }

      @Override
      public native long length();

      @Override
      public native long read(BufferWriter writer, long size);

      @Override
      public native long write(byte[] data, long length);
   }

   /**
    * BufferWriter whose write runs natively on the Go object behind refnum.
    */
   private static final class proxyBufferWriter implements BufferWriter, Seq.Proxy {
      private final int refnum;

      proxyBufferWriter(int refnum) {
         this.refnum = refnum;
         Seq.trackGoRef(refnum, this);
      }

      @Override
      public final int incRefnum() {
         Seq.incGoRef(this.refnum, this);
         return this.refnum;
      }

      @Override
      public native void write(byte[] data, long length);
   }

   /**
    * Connection whose six operations are all native calls on the Go object behind refnum.
    */
   private static final class proxyConnection implements Connection, Seq.Proxy {
      private final int refnum;

      proxyConnection(int refnum) {
         this.refnum = refnum;
         Seq.trackGoRef(refnum, this);
      }

      @Override
      public native long close();

      @Override
      public final int incRefnum() {
         Seq.incGoRef(this.refnum, this);
         return this.refnum;
      }

      @Override
      public native String id();

      @Override
      public native long open();

      @Override
      public native long read(BufferWriter writer, long size);

      @Override
      public native String type();

      @Override
      public native long write(byte[] data, long length);
   }

   /**
    * ConnectionProvider whose builder string comes from the Go object behind refnum.
    */
   private static final class proxyConnectionProvider implements ConnectionProvider, Seq.Proxy {
      private final int refnum;

      proxyConnectionProvider(int refnum) {
         this.refnum = refnum;
         Seq.trackGoRef(refnum, this);
      }

      @Override
      public native String builder();

      @Override
      public final int incRefnum() {
         Seq.incGoRef(this.refnum, this);
         return this.refnum;
      }
   }

   /**
    * Executor proxy: cancel, script info and both start calls run natively on the Go object behind
    * refnum.
    */
   private static final class proxyExecutor implements Executor, Seq.Proxy {
      private final int refnum;

      proxyExecutor(int refnum) {
         this.refnum = refnum;
         Seq.trackGoRef(refnum, this);
      }

      @Override
      public native long cancel();

      @Override
      public native String getScriptInfo();

      @Override
      public final int incRefnum() {
         Seq.incGoRef(this.refnum, this);
         return this.refnum;
      }

      @Override
      public native ExecutionResult startPayment(PaymentData paymentData);

      @Override
      public native ExecutionResult startScript(String script, String params, long options);
   }

   /**
    * FileSystem proxy: open returns a Blob and delete returns a long, both through native calls.
    */
   private static final class proxyFileSystem implements FileSystem, Seq.Proxy {
      private final int refnum;

      proxyFileSystem(int refnum) {
         this.refnum = refnum;
         Seq.trackGoRef(refnum, this);
      }

      @Override
      public native long delete(String path);

      @Override
      public final int incRefnum() {
         Seq.incGoRef(this.refnum, this);
         return this.refnum;
      }

      @Override
      public native Blob open(String path, String mode);
   }

   /**
    * SdkEventCb proxy: each event method forwards natively, and the signature and verification
    * requests return a long answer.
    */
   private static final class proxySdkEventCb implements SdkEventCb, Seq.Proxy {
      private final int refnum;

      proxySdkEventCb(int refnum) {
         this.refnum = refnum;
         Seq.trackGoRef(refnum, this);
      }

      @Override
      public final int incRefnum() {
         Seq.incGoRef(this.refnum, this);
         return this.refnum;
      }

      @Override
      public native void onBeep(long beepType);

      @Override
      public native void onNotification(long event);

      @Override
      public native void onScriptFinished(long result, String info);

      @Override
      public native long onSignatureRequested();

      @Override
      public native void onTaskProgress(long task, long current, long total);

      @Override
      public native void onTransactionOutcome(long outcome, String details);

      @Override
      public native long onVerificationRequested(long kind, long first, long second);

      @Override
      public native void onWriteLogEntry(long level, String message);
   }
}
