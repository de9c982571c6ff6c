package com.talbenor.orchestrator.verification;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies a feature by running the project's real Maven build
 * ({@code mvn compile test}) against the just-written code.
 *
 * <p>Output (stdout + stderr merged) is captured on failure and carried in
 * {@link VerificationException}. When a coverage gate is configured it is enforced
 * after a successful build, from the JaCoCo report {@code jacoco:report} wrote.</p>
 */
public class MavenVerifier implements BuildVerifier {

    private static final Logger log = LoggerFactory.getLogger(MavenVerifier.class);
    private static final String REPORT_PATH = "target/site/jacoco/jacoco.xml";

    private final Path projectRoot;
    private final CoverageConfig coverageConfig;

    public MavenVerifier(Path projectRoot) {
        this(projectRoot, CoverageConfig.disabled());
    }

    public MavenVerifier(Path projectRoot, CoverageConfig coverageConfig) {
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
        // Merging stderr into stdout leaves one pipe, which is read fully before waitFor so the
        // child cannot block on an unread stream. The merged text is what VerificationException
        // carries.
        pb.redirectErrorStream(true);

        Process process = pb.start();
        String output = new String(process.getInputStream().readAllBytes());
        int exitCode = process.waitFor();

        if (exitCode != 0) {
            throw new VerificationException(
                    "mvn compile test failed with exit code " + exitCode, exitCode, output);
        }
        if (coverageConfig.isEnabled()) {
            return checkCoverage();
        }
        log.info("Verification passed");
        return Optional.empty();
    }

    /** Enforces a JaCoCo coverage gate from the report {@code jacoco:report} wrote, if present. */
    private Optional<CoverageResult> checkCoverage() throws VerificationException {
        // jacoco:report writes here by default. The command runs only compile and test, so the
        // file appears only if the build binds the report goal; verify removed any earlier one.
        Path reportPath = projectRoot.resolve(REPORT_PATH);
        Optional<CoverageResult> result = JacocoCoverageChecker.check(reportPath);
        if (result.isEmpty()) {
            log.warn("Coverage gate enabled but no JaCoCo report found at {} — add the jacoco-maven-plugin", reportPath);
            System.out.println("  ⚠ Coverage gate: no JaCoCo report found at " + reportPath);
            return Optional.empty();
        }
        CoverageResult coverage = enforceCoverage(result.get(), coverageConfig);
        log.info("Verification passed");
        return Optional.of(coverage);
    }

    /**
     * Prints the coverage summary and throws {@link VerificationException} if the
     * measured ratio falls below the configured minimum; returns the result otherwise.
     * Shared by every verifier so they apply the gate identically.
     */
    static CoverageResult enforceCoverage(CoverageResult coverage, CoverageConfig config)
            throws VerificationException {
        // Printed before the comparison so the summary also appears when the gate fails.
        System.out.printf("  Coverage: %d%% line coverage (%d/%d lines)%n",
                coverage.getPercent(), coverage.getCoveredLines(), coverage.getTotalLines());

        // Raw ratios are compared and equality passes, e.g. 0.80 against a 0.80 minimum passes,
        // while 0.799 fails even though both display 80%.
        if (coverage.getRatio() < config.getMinimumRatio()) {
            // No process failed here, so a fixed exit code of 1 is passed. The output field
            // carries the report path instead of build output.
            throw new VerificationException(
                    String.format("Coverage gate failed: %d%% line coverage is below the required "
                                    + "%d%% minimum (%d/%d lines covered)",
                            coverage.getPercent(), config.getMinimumPercent(),
                            coverage.getCoveredLines(), coverage.getTotalLines()),
                    1,
                    "Report: " + coverage.getReportPath());
        }

        System.out.printf("  ✓ Coverage gate passed (%d%% >= %d%%)%n",
                coverage.getPercent(), config.getMinimumPercent());
        return coverage;
    }

    /**
     * Resolves the Maven invocation, preferring the project's own wrapper when
     * present.
     */
    List<String> buildCommand() {
        boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");
        Path mvnwCmd = projectRoot.resolve("mvnw.cmd");
        Path mvnw = projectRoot.resolve("mvnw");

        if (isWindows && Files.exists(mvnwCmd)) {
            return List.of(mvnwCmd.toString(), "compile", "test");
        }
        // On Windows without mvnw.cmd, an mvnw script in the project is still used.
        if (Files.exists(mvnw)) {
            return List.of(mvnw.toString(), "compile", "test");
        }
        if (isWindows) {
            // mvn on Windows is a .cmd script, which needs cmd /c to be launched through
            // ProcessBuilder.
            return List.of("cmd", "/c", "mvn", "compile", "test");
        }
        return List.of("mvn", "compile", "test");
    }
}
