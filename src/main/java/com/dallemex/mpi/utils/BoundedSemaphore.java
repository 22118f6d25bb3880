package com.dallemex.mpi.utils;

/**
 * Semaphore that starts with no permits and keeps at most bound unclaimed releases. A release
 * always reaches a thread that is waiting in acquire(); with nobody waiting, releases beyond the
 * bound are dropped. With a bound of 0 a release only wakes a thread that is already waiting.
 */
public class BoundedSemaphore {

    private final int bound;
    private int permits;
    private int waiting;

    public BoundedSemaphore(int bound) {
        this.bound = bound;
    }

    public synchronized void acquire() throws InterruptedException {
        waiting++;
        try {
            while (permits == 0) {
                wait();
            }
            permits--;
        } finally {
            waiting--;
        }
    }

    public synchronized void release() {
        if (permits < bound + waiting) {
            permits++;
            notify();
        }
    }
}
