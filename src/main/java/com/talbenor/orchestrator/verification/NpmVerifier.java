package com.talbenor.orchestrator.verification;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies a Node.js/TypeScript feature by running the project's npm lifecycle
 * ({@code npm install}, {@code npm run build}, {@code npm test}).
 *
 * <p>{@code npm install} runs only when {@code node_modules} is absent, and the build
 * step uses {@code --if-present}. A non-zero exit code from any step fails the verifier
 * immediately with the combined stdout/stderr in the exception.</p>
 */
public class NpmVerifier implements BuildVerifier {

    private static final Logger log = LoggerFactory.getLogger(NpmVerifier.class);

    private final Path projectRoot;
    private final CoverageConfig coverageConfig;

    public NpmVerifier(Path projectRoot) {
        this(projectRoot, CoverageConfig.disabled());
    }

    public NpmVerifier(Path projectRoot, CoverageConfig coverageConfig) {
        this.projectRoot = projectRoot.toAbsolutePath().normalize();
        this.coverageConfig = coverageConfig;
    }

    @Override
    public Optional<CoverageResult> verify()
            throws VerificationException, IOException, InterruptedException {
        // Install dependencies if node_modules is absent
        if (!Files.exists(projectRoot.resolve("node_modules"))) {
            log.info("node_modules not found — running npm install");
            run(npmCommand("install"), "npm install");
        }

        log.info("Running npm run build --if-present");
        // With --if-present, npm exits successfully when the project defines no build script.
        run(npmCommand("run", "build", "--if-present"), "npm run build");

        log.info("Running npm test");
        // Always runs. npm exits non-zero when no test script is defined, so such projects fail
        // here.
        run(npmCommand("test"), "npm test");

        // Reached only when every step above exited with 0. Any failing step throws and skips the
        // later steps.
        if (coverageConfig.isEnabled()) {
            return checkCoverage();
        }
        log.info("Verification passed");
        return Optional.empty();
    }

    /** Enforces a Jest coverage gate from the {@code coverage-summary.json} {@code npm test} wrote. */
    private Optional<CoverageResult> checkCoverage() throws VerificationException {
        // The summary file exists only when Jest runs with coverage and the json-summary reporter.
        Optional<CoverageResult> result = JestCoverageChecker.check(projectRoot);
        if (result.isEmpty()) {
            log.warn("Coverage gate enabled but no Jest coverage report found — add --coverage to your test script");
            System.out.println("  ⚠ Coverage gate: no Jest report found at coverage/coverage-summary.json");
            return Optional.empty();
        }
        CoverageResult coverage = MavenVerifier.enforceCoverage(result.get(), coverageConfig);
        log.info("Verification passed");
        return Optional.of(coverage);
    }

    private void run(List<String> command, String label)
            throws VerificationException, IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(projectRoot.toFile());
        // A single merged pipe, read to the end before waitFor, keeps the child from stalling on
        // unread output.
        pb.redirectErrorStream(true);

        Process process = pb.start();
        String output = new String(process.getInputStream().readAllBytes());
        int exitCode = process.waitFor();

        if (exitCode != 0) {
            throw new VerificationException(
                    label + " failed with exit code " + exitCode, exitCode, output);
        }
    }

    /**
     * Resolves the npm invocation for the current OS.
     */
    List<String> npmCommand(String... args) {
        boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");
        List<String> prefix = isWindows
                ? List.of("cmd", "/c", "npm")
                : List.of("npm");
        // e.g. npmCommand("test") gives [npm, test] on Linux and [cmd, /c, npm, test] on Windows.
        return concat(prefix, List.of(args));
    }

    private static List<String> concat(List<String> first, List<String> second) {
        // Copied into a new list because List.of results cannot be appended to.
        ArrayList<String> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }
}
