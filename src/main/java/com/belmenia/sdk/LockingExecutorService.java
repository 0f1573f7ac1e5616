package com.belmenia.sdk;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's single background thread. While any thread is locked, that is while app code runs
 * inside an SDK callback on it, queued work waits before it starts, so SDK work never runs
 * alongside the app's callback.
 */
class LockingExecutorService extends ThreadPoolExecutor {
    /**
     * A set, so a thread locked twice is freed by a single unlock. Only touched under this
     * object's monitor.
     */
    private final Set<Long> lockedThreads = new HashSet<>();

    LockingExecutorService() {
        // One thread and an unbounded queue, so tasks run one at a time, in the order they were
        // submitted.
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    protected synchronized void lockThread(long threadId) {
        lockedThreads.add(threadId);
    }

    protected synchronized void unlockThread(long threadId) {
        lockedThreads.remove(threadId);
        // Wakes the worker waiting in beforeExecute, so it checks the set again.
        notifyAll();
    }

    /**
     * Runs on the worker thread before each task and waits there until no thread is locked.
     * An interrupt ends the wait and is passed on to the task.
     */
    @Override
    protected synchronized void beforeExecute(Thread thread, Runnable task) {
        while (!lockedThreads.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Sets the interrupt flag again, since the exception cleared it, so the task still
                // sees it.
                thread.interrupt();
                return;
            }
        }
    }
}
