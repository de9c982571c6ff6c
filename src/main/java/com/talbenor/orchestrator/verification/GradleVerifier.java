package com.talbenor.orchestrator.verification;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies a feature by running the project's real Gradle build
 * ({@code gradle compileJava test}) against the just-written code.
 */
public class GradleVerifier implements BuildVerifier {

    private static final Logger log = LoggerFactory.getLogger(GradleVerifier.class);
    private static final String REPORT_PATH = "build/reports/jacoco/test/jacocoTestReport.xml";

    private final Path projectRoot;
    private final CoverageConfig coverageConfig;

    public GradleVerifier(Path projectRoot) {
        this(projectRoot, CoverageConfig.disabled());
    }

    public GradleVerifier(Path projectRoot, CoverageConfig coverageConfig) {
        this.projectRoot = projectRoot.toAbsolutePath().normalize();
        this.coverageConfig = coverageConfig;
    }

    @Override
    public Optional<CoverageResult> verify()
            throws VerificationException, IOException, InterruptedException {
        List<String> command = buildCommand();
        log.info("Running verification: {}", String.join(" ", command));

        if (coverageConfig.isEnabled()) {
            // A report left by an earlier build is removed, so the gate reads only this build's.
            Files.deleteIfExists(projectRoot.resolve(REPORT_PATH));
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(projectRoot.toFile());
        // Merging stderr into stdout leaves a single pipe, which is read to the end before
        // waitFor. This keeps the child from blocking on a full, unread stderr buffer.
        pb.redirectErrorStream(true);

        Process process = pb.start();
        // Blocks until the process closes its output, and decodes it with the platform default
        // charset.
        String output = new String(process.getInputStream().readAllBytes());
        int exitCode = process.waitFor();

        if (exitCode != 0) {
            throw new VerificationException(
                    "gradle compileJava test failed with exit code " + exitCode, exitCode, output);
        }
        // Coverage is checked only after a zero exit code.
        if (coverageConfig.isEnabled()) {
            return checkCoverage();
        }
        log.info("Verification passed");
        return Optional.empty();
    }

    /** Enforces a JaCoCo coverage gate from the report a {@code jacocoTestReport} already wrote. */
    private Optional<CoverageResult> checkCoverage() throws VerificationException {
        // The command runs only compileJava and test. This file therefore exists only if the build
        // runs jacocoTestReport itself; verify removed any left by an earlier run.
        Path reportPath = projectRoot.resolve(REPORT_PATH);
        Optional<CoverageResult> result = JacocoCoverageChecker.check(reportPath);
        if (result.isEmpty()) {
            log.warn("Coverage gate enabled but no JaCoCo report found at {} — add the jacoco plugin", reportPath);
            System.out.println("  ⚠ Coverage gate: no JaCoCo report found at " + reportPath);
            // A missing report does not fail verification. The gate is skipped and an empty result
            // is returned.
            return Optional.empty();
        }
        CoverageResult coverage = MavenVerifier.enforceCoverage(result.get(), coverageConfig);
        log.info("Verification passed");
        return Optional.of(coverage);
    }

    /**
     * Resolves the Gradle invocation, preferring the project's own wrapper when present.
     */
    List<String> buildCommand() {
        boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");
        Path gradleBat = projectRoot.resolve("gradlew.bat");
        Path gradlew = projectRoot.resolve("gradlew");

        // The wrapper is preferred. On Windows without gradlew.bat, a gradlew script in the
        // project is still used.
        if (isWindows && Files.exists(gradleBat)) {
            return List.of(gradleBat.toString(), "compileJava", "test");
        }
        if (Files.exists(gradlew)) {
            return List.of(gradlew.toString(), "compileJava", "test");
        }
        if (isWindows) {
            // Gradle on Windows is a batch file, which ProcessBuilder cannot launch by name
            // without cmd.
            return List.of("cmd", "/c", "gradle", "compileJava", "test");
        }
        return List.of("gradle", "compileJava", "test");
    }
}
