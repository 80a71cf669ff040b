package garant.ru.utils;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Pause switch for a background loop: the loop calls waitIfPaused between rounds and blocks
 * there from pause until resume. Starts unpaused.
 */
public class ThreadControl {
    private final Lock lock = new ReentrantLock();
    private final Condition resumed = lock.newCondition();
    private boolean paused = false;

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
            paused = false;
            resumed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /** Returns at once when not paused; an interrupt (AsyncTask.cancel(true)) ends the wait. */
    public void waitIfPaused() throws InterruptedException {
        lock.lock();
        try {
            while (paused) {
                resumed.await();
            }
        } finally {
            lock.unlock();
        }
    }
}
