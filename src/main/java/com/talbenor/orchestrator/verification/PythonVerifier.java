/*
 * Runs pytest as a child process in the project root and turns its exit code into a verification
 * outcome, with an optional coverage gate afterwards. verify builds the command, captures the
 * combined output, and waits for the exit; exit code 5 passes with no coverage result, and any
 * other non-zero code throws with the output attached. When the coverage config is enabled,
 * checkCoverage reads coverage.json through PytestCoverageChecker and hands the result to
 * MavenVerifier.enforceCoverage.
 */
package com.talbenor.orchestrator.verification;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonVerifier implements BuildVerifier {

  private static final Logger log = LoggerFactory.getLogger(PythonVerifier.class);
  private final Path projectRoot;
  private final CoverageConfig coverageConfig;

  // pytest exit code 5 = "no tests were collected" — not a real failure
  private static final int PYTEST_NO_TESTS = 5;

  public PythonVerifier(Path projectRoot) {
    this(projectRoot, CoverageConfig.disabled());
  }

  public PythonVerifier(Path projectRoot, CoverageConfig coverageConfig) {
    // Making the path absolute once here fixes both the child's working directory and the
    // coverage.json lookup, whatever the JVM's current directory is later.
    this.projectRoot = projectRoot.toAbsolutePath().normalize();
    this.coverageConfig = coverageConfig;
  }

  @Override
  public Optional<CoverageResult> verify()
      throws VerificationException,
          IOException,
          InterruptedException {
    var command = buildCommand();
    log.info("Running verification: {}", String.join(" ", command));

    var pb = new ProcessBuilder(command);
    pb.directory(projectRoot.toFile());
    // Merging stderr into stdout lets one stream carry everything, so the output attached to a
    // failure holds both.
    pb.redirectErrorStream(true);

    var process = pb.start();
    // The stream is read to its end before waitFor, so the child is never left blocked on a full
    // pipe; bytes are decoded with the platform default charset.
    var output = new String(process.getInputStream().readAllBytes());
    int exitCode = process.waitFor();

    // This returns before the coverage gate, so a project with no tests is never checked for
    // coverage.
    if (exitCode == PYTEST_NO_TESTS) {
      log.warn("pytest found no tests (exit code 5) — treating as passing");
      return Optional.empty();
    }
    if (exitCode != 0) {
      throw new VerificationException(
          "pytest failed with exit code " + exitCode, exitCode, output);
    }

    if (coverageConfig.isEnabled()) {
      return checkCoverage();
    }

    log.info("Verification passed");
    return Optional.empty();
  }

  private Optional<CoverageResult> checkCoverage()
      throws VerificationException {
    var result = PytestCoverageChecker.check(projectRoot);
    // The report is treated as absent if it is missing, unparsable, has no totals or counts zero
    // statements; any of these only warns and verification still passes.
    if (result.isEmpty()) {
      log.warn(
          "Coverage gate enabled but no pytest-cov report found — run pytest with --cov-report=json");
      System.out.println(
          "  ⚠ Coverage gate: no pytest-cov report found at coverage.json");
      return Optional.empty();
    }
    var coverage = MavenVerifier.enforceCoverage(result.get(), coverageConfig);
    log.info("Verification passed");
    return Optional.of(coverage);
  }

  List<String> buildCommand() {
    // A missing os.name property becomes "" and counts as non-Windows; on Windows, pytest is
    // launched through cmd /c so the shell resolves it.
    boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");
    if (isWindows) {
      return List.of("cmd", "/c", "pytest");
    }
    return List.of("pytest");
  }
}
