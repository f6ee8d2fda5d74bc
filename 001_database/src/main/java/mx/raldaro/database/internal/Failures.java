/*
 * Reads a failed connection attempt for the engines' classify: whether a TLS or a network failure
 * sits anywhere in its cause chain. Also guards the bare names the engines splice into SQL.
 */
package mx.raldaro.database.internal;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/** Cause-chain tests and the simple-name guard. */
final class Failures {

    /** A plain unquoted identifier: a letter or underscore, then letters, digits or underscores. */
    private static final Pattern SIMPLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");

    /** A cause chain longer than this is not followed further (it may loop). */
    private static final int DEPTH = 32;

    private Failures() {
    }

    /** A TLS handshake or certificate failure somewhere in the cause chain. */
    static boolean hasTlsCause(Throwable failure) {
        // Certificate and certificate-path failures are GeneralSecurityExceptions.
        return inChain(failure, t -> t instanceof SSLException || t instanceof GeneralSecurityException);
    }

    /** A network failure somewhere in the cause chain: refused, unknown host, timeout, no route. */
    static boolean hasNetworkCause(Throwable failure) {
        return inChain(failure, t -> t instanceof ConnectException || t instanceof UnknownHostException
                || t instanceof SocketTimeoutException || t instanceof NoRouteToHostException);
    }

    /** Returns a plain unquoted identifier as it is; anything else is refused. */
    static String requireSimpleName(String name) {
        if (name == null || !SIMPLE_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("not a plain name: " + name);
        }
        return name;
    }

    private static boolean inChain(Throwable failure, java.util.function.Predicate<Throwable> test) {
        Throwable t = failure;
        for (int i = 0; t != null && i < DEPTH; i++, t = t.getCause()) {
            if (test.test(t)) {
                return true;
            }
        }
        return false;
    }
}
