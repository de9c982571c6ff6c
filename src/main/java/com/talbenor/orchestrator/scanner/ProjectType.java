/*
 * Lists the supported project kinds, each carrying a lowercase hyphenated label, and maps
 * free-form names onto them.
 */
package com.talbenor.orchestrator.scanner;

public enum ProjectType {
    SPRING_BOOT("spring-boot"),
    GRADLE("gradle"),
    NODE_TYPESCRIPT("node-typescript"),
    PYTHON("python"),
    UNKNOWN("unknown");

    private final String label;

    ProjectType(String label) {
        this.label = label;
    }

    public String label() { return label; }

    public static ProjectType fromString(String value) {
        // Input is lowercased and underscores become hyphens before matching, so "SPRING_BOOT"
        // reaches "spring-boot"; no input yields UNKNOWN, since anything unmatched throws.
        return switch (value.toLowerCase().replace("_", "-")) {
            case "spring-boot", "spring", "maven" -> SPRING_BOOT;
            case "gradle" -> GRADLE;
            case "node-typescript", "node", "typescript", "ts", "nestjs", "express" -> NODE_TYPESCRIPT;
            case "python", "py" -> PYTHON;
            default -> throw new IllegalArgumentException(
                    "Unknown --project-type value: \"" + value + "\". " +
                    "Valid values: spring-boot, gradle, node-typescript, python");
        };
    }
}
