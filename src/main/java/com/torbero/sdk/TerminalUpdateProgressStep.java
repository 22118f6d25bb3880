package com.torbero.sdk;

/**
 * These are milestones, not a strict sequence: one update may report only some of them.
 */
public enum TerminalUpdateProgressStep {
    /**
     * The firmware part of the update has started
     */
    FIRMWARE_UPDATE_STARTED,
    /**
     * The firmware part of the update has finished
     */
    FIRMWARE_UPDATE_FINISHED,
    /**
     * Copying of files needed for the update has started
     */
    FILE_COPYING_STARTED,
    /**
     * Download of files needed for the update has started
     */
    FILE_DOWNLOAD_STARTED,
    /**
     * The P2PE data update has started
     */
    P2PE_UPDATE_STARTED,
    /**
     * The doTerminalUpdate operation is being cancelled
     */
    CANCELLING
}
