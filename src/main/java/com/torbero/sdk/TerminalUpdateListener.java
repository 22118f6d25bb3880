package com.torbero.sdk;

/**
 * Progress values are per step: the total resets with each new step.
 */
public interface TerminalUpdateListener {
    /**
     * This method is called when terminal update has made significant progress.
     * @param step the step of the update procedure that was performed
     * @param currentStepCurrentProgress the current progress value of the step within its range
     * @param currentStepTotalProgress the total progress value of the step
     */
    void onUpdateProgress(TerminalUpdateProgressStep step, long currentStepCurrentProgress, long currentStepTotalProgress);

    /**
     * This method is called when terminal update has finished.
     * @param result result of the update operation
     * @param message may be null for success cases, may be a non null string for failure cases
     */
    void onUpdateFinished(TerminalUpdateResult result, String message);
}
