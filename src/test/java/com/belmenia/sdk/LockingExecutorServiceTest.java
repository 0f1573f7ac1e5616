/*
 * Checks that locking a thread id on the executor holds back submitted work until that id is
 * unlocked: after 200 ms of sleep the empty task is still not done, and after unlocking it
 * completes within the five-second get.
 */
package com.belmenia.sdk;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class LockingExecutorServiceTest {

    @Test
    public void queuedWorkWaitsWhileAThreadIsLocked() throws Exception {
        LockingExecutorService executor = new LockingExecutorService();
        long threadId = Thread.currentThread().getId();
        executor.lockThread(threadId);

        Future<?> work = executor.submit(() -> { });
        Thread.sleep(200);
        assertFalse(work.isDone());

        executor.unlockThread(threadId);
        work.get(5, TimeUnit.SECONDS);
        executor.shutdown();
    }
}
