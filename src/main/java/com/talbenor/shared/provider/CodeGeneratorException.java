package com.talbenor.shared.provider;

/**
 * Checked exception signalling a code generator failure.
 */
public class CodeGeneratorException extends Exception {
    /**
     * Creates a generator exception with message only.
     */
    public CodeGeneratorException(String message) {
        super(message);
    }

    /**
     * Creates a generator exception with message and root cause.
     */
    public CodeGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
