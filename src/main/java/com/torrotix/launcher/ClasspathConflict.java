/*
 * Unchecked exception thrown by ClassPathConfig when the jars being added share a resource and
 * that config line asked to fail on conflicts.
 */
package com.torrotix.launcher;

public class ClasspathConflict extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ClasspathConflict() {
        super();
    }

    public ClasspathConflict(String message) {
        super(message);
    }

    public ClasspathConflict(Throwable cause) {
        super(cause);
    }

    public ClasspathConflict(String message, Throwable cause) {
        super(message, cause);
    }
}
