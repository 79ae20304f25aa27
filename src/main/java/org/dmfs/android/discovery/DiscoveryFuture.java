/*
 * A one-shot handoff of credentials between threads: a producer calls complete and consumers block
 * in awaitResult or awaitResultTimeout on a private lock until result is set. It implements Future
 * so get and get with timeout go through the same waits.
 */
package org.dmfs.android.discovery;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;

/**
 * Future values for discovery results.
 * 
 * 
 */
public class DiscoveryFuture implements Future

{
    /**
     * Written under lock; null means not yet completed.
     */
    private AuthResult result;
    private Object lock = new Object();
    private final String key;

    public DiscoveryFuture(String key)
    {
        this.key = key;
    }

    public AuthResult awaitResult() throws InterruptedException
    {
        synchronized (lock) {
            if (result == null) {
                // Blocks until complete calls notifyAll on the same lock.
                lock.wait();
            }
        }
        return result;
    }

    public AuthResult awaitResultTimeout(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
    {
        synchronized (lock) {
            if (result == null) {
                // A timeout that converts to 0 ms, such as 500 microseconds, makes Object.wait(0)
                // wait with no limit. A positive one, such as 30 s, becomes 30000 ms.
                lock.wait(unit.toMillis(timeout));
                if (result == null) {
                    throw new TimeoutException("get Future timed out");
                }
            }
        }
        return result;
    }

    /**
     * Each call replaces result, so a second complete overwrites the first; it returns this so
     * creation and completion can be chained.
     */
    public DiscoveryFuture complete(String type, StoredSecret secret, AuthToken userData)
    {
        synchronized (lock) {
            result = new AuthResult(key, type, secret, userData);
            // Wakes all waiting threads.
            lock.notifyAll();
        }
        return this;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        // not implemented
        return false;
    }

    @Override
    public Object get() throws InterruptedException
    {
        return awaitResult();
    }

    @Override
    public Object get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
    {
        return awaitResultTimeout(timeout, unit);
    }

    @Override
    public boolean isCancelled()
    {
        // not implemented
        return false;
    }

    @Override
    public boolean isDone()
    {
        // Reads result without the lock; it is a snapshot that may lag a concurrent complete.
        return result != null;
    }

}
