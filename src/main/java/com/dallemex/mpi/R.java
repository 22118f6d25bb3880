package com.dallemex.mpi;

/**
 * Class for exposing stuff from the resources.
 */
public final class R {

    /**
     * Private constructor.
     */
    private R() {
    }

}
