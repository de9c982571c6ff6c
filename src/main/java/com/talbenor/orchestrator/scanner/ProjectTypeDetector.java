/*
 * Chooses a ProjectType from marker files directly in the project root, without looking into
 * subdirectories; the checks run in a fixed order and the first hit wins.
 */
package com.talbenor.orchestrator.scanner;

import java.nio.file.Files;
import java.nio.file.Path;

public class ProjectTypeDetector {

    public static ProjectType detect(Path projectRoot) {
        if (exists(projectRoot, "tsconfig.json") && exists(projectRoot, "package.json")) {
            return ProjectType.NODE_TYPESCRIPT;
        }
        if (exists(projectRoot, "requirements.txt") || exists(projectRoot, "pyproject.toml")) {
            return ProjectType.PYTHON;
        }
        if (exists(projectRoot, "build.gradle") || exists(projectRoot, "build.gradle.kts")) {
            return ProjectType.GRADLE;
        }
        if (exists(projectRoot, "pom.xml")) {
            return ProjectType.SPRING_BOOT;
        }
        // A bare package.json is checked last, so a root with pom.xml and package.json but no
        // tsconfig.json reports SPRING_BOOT.
        if (exists(projectRoot, "package.json")) {
            return ProjectType.NODE_TYPESCRIPT;
        }
        return ProjectType.UNKNOWN;
    }

    private static boolean exists(Path root, String relative) {
        return Files.exists(root.resolve(relative));
    }
}
