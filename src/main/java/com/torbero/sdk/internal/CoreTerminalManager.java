/*
 * Runs named scripts such as terminal_update and update_check on a card reader through the core
 * library's Executor and relays their outcome to a TerminalManagerDelegate. startScript resets the
 * terminal log, builds an executor for the reader and starts the script on a new thread; the
 * library then calls back through the SdkEventCb methods, whose notification ids and finish codes
 * are translated here into update progress steps and results. setDelegate must be called before
 * any script runs, because every report goes straight to the delegate without a null check.
 * Library log entries are collected per run and read back through getTerminalLog.
 */
package com.torbero.sdk.internal;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import garsatia.ExecutionResult;
import garsatia.Executor;
import garsatia.SdkEventCb;

import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.TerminalUpdateCheckResult;
import com.torbero.sdk.TerminalUpdateProgressStep;
import com.torbero.sdk.TerminalUpdateResult;
import com.torbero.sdk.internal.model.Acquirer;
import com.torbero.sdk.internal.utils.CoreSdkUtils;
import com.torbero.sdk.internal.utils.LogCollector;
import com.torbero.sdk.internal.utils.Logger;
import com.torbero.sdk.internal.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.Map;

public class CoreTerminalManager implements TerminalManager, SdkEventCb {

    private Context context;
    private Gson gson;
    private Executor executor;
    private TerminalManagerDelegate delegate;
    private Handler mainHandler;
    /**
     * Replaced by a fresh buffer on every startScript, so getTerminalLog returns only the latest
     * run's entries.
     */
    private StringBuffer terminalLog;
    /**
     * Last step sent through reportTerminalUpdateScriptProgress; onTaskProgress attaches its
     * counts to this step. It starts at FILE_DOWNLOAD_STARTED and is not reset between runs.
     */
    private TerminalUpdateProgressStep currentProgressStep;
    private Acquirer acquirer;

    /**
     * Keeps the application context rather than the one passed in. new Handler() binds to the
     * constructing thread's Looper, so construction needs a thread that has one, and
     * onNotification later posts onto that thread.
     */
    public CoreTerminalManager(Context context, final Acquirer acquirer) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler();
        this.acquirer = acquirer;

        // These adapters shape how onScriptFinished parses the library's results JSON into a
        // string map.
        GsonBuilder gsonBuilder = new GsonBuilder();
        Utils.registerGsonDateTypeAdapters(gsonBuilder);
        Utils.registerGsonBigDecimalAsStringAdapters(gsonBuilder);
        Utils.registerGsonNullStringTypeAdapters(gsonBuilder);
        gson = gsonBuilder.create();

        terminalLog = new StringBuffer();
        currentProgressStep = TerminalUpdateProgressStep.FILE_DOWNLOAD_STARTED;
    }

    /**
     * For a reader that is not a MIURA_MPI, the executor is null and nothing runs, with no
     * delegate callback. Here only a non-zero code from Executor.startScript is turned into a
     * delegate report, chosen by script name.
     */
    @Override
    public void startScript(final CardReaderParameters readerParameters, final String scriptName,
                            final String scriptParameters, final long timeout, final String language) {
        Logger.i(4, "startScript");

        terminalLog = new StringBuffer();
        connectToReader(readerParameters, language);

        if (executor != null) {
            // The script starts on its own thread, so the failure reports below reach the delegate
            // from that background thread rather than through mainHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.i(4, "startScript executor run: " + scriptName);
                    ExecutionResult executionResult = executor.startScript(scriptName, scriptParameters, timeout);
                    final long errorCode = executionResult.getErrorCode();
                    if (errorCode != 0) {
                        String errorMessage = executionResult.getErrorInfo();
                        Logger.e(4,"Start script '" + scriptName + "' has failed: " + errorMessage);
                        // e.g. a failed "update_check" start gives UPDATE_CHECK_ERROR with the
                        // error info, while an unrecognised name forwards the raw error code and
                        // message.
                        switch (scriptName) {
                            case "terminal_update":
                                reportTerminalUpdateScriptFinished(TerminalUpdateResult.UPDATE_ERROR, errorMessage);
                                break;
                            case "update_check":
                                reportUpdateCheckScriptFinished(TerminalUpdateCheckResult.UPDATE_CHECK_ERROR, errorMessage);
                                break;
                            default:
                                reportTerminalScriptFinished(errorCode, errorMessage);
                                break;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Only a cancel result of 1 produces a CANCELLING progress step; any other result is dropped
     * without a report.
     */
    @Override
    public void stopScript() {
        if (executor != null) {
            final long cancelResult = executor.cancel();
            if (cancelResult == 1) {
                reportTerminalUpdateScriptProgress(TerminalUpdateProgressStep.CANCELLING);
            }
        }
    }

    /**
     * Finish codes map as follows: 0 to not needed or available, 1 to successful, -2 to cancelled,
     * and any other negative code to an error carrying the map's "error" entry. Positive codes
     * above 1 produce no report.
     */
    private void onTerminalUpdateScriptFinished(long errorCode, Map<String, String> map) {
        if (errorCode >= 0) {
            // 0: nothing to update, 1: update succeeded
            switch ((int) errorCode) {
                case 0:
                    reportTerminalUpdateScriptFinished(TerminalUpdateResult.UPDATE_NOT_NEEDED_OR_AVAILABLE, null);
                    break;
                case 1:
                    reportTerminalUpdateScriptFinished(TerminalUpdateResult.UPDATE_SUCCESSFUL, null);
                    break;
             }
        } else {
            // -2: script was cancelled
            switch ((int) errorCode) {
                case -2:
                    reportTerminalUpdateScriptFinished(TerminalUpdateResult.UPDATE_CANCELLED, null);
                    break;
                default:
                    String errMsg = map.get("error");
                    Logger.e(4, "Terminal update script has failed: " + errMsg);
                    reportTerminalUpdateScriptFinished(TerminalUpdateResult.UPDATE_ERROR, errMsg);
                    break;
            }
        }
    }

    /**
     * Finish codes map as follows: 0 to not needed, 1 to recommended, 2 to required, -2 to
     * cancelled, and any other negative code to an error carrying the map's "error" entry.
     * Positive codes above 2 produce no report.
     */
    private void onUpdateCheckScriptFinished(long errorCode, Map<String, String> map) {
        if (errorCode >= 0) {
            // 0: no updates, 1: update recommended, 2: update required
            switch ((int) errorCode) {
                case 0:
                    reportUpdateCheckScriptFinished(TerminalUpdateCheckResult.UPDATE_NOT_NEEDED, null);
                    break;
                case 1:
                    reportUpdateCheckScriptFinished(TerminalUpdateCheckResult.UPDATE_RECOMMENDED, null);
                    break;
                case 2:
                    reportUpdateCheckScriptFinished(TerminalUpdateCheckResult.UPDATE_REQUIRED, null);
                    break;
            }
        } else {
            // -2: script was cancelled
            switch ((int) errorCode) {
                case -2:
                    reportUpdateCheckScriptFinished(TerminalUpdateCheckResult.UPDATE_CHECK_CANCELLED, null);
                    break;
                default:
                    String errMsg = map.get("error");
                    Logger.e(4, "Update check script has failed: " + errMsg);
                    reportUpdateCheckScriptFinished(TerminalUpdateCheckResult.UPDATE_CHECK_ERROR, errMsg);
                    break;
            }
        }
    }

    /**
     * Only MIURA_MPI readers get an executor. The shared ScriptExecutorProvider is initialised
     * once, with its home directory in the app cache on API 23 and above and in external storage
     * below that, so a language passed on later calls is not handed to initialize.
     */
    private void connectToReader(final CardReaderParameters cardReaderDevice, String language) {
        if (cardReaderDevice.getModel() == CardReaderParameters.Model.MIURA_MPI) {
            if(!ScriptExecutorProvider.getInstance().isInitialized()) {
                       String homeDirPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                               ? context.getCacheDir().getAbsolutePath()
                               : Environment.getExternalStorageDirectory().getAbsolutePath();
                       ScriptExecutorProvider.getInstance().initialize(homeDirPath, acquirer, language);
            }
            // The connection gets no terminal log and no close listener, so a Bluetooth
            // connection's own messages go only to Logger and not into this manager's log.
            executor = ScriptExecutorProvider.getInstance().getExecutor(cardReaderDevice,
                    this, ConnectionProvider.getConnectionProvider(context, cardReaderDevice, null, null));
        } else {
            Logger.e(4, "CoreTerminalManager: could not find a " + cardReaderDevice.getModel() + " device " +
                    cardReaderDevice.getName() + " of connection type: " + cardReaderDevice.getConnectionType());
            executor = null;
        }
    }

    /**
     * Signature requests are always answered with 1 and verification requests with 0, while
     * transaction outcome and beep events are ignored.
     */
    @Override
    public long onSignatureRequested() {
        return 1;
    }

    @Override
    public void onTransactionOutcome(long success, String status) {}

    @Override
    public void onBeep(final long beepLength) {}

    @Override
    public void onNotification(final long notificationEventID) {
        // Posting to mainHandler delivers these progress reports on the constructing thread. Ids
        // with an update-step mapping become update progress, e.g. 29 becomes
        // FIRMWARE_UPDATE_STARTED; every other id is forwarded as raw script progress.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TerminalUpdateProgressStep progress = messageToCardReaderUpdateProgressStep((int) notificationEventID);
                if (progress != null) {
                    reportTerminalUpdateScriptProgress(progress);
                } else {
                    reportTerminalScriptProgress(notificationEventID);
                }
            }
        });
    }

    /**
     * Routes by the "script" entry of the parsed results; when that entry is missing or the name
     * is not one of the two update scripts, the raw code and JSON go to onTerminalScriptFinished.
     * This runs on the library's calling thread and is not posted to mainHandler.
     */
    @Override
    public void onScriptFinished(long errorCode, String resultsJson) {
        Map<String, String> map = CoreSdkUtils.parseJsonResults(gson, resultsJson);
        String scriptName = map.get("script");
        if (scriptName != null) {
            switch (scriptName) {
                case "terminal_update":
                    onTerminalUpdateScriptFinished(errorCode, map);
                    break;
                case "update_check":
                    onUpdateCheckScriptFinished(errorCode, map);
                    break;
                default:
                    reportTerminalScriptFinished(errorCode, resultsJson);
                    break;
            }
        } else {
            reportTerminalScriptFinished(errorCode, resultsJson);
        }
    }

    @Override
    public long onVerificationRequested(long cv2Status, long addressStatus, long zipcodeStatus) {
        return 0;
    }

    /**
     * Reuses the last reported step, so counts arriving before any notification are tagged
     * FILE_DOWNLOAD_STARTED. Like onScriptFinished, it calls the delegate directly instead of
     * going through mainHandler.
     */
    @Override
    public void onTaskProgress(long current, long total, long remainingTime) {
        Logger.d(5,
                "current: " + current + ", total: " + total + ", rt:" + remainingTime);
        delegate.onTerminalUpdateScriptProgress(currentProgressStep, current, total);
    }

    /**
     * Severity is not used; every entry is timestamped and appended to the current run's buffer.
     */
    @Override
    public void onWriteLogEntry(long severity, String message) {
        Logger.d(5, message);
        terminalLog.append(LogCollector.LOG_DATE_FORMAT.format(new Date()));
        terminalLog.append(": ");
        terminalLog.append(message);
        terminalLog.append("\n");
    }

    @Override
    public void setDelegate(TerminalManagerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getTerminalLog() {
        return terminalLog.toString();
    }

    private void reportUpdateCheckScriptFinished(TerminalUpdateCheckResult updateCheckResult, String errorMessage) {
        delegate.onUpdateCheckScriptFinished(updateCheckResult, errorMessage);
    }

    private void reportTerminalUpdateScriptFinished(TerminalUpdateResult updateResult, String errorMessage) {
        delegate.onTerminalUpdateScriptFinished(updateResult, errorMessage);
    }

    /**
     * Steps reported here carry 0/0 counts; only onTaskProgress supplies real counts.
     */
    private void reportTerminalUpdateScriptProgress(TerminalUpdateProgressStep progressStep) {
        currentProgressStep = progressStep;
        delegate.onTerminalUpdateScriptProgress(progressStep, 0, 0);
    }

    private void reportTerminalScriptFinished(long errorCode, String resultsJson) {
        delegate.onTerminalScriptFinished(errorCode, resultsJson);
    }

    private void reportTerminalScriptProgress(long notificationEventID) {
        delegate.onTerminalScriptProgress(notificationEventID);
    }

    // Maps core SDK notification event ids to terminal update progress steps
    private TerminalUpdateProgressStep messageToCardReaderUpdateProgressStep(final int eventId) {
        switch (eventId) {
            case 26:
                return TerminalUpdateProgressStep.FILE_DOWNLOAD_STARTED;
            case 24:
                return TerminalUpdateProgressStep.FILE_COPYING_STARTED;
            case 29:
                return TerminalUpdateProgressStep.FIRMWARE_UPDATE_STARTED;
            case 30:
                return TerminalUpdateProgressStep.FIRMWARE_UPDATE_FINISHED;
            case 33:
                return TerminalUpdateProgressStep.P2PE_UPDATE_STARTED;
            // A null result marks ids that are not update steps, and onNotification then reports
            // them as generic script progress.
            default:
                return null;
        }
    }

}
