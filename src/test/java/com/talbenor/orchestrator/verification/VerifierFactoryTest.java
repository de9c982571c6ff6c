/*
 * Covers three things: which verifier VerifierFactory picks for each ProjectType, the Gradle
 * coverage gate fed by a JaCoCo report that a gradlew shell script copies into place, and the Jest
 * and pytest checkers that read coverage JSON files.
 */
package com.talbenor.orchestrator.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbenor.orchestrator.scanner.ProjectType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Gradle, npm and pytest side of verification; none of these tools needs to be installed. */
class VerifierFactoryTest {

    /**
     * The last test writes both coverage files into this one folder, and it overwrites
     * coverage.json between its pytest checks.
     */
    @TempDir
    Path root;

    private void write(String file, String content) throws Exception {
        Files.createDirectories(root.resolve(file).getParent());
        Files.writeString(root.resolve(file), content);
    }

    @Test
    void eachProjectTypeGetsItsOwnVerifier() {
        // One assertion per project type; SPRING_BOOT is the type that maps to MavenVerifier.
        assertInstanceOf(GradleVerifier.class, VerifierFactory.create(root, ProjectType.GRADLE));
        assertInstanceOf(NpmVerifier.class, VerifierFactory.create(root, ProjectType.NODE_TYPESCRIPT));
        assertInstanceOf(PythonVerifier.class, VerifierFactory.create(root, ProjectType.PYTHON));
        assertInstanceOf(MavenVerifier.class, VerifierFactory.create(root, ProjectType.SPRING_BOOT));
    }

    @Test
    void gradleBuildPassesOrFailsTheCoverageGateFromItsJacocoReport() throws Exception {
        // The script only copies report.xml to the path where the Gradle verifier reads its
        // report, and then exits 0.
        write("gradlew", "#!/bin/sh\nmkdir -p build/reports/jacoco/test && cp report.xml build/reports/jacoco/test/jacocoTestReport.xml\n");
        Files.setPosixFilePermissions(root.resolve("gradlew"), PosixFilePermissions.fromString("rwxr-xr-x"));
        write("report.xml",
                "<report name=\"demo\"><counter type=\"LINE\" missed=\"1\" covered=\"3\"/></report>");

        BuildVerifier passing = VerifierFactory.create(root, ProjectType.GRADLE, CoverageConfig.atLeast(0.75));
        // 3 covered lines out of 4 is 75%, which meets atLeast(0.75), so verify returns the result
        // instead of throwing.
        assertEquals(75, passing.verify().orElseThrow().getPercent());

        BuildVerifier failing = VerifierFactory.create(root, ProjectType.GRADLE, CoverageConfig.atLeast(0.8));
        // The same 75% fails against a minimum of 0.8.
        VerificationException e = assertThrows(VerificationException.class, failing::verify);
        assertTrue(e.getMessage().contains("75% line coverage is below the required 80%"), e.getMessage());
    }

    @Test
    void jestAndPytestReportsGiveLineCoverage() throws Exception {
        // With no coverage file yet, there is nothing to report.
        assertEquals(Optional.empty(), JestCoverageChecker.check(root));

        write("coverage/coverage-summary.json", "{\"total\":{\"lines\":{\"total\":200,\"covered\":164,\"pct\":82}}}");
        CoverageResult jest = JestCoverageChecker.check(root).orElseThrow();
        assertEquals(164, jest.getCoveredLines());
        // 164 of 200 is 0.82, which agrees with the pct of 82 in the file.
        assertEquals(0.82, jest.getRatio(), 1e-9);

        write("coverage.json", "{\"totals\":{\"covered_lines\":45,\"num_statements\":60}}");
        CoverageResult pytest = PytestCoverageChecker.check(root).orElseThrow();
        assertEquals(60, pytest.getTotalLines());
        // num_statements gives the total: 45 of 60 is 0.75.
        assertEquals(0.75, pytest.getRatio(), 1e-9);

        write("coverage.json", "{\"totals\":{\"covered_lines\":0,\"num_statements\":0}}");
        // With no statements there is no ratio, so the result is empty rather than a division by
        // zero.
        assertEquals(Optional.empty(), PytestCoverageChecker.check(root));
    }
}
