package com.talbenor.orchestrator.verification;

/**
 * Thrown when the build, the tests or the coverage gate do not pass. Carries the exit code and
 * the captured output so the pipeline can report them.
 */
public class VerificationException extends Exception {

    private final int exitCode;
    private final String output;

    public VerificationException(String message, int exitCode, String output) {
        super(message);
        this.exitCode = exitCode;
        this.output = output;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }
}
