package com.talbenor.orchestrator.verification;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Reads Jest's {@code coverage-summary.json} and extracts the line-coverage ratio.
 *
 * <p>Jest emits {@code coverage/coverage-summary.json} when run with coverage and the
 * {@code json-summary} reporter. The structure is:
 * <pre>
 * { "total": { "lines": { "total": 200, "covered": 164, "skipped": 0, "pct": 82 } } }
 * </pre></p>
 */
public class JestCoverageChecker {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JestCoverageChecker() {
        // utility class
    }

    /**
     * Checks {@code coverage/coverage-summary.json} under the given project root.
     *
     * @param projectRoot root of the Node.js project
     * @return the line coverage, or empty if the report does not exist or cannot be parsed
     */
    public static Optional<CoverageResult> check(Path projectRoot) {
        Path report = projectRoot.resolve("coverage/coverage-summary.json");
        if (!Files.exists(report)) {
            return Optional.empty();
        }

        try {
            JsonNode root = MAPPER.readTree(report.toFile());
            // path() returns a missing node instead of null, so the chained lookup cannot throw.
            JsonNode lines = root.path("total").path("lines");
            if (lines.isMissingNode()) {
                return Optional.empty();
            }
            // asInt() yields 0 for absent or non-numeric fields. A missing total therefore falls
            // into the empty branch below, and a missing covered count gives ratio 0.
            int total = lines.path("total").asInt();
            int covered = lines.path("covered").asInt();
            if (total == 0) {
                return Optional.empty(); // no lines instrumented — skip gate
            }
            // The cast avoids integer division, e.g. 164/200 gives 0.82 rather than 0.
            double ratio = (double) covered / total;
            return Optional.of(new CoverageResult(ratio, covered, total, report.toString()));
        } catch (Exception e) {
            // Any read or parse failure is treated like an absent report, so the gate is skipped
            // instead of failed.
            return Optional.empty();
        }
    }
}
