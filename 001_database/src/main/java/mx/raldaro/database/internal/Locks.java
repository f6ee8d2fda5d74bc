/*
 * Runs work under a named lock held across servers through the engine's lock on a dedicated
 * connection. hold() first takes one of 64 fair local locks chosen by the name's hash, so threads
 * on this server queue locally instead of each using a lock connection. It then opens a lock
 * connection from the runtime, takes the engine lock under a namespace-prefixed key, runs the work
 * and releases everything in reverse order, with one deadline covering every wait.
 */
package mx.raldaro.database.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cluster-wide locks: one dedicated lock connection per held lock, with
 * same-server callers serialised per key on a striped {@link ReentrantLock}.
 */
final class Locks {

    @FunctionalInterface
    interface Locked<T> {
        T run() throws SQLException;
    }

    /** Striping factor. Collisions cost parallelism only, never correctness. */
    private static final int STRIPES = 64;

    private final DatabaseRuntime runtime;
    private final ReentrantLock[] stripes = new ReentrantLock[STRIPES];

    /** @param runtime the service whose connections and engine the locks run over */
    Locks(DatabaseRuntime runtime) {
        this.runtime = runtime;
        for (int i = 0; i < STRIPES; i++) {
            // Fair, so threads waiting on a stripe get it in arrival order.
            stripes[i] = new ReentrantLock(true);
        }
    }

    /**
     * Runs {@code work} while holding the named site's lock.
     *
     * @param siteId the site under the lock
     * @param wait   how long to wait for the lock
     * @param work   what runs under the lock
     */
    <T> T site(String siteId, Duration wait, Locked<T> work) throws SQLException {
        // Site and global names carry different prefixes, so a site id and a global name never
        // produce the same key.
        return hold("site:" + siteId, wait, work);
    }

    /**
     * Runs {@code work} while holding a namespace-wide lock.
     *
     * @param name the lock's name
     * @param wait how long to wait
     * @param work what runs under the lock
     */
    <T> T global(String name, Duration wait, Locked<T> work) throws SQLException {
        return hold("global:" + name, wait, work);
    }

    private <T> T hold(String name, Duration wait, Locked<T> work) throws SQLException {
        // Fixed before the first wait, so the local, connection and engine waits together stay
        // within wait.
        long deadline = System.nanoTime() + wait.toNanos();
        // floorMod keeps the index in 0 to 63 even for a negative hash; e.g. a hash of -1 gives
        // stripe 63.
        ReentrantLock local = stripes[Math.floorMod(name.hashCode(), STRIPES)];
        try {
            // The lock is reentrant, so a thread already holding this stripe gets it at once, even
            // for a different name on the same stripe.
            if (!local.tryLock(wait.toNanos(), TimeUnit.NANOSECONDS)) {
                throw new LockTimeoutException(name);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Interruption is reported as a timeout, with the interrupt flag restored.
            throw new LockTimeoutException(name);
        }
        try {
            // Prefixing the namespace keeps locks with the same name in different namespaces
            // apart.
            String key = runtime.config().namespace() + ':' + name;
            // A null connection means no permit was free in time, which is reported as a timeout.
            Connection c = runtime.openLockConnection(remaining(deadline));
            if (c == null) {
                throw new LockTimeoutException(name);
            }
            try {
                // Once time has run out, remaining() passes 1 ms rather than zero or a negative
                // wait.
                if (!runtime.engine().lock(c, key, remaining(deadline))) {
                    throw new LockTimeoutException(name);
                }
                try {
                    return work.run();
                } finally {
                    try {
                        // A failed unlock is ignored, so the work's result or exception is what
                        // the caller sees.
                        runtime.engine().unlock(c, key);
                    } catch (SQLException ignored) {
                        // Closing the connection below ends the session.
                    }
                }
            } finally {
                // Always closes the connection and gives back its permit, even when locking or the
                // work failed.
                runtime.closeLockConnection(c);
            }
        } finally {
            // The stripe is released last, after the cross-server lock and its connection.
            local.unlock();
        }
    }

    /** The time left until {@code deadline}, but at least one millisecond. */
    private static Duration remaining(long deadline) {
        // E.g. a deadline 500 ms away gives 500 ms, and one already passed gives 1 ms.
        return Duration.ofNanos(Math.max(TimeUnit.MILLISECONDS.toNanos(1), deadline - System.nanoTime()));
    }

    /** A lock could not be taken in time. */
    static final class LockTimeoutException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        LockTimeoutException(String what) {
            // The message names the lock with its site: or global: prefix, but not the namespace.
            super("timed out waiting for " + what);
        }
    }
}
