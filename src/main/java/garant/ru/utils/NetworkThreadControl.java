/*
 * Lets worker threads block while a pause or a lost connection is in effect, and lets other
 * threads release them by resuming, reconnecting or cancelling. All three flags are guarded by one
 * lock and share one condition, so any releasing call wakes every waiter and each waiter rechecks
 * its own loop test. Once cancelled is set, both wait loops exit and stay open.
 */
package garant.ru.utils;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkThreadControl {
    private final Lock lock = new ReentrantLock();
    private Condition combinedCondition = lock.newCondition();
    private boolean paused = false;
    /**
     * Volatile so isCancelled can read it without taking the lock.
     */
    private volatile boolean cancelled = false;
    private boolean disconnected = false;

    public void onConnected() {
        lock.lock();
        try {
            // Signals only on a real change from disconnected; pause and onDisconnected never
            // signal because they can only make waits longer.
            if (!disconnected) {
                return;
            }
            disconnected = false;
            combinedCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void onDisconnected() {
        lock.lock();
        try {
            disconnected = true;
        } finally {
            lock.unlock();
        }
    }

    public void pause() {
        lock.lock();
        try {
            paused = true;
        } finally {
            lock.unlock();
        }
    }

    public void resume() {
        lock.lock();
        try {
            if (!paused) {
                return;
            }
            paused = false;
            combinedCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void cancel() {
        lock.lock();
        try {
            if (cancelled) {
                return;
            }
            cancelled = true;
            combinedCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void waitIfPausedAndDisconnected() throws InterruptedException {
        lock.lock();
        try {
            // Blocks only when paused and disconnected hold together; for example, paused while
            // connected returns at once.
            while (paused && disconnected && !cancelled) {
                combinedCondition.await();
            }
        } finally {
            lock.unlock();
        }
    }

    public void waitIfPausedOrDisconnected() throws InterruptedException {
        lock.lock();
        try {
            while ((paused || disconnected) && !cancelled) {
                combinedCondition.await();
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

}
