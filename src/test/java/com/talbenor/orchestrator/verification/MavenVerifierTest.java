/*
 * Checks MavenVerifier against a shell script written as mvnw in a temporary project, so Maven
 * itself is not needed. A script that prints a message and exits with 3 must surface as a
 * VerificationException that carries that code and the output. A script that exits 0 after placing
 * a JaCoCo report must still fail when the report's line coverage is below the configured minimum.
 * Setting POSIX permissions needs a file system that supports them.
 */
package com.talbenor.orchestrator.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenVerifierTest {

    @TempDir
    Path root;

    /**
     * Writes a shebang plus the given commands and makes the file executable so that it can be run
     * directly.
     */
    private void mvnw(String script) throws Exception {
        Path mvnw = root.resolve("mvnw");
        Files.writeString(mvnw, "#!/bin/sh\n" + script + "\n");
        Files.setPosixFilePermissions(mvnw, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    @Test
    void failingBuildCarriesExitCodeAndOutput() throws Exception {
        mvnw("echo 'COMPILATION ERROR in Foo.java'; exit 3");

        VerificationException e = assertThrows(VerificationException.class, () -> new MavenVerifier(root).verify());
        assertEquals(3, e.getExitCode());
        assertTrue(e.getOutput().contains("COMPILATION ERROR in Foo.java"));
    }

    @Test
    void coverageBelowTheMinimumFailsAPassingBuild() throws Exception {
        // The relative paths assume that the script runs with the project folder as its working
        // directory.
        mvnw("mkdir -p target/site/jacoco && cp jacoco.xml target/site/jacoco/");
        Path report = root.resolve("jacoco.xml");
        // The package counter is fully covered; only the report-level counter (1 of 4) counts.
        Files.writeString(report, """
                <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                <!DOCTYPE report PUBLIC "-//JACOCO//DTD Report 1.1//EN" "report.dtd">
                <report name="demo">
                  <package name="com/example"><counter type="LINE" missed="0" covered="10"/></package>
                  <counter type="INSTRUCTION" missed="0" covered="40"/>
                  <counter type="LINE" missed="3" covered="1"/>
                </report>
                """);

        VerificationException e = assertThrows(VerificationException.class,
                () -> new MavenVerifier(root, CoverageConfig.atLeast(0.5)).verify());
        // 1 covered line out of 1 + 3 is 25%, under the 50% set by atLeast(0.5).
        assertTrue(e.getMessage().contains("25% line coverage is below the required 50%"), e.getMessage());
    }
}
