package com.talbenor.shared.provider;

/**
 * Checked exception signalling a plan provider failure.
 */
public class PlanProviderException extends Exception {
    /**
     * Creates a provider exception with message only.
     */
    public PlanProviderException(String message) {
        // Without a cause, getCause() returns null.
        super(message);
    }

    /**
     * Creates a provider exception with message and root cause.
     */
    public PlanProviderException(String message, Throwable cause) {
        // Passing the cause keeps the underlying failure's stack trace reachable through
        // getCause().
        super(message, cause);
    }
}
