/*
 * Runs named scripts on card readers through a terminal manager picked for each reader: generic
 * scripts, terminal updates and update checks. It relays each manager callback to the matching app
 * listener on the thread that built this object. Managers are cached in a list, at most one of
 * each kind, and the list is emptied when initialize gets a merchant with a different id.
 * initialize must run before any start, stop or log call, because manager selection and the script
 * language both read the merchant. Every start and stop call first sets this object as the
 * manager's delegate, so that manager's callbacks come back through notifyListener.
 */
package com.torbero.sdk.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.TerminalUpdateCheckListener;
import com.torbero.sdk.TerminalUpdateCheckResult;
import com.torbero.sdk.TerminalUpdateListener;
import com.torbero.sdk.TerminalUpdateProgressStep;
import com.torbero.sdk.TerminalUpdateResult;
import com.torbero.sdk.internal.model.Acquirer;
import com.torbero.sdk.internal.model.Merchant;
import com.torbero.sdk.internal.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class TerminalApiEx implements TerminalManagerDelegate {

    /**
     * Receives the generic script callbacks, onTerminalScriptProgress and
     * onTerminalScriptFinished, after notifyListener has moved them to the owning thread.
     */
    public interface TerminalScriptListener {
        void onScriptFinished(long status, String result);
        void onScriptProgress(long progressCode);
    }

    private final Context context;
    private final Handler currentThreadHandler;
    /**
     * Holds at most one FloeTerminalManager, one CoreTerminalManager and one
     * TorbeRoTerminalManager, because each getter returns an existing instance of its class before
     * it builds a new one.
     */
    private final List<TerminalManager> terminalManagers = new ArrayList<>();
    /**
     * Stays null until initialize runs; the start methods and getTerminalManager dereference it.
     */
    private Merchant merchant;
    private TerminalUpdateListener updateListener;
    private TerminalUpdateCheckListener updateCheckListener;
    private TerminalScriptListener scriptListener;


    public TerminalApiEx(Context context) {
        this.context = context;
        // The no-argument Handler binds to the Looper of the constructing thread, so the
        // constructor must run on a thread that has one, such as the main thread.
        this.currentThreadHandler = new Handler();
    }

    /**
     * A first call only stores the merchant. A later call with the same id swaps the merchant
     * object but keeps the cached managers, so they go on using the acquirer they were built with.
     */
    public void initialize(final Merchant merchant) {
        // A merchant with a different id drops the cached managers, so they are rebuilt with its
        // acquirer.
        if (this.merchant != null) {
            if (!this.merchant.getId().equals(merchant.getId())) {
                terminalManagers.clear();
            }
        }
        this.merchant = merchant;
    }

    public void setTerminalUpdateListener(final TerminalUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public void setTerminalUpdateCheckListener(TerminalUpdateCheckListener listener) {
        this.updateCheckListener = listener;
    }
    public void setTerminalScriptListener(TerminalScriptListener listener) { this.scriptListener = listener; }

    @Override
    public void onTerminalUpdateScriptFinished(final TerminalUpdateResult terminalUpdateResult, String logs) {
        notifyListener(new Runnable() {
            @Override
            public void run() {
                // The listener field is read when the runnable runs, not when the callback
                // arrives, so a listener set in between still gets the event, and one cleared in
                // between drops it.
                if (updateListener != null)
                    updateListener.onUpdateFinished(terminalUpdateResult, logs);
            }
        });
    }

    @Override
    public void onTerminalUpdateScriptProgress(final TerminalUpdateProgressStep progressStep, final long progress, final long total) {
        notifyListener(new Runnable() {
            @Override
            public void run() {
                if (updateListener != null)
                    updateListener.onUpdateProgress(progressStep, progress, total);
            }
        });
    }

    @Override
    public void onUpdateCheckScriptFinished(final TerminalUpdateCheckResult result, String tlog) {
        notifyListener(new Runnable() {
            @Override
            public void run() {
                if (updateCheckListener != null)
                    updateCheckListener.onCheckFinished(result, tlog);
            }
        });
    }

    @Override
    public void onTerminalScriptProgress(final long progressCode) {
        notifyListener(new Runnable() {
            @Override
            public void run() {
                if (scriptListener != null)
                    scriptListener.onScriptProgress(progressCode);
            }
        });
    }

    @Override
    public void onTerminalScriptFinished(final long result, final String data) {
        notifyListener(new Runnable() {
            @Override
            public void run() {
                if (scriptListener != null)
                    scriptListener.onScriptFinished(result, data);
            }
        });
    }

    /**
     * Runs the callback inline when the current thread's Looper is the handler's Looper. Otherwise
     * it posts the callback to that Looper. Looper.myLooper is null on threads without a Looper,
     * so calls from such threads are posted as well.
     */
    private void notifyListener(Runnable runnable) {
        if (currentThreadHandler.getLooper() != Looper.myLooper()) {
            Logger.e(4,"Notifying listener called on different thread.");
            currentThreadHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public void startScript(CardReaderParameters reader, String scriptName, String params, long timeout) {
        TerminalManager manager = getTerminalManager(reader);
        manager.setDelegate(this);
        // The preferred language is the language code of the merchant's current locale, read each
        // time a script starts.
        manager.startScript(reader, scriptName, params, timeout, merchant.getCurrentLocale().getLanguage());
    }

    public void stopScript(CardReaderParameters reader) {
        TerminalManager manager = getTerminalManager(reader);
        manager.setDelegate(this);
        manager.stopScript();
    }

    public void startTerminalUpdate(CardReaderParameters reader, String params, long timeout) {
        TerminalManager manager = getTerminalManager(reader);
        manager.setDelegate(this);
        // The same path as startScript, with the fixed script name "terminal_update".
        manager.startScript(reader, "terminal_update", params, timeout, merchant.getCurrentLocale().getLanguage());
    }

    public void cancelScriptTerminalUpdate(CardReaderParameters reader) {
        // Stops whatever script is running on the manager for this reader, since stopScript does
        // not take a script name.
        stopScript(reader);
    }


    public void startTerminalUpdateCheck(CardReaderParameters reader, String params, long timeout) {
        TerminalManager manager = getTerminalManager(reader);
        manager.setDelegate(this);
        // The same path as startScript, with the fixed script name "update_check".
        manager.startScript(reader, "update_check", params, timeout, merchant.getCurrentLocale().getLanguage());
    }

    public void cancelScriptUpdateCheck(CardReaderParameters reader) {
        stopScript(reader);
    }


    public String getTerminalLog(CardReaderParameters cardReaderParameters) {
        // Unlike the start and stop calls, this does not set the delegate, though it may still
        // create and cache a manager.
        TerminalManager manager = getTerminalManager(cardReaderParameters);
        return manager.getTerminalLog();
    }

    /**
     * A FLOE_TERMINAL model takes priority over the merchant's core SDK flag; otherwise the flag
     * picks core or the TorbeRo manager.
     */
    private TerminalManager getTerminalManager(CardReaderParameters cardReaderParameters) {
        // The acquirer is looked up on every call but is used only when a new manager is built, so
        // a cached manager keeps the acquirer it was given first.
        Acquirer acquirer = merchant.acquirerForType(Acquirer.Type.TORBERO);
        if (cardReaderParameters.getModel() == CardReaderParameters.Model.FLOE_TERMINAL) {
            return getFloeTerminalManager(acquirer);
        }
        if (merchant.isCoreSdkEnabled()) {
            return getCoreTerminalManager(acquirer);
        }
        return getTorbeRoTerminalManager(acquirer);
    }

    /**
     * The first FLOE_TERMINAL request builds a FloeTerminalManager and adds it to the list, and
     * later requests return that same instance until initialize clears the list. The core and
     * TorbeRo getters below follow the same pattern.
     */
    private TerminalManager getFloeTerminalManager(Acquirer acquirer) {
        if (terminalManagers.size() > 0) {
            for (TerminalManager terminalManager: terminalManagers) {
                if (terminalManager instanceof FloeTerminalManager) {
                    return terminalManager;
                }
            }
        }
        FloeTerminalManager floeTerminalManager = new FloeTerminalManager(context, acquirer);
        terminalManagers.add(floeTerminalManager);
        return floeTerminalManager;
    }

    private TerminalManager getCoreTerminalManager(Acquirer acquirer) {
        if (terminalManagers.size() > 0) {
            for (TerminalManager terminalManager: terminalManagers) {
                if (terminalManager instanceof CoreTerminalManager) {
                    return terminalManager;
                }
            }
        }
        CoreTerminalManager coreTerminalManager = new CoreTerminalManager(context, acquirer);
        terminalManagers.add(coreTerminalManager);
        return coreTerminalManager;
    }

    private TerminalManager getTorbeRoTerminalManager(Acquirer acquirer) {
        if (terminalManagers.size() > 0) {
            for (TerminalManager terminalManager: terminalManagers) {
                if (terminalManager instanceof TorbeRoTerminalManager) {
                    return terminalManager;
                }
            }
        }
        TorbeRoTerminalManager torbeRoTerminalManager = new TorbeRoTerminalManager(context, acquirer);
        terminalManagers.add(torbeRoTerminalManager);
        return torbeRoTerminalManager;
    }
}
