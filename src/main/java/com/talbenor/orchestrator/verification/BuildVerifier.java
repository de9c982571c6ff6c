package com.talbenor.orchestrator.verification;

import java.util.Optional;

/**
 * Runs the project build/tests to confirm a generated feature compiles and
 * passes before the orchestrator reports success.
 *
 * <p>Implementations shell out to the project's native toolchain (Maven,
 * Gradle or npm) and return normally only when the build passes.</p>
 */
public interface BuildVerifier {

    /**
     * Runs the build and tests.
     *
     * @return the coverage measured by the gate, if coverage enforcement is enabled
     *         and a report was found; empty otherwise.
     * @throws com.talbenor.orchestrator.verification.VerificationException if compile,
     *         tests, or the coverage gate do not pass
     */
    Optional<CoverageResult> verify() throws Exception;
}
