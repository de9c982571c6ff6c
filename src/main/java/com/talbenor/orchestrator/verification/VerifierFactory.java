package com.talbenor.orchestrator.verification;

import com.talbenor.orchestrator.scanner.ProjectType;

import java.nio.file.Path;

/**
 * Returns the right BuildVerifier for a given project type.
 *
 * <p>GRADLE, NODE_TYPESCRIPT and PYTHON get their own verifiers; every other type falls back to
 * the Maven verifier.
 */
public class VerifierFactory {

  private VerifierFactory() {}

  /**
   * This overload creates a verifier with the coverage gate disabled.
   */
  public static BuildVerifier create(Path projectRoot, ProjectType type) {
    return create(projectRoot, type, CoverageConfig.disabled());
  }

  public static BuildVerifier create(Path projectRoot, ProjectType type, CoverageConfig coverage) {
    // A null type throws NullPointerException from the switch.
    return switch (type) {
      case GRADLE -> new GradleVerifier(projectRoot, coverage);
      case NODE_TYPESCRIPT -> new NpmVerifier(projectRoot, coverage);
      case PYTHON -> new PythonVerifier(projectRoot, coverage);
      // Any ProjectType constant not listed above, including ones added later, gets the Maven
      // verifier.
      default ->
          new MavenVerifier(
              projectRoot, coverage); // fallback to Maven for all other projects
    };
  }
}
