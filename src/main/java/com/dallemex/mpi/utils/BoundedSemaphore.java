package com.dallemex.mpi.utils;

/**
 * Counting semaphore that starts with the given permits. Every release is kept until an acquire()
 * takes it, whether or not a thread is waiting at that moment, so a release is never lost.
 */
public class BoundedSemaphore {

    private int permits;

    public BoundedSemaphore(int permits) {
        this.permits = permits;
    }

    public synchronized void acquire() throws InterruptedException {
        // A loop, not an if, so a spurious wakeup goes back to waiting.
        while (permits == 0) {
            wait();
        }
        permits--;
    }

    public synchronized void release() {
        permits++;
        // One permit was added, so waking a single waiter is enough.
        notify();
    }
}
