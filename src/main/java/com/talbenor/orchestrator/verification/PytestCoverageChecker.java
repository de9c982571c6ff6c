package com.talbenor.orchestrator.verification;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class PytestCoverageChecker {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private PytestCoverageChecker() {}

    /**
     * Reads coverage.json produced by pytest-cov with --cov-report=json.
     * Path is always <projectRoot>/coverage.json — no config option available.
     * Returns {@link Optional#empty()} when the file does not exist, cannot be parsed,
     * has no totals, or reports zero statements.
     */
    public static Optional<CoverageResult> check(Path projectRoot) {
        Path report = projectRoot.resolve("coverage.json");

        if (!Files.exists(report)) {
            return Optional.empty();
        }

        try {
            // path() returns a missing node instead of null when "totals" is absent, so this check
            // covers a report without that section.
            JsonNode totals = MAPPER.readTree(report.toFile()).path("totals");
            if (totals.isMissingNode()) return Optional.empty();

            // asInt() gives 0 for absent or non-numeric fields, so a report without num_statements
            // is caught by the zero check below.
            int covered    = totals.path("covered_lines").asInt();
            int statements = totals.path("num_statements").asInt();
            if (statements == 0) return Optional.empty();

            // Casting before dividing avoids integer division; for example, 45 covered of 60
            // statements gives 0.75, not 0.
            double ratio = (double) covered / statements;
            return Optional.of(
                    new CoverageResult(ratio, covered, statements, report.toString()));

        } catch (Exception e) {
            // Any read or parse failure is treated the same as a missing report.
            return Optional.empty();
        }
    }
}
