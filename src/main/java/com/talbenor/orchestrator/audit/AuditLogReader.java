/*
 * Reads the JSON audit files from a directory and prints three console views of them: a
 * recent-runs table, one ticket's latest full record, and totals across all runs. Each public
 * method first checks that the directory exists, then gets the ".json" files through auditFiles,
 * which returns an empty list if the directory cannot be listed. Records are parsed with Jackson
 * into plain maps, and a file that cannot be read is skipped or shown with placeholder values
 * instead of stopping the whole listing. The directory is static state that setAuditDir can
 * replace for every method.
 */
package com.talbenor.orchestrator.audit;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Reads and displays audit history from {@code ~/.sdlc/audit/}.
 * All methods are static.
 */
public class AuditLogReader {

    /**
     * Fixed to the home folder at class load; unlike AuditLog.auditDir(), it does not read the
     * sdlc.auditDir property.
     */
    private static Path auditDir = Path.of(System.getProperty("user.home"), ".sdlc", "audit");
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Caps the rows printed by listAudits; showMetrics reads every file regardless.
     */
    private static final int LIST_LIMIT = 20;

    /**
     * Private constructor, since the class is used only through its static methods.
     */
    private AuditLogReader() {}

    /** Override the audit directory. */
    static void setAuditDir(Path dir) {
        // Package-private, and affects every later call, because all methods read this one static
        // field.
        auditDir = dir;
    }

    /** Print a formatted table of the last {@value LIST_LIMIT} audit records. */
    public static void listAudits() {
        if (!Files.exists(auditDir)) {
            System.out.println("  No audit history found. Run a pipeline first.");
            return;
        }

        // The listing keeps only files ending in ".json", with no check on the rest of the name.
        List<Path> files = auditFiles();
        if (files.isEmpty()) {
            System.out.println("  No audit files found in " + auditDir);
            return;
        }

        System.out.println("\n" + "=".repeat(80));
        System.out.printf("  %-15s  %-17s  %-25s  %s%n", "TICKET", "TIMESTAMP", "OUTCOME", "TITLE");
        System.out.println("  " + "-".repeat(76));

        // Sorts by full path in descending order, so rows are grouped by ticket id, and within one
        // ticket the newest timestamp comes first before the 20-row cap applies.
        files.stream()
            .sorted(Comparator.reverseOrder())
            .limit(LIST_LIMIT)
            .forEach(AuditLogReader::printOneLine);

        System.out.println("=".repeat(80));
    }

    /** Print the most recent full audit record for {@code ticketId}. */
    public static void showAudit(String ticketId) {
        if (!Files.exists(auditDir)) {
            System.out.println("  No audit history found.");
            return;
        }

        // Same sanitising as AuditLog, so the prefix matches the stored file names. The timestamp
        // must follow it, so a ticket whose id starts with "<id>-" does not match.
        String safeId = ticketId.replaceAll("[^a-zA-Z0-9_-]", "_");
        // Among one ticket's files, the fixed-width timestamps make the lexicographic maximum the
        // latest run.
        Optional<Path> match = auditFiles().stream()
            .filter(f -> AuditLog.isRecordFileOf(f, safeId))
            .max(Comparator.naturalOrder()); // highest timestamp = most recent

        if (match.isEmpty()) {
            System.out.println("  No audit record found for: " + ticketId);
            return;
        }

        try {
            // Reads into a generic Object only to pretty-print it again, so key order and values
            // are kept as stored.
            Object json = MAPPER.readValue(match.get().toFile(), Object.class);
            System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(json));
        } catch (IOException e) {
            System.err.println("  Failed to read audit file: " + e.getMessage());
        }
    }

    /** Print aggregate metrics across all audit records. */
    public static void showMetrics() {
        if (!Files.exists(auditDir)) {
            System.out.println("  No audit history found. Run a pipeline first.");
            return;
        }
        List<Path> files = auditFiles();
        if (files.isEmpty()) {
            System.out.println("  No audit files found in " + auditDir);
            return;
        }

        // The counters cover only files that parse; files that fail to parse do not count toward
        // total.
        int total = 0;
        int successes = 0;
        Map<String, Integer> outcomeCounts = new LinkedHashMap<>();
        Map<String, Integer> modelCounts  = new LinkedHashMap<>();
        long totalWallMs = 0;
        long wallCount   = 0;
        long totalPromptTokens     = 0;
        long totalCompletionTokens = 0;
        double totalCostUsd = 0.0;
        int coverageSum   = 0;
        int coverageCount = 0;
        // Starting value for the minimum; it is printed only when at least one record had a
        // coverage percent.
        int coverageMin   = Integer.MAX_VALUE;

        for (Path file : files) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> record = MAPPER.readValue(file.toFile(), Map.class);
                total++;

                // A missing key counts as "UNKNOWN", while a key stored as null becomes the string
                // "null".
                String outcome = String.valueOf(record.getOrDefault("outcome", "UNKNOWN"));
                outcomeCounts.merge(outcome, 1, Integer::sum);
                if ("SUCCESS".equals(outcome)) successes++;

                Object metricsObj = record.get("metrics");
                // Records written without a "metrics" map add nothing to the time, token or cost
                // totals.
                if (metricsObj instanceof Map<?, ?> m) {
                    Number wc = (Number) m.get("wallClockMs");
                    // Only positive wall-clock values count toward the average, so unfinished runs
                    // recorded as 0 do not pull it down.
                    if (wc != null && wc.longValue() > 0) { totalWallMs += wc.longValue(); wallCount++; }
                    Number pt = (Number) m.get("promptTokens");
                    if (pt != null) totalPromptTokens += pt.longValue();
                    Number ct = (Number) m.get("completionTokens");
                    if (ct != null) totalCompletionTokens += ct.longValue();
                    Number cost = (Number) m.get("estimatedCostUsd");
                    if (cost != null) totalCostUsd += cost.doubleValue();
                    String model = (String) m.get("llmModel");
                    // Blank model names are skipped, so runs with no LLM usage do not appear under
                    // "Models used".
                    if (model != null && !model.isBlank()) modelCounts.merge(model, 1, Integer::sum);
                }

                Object coverageObj = record.get("coverage");
                if (coverageObj instanceof Map<?, ?> cov) {
                    Number pct = (Number) cov.get("percent");
                    if (pct != null) {
                        // The coverage percent is cut to an int before it is added to the sum and
                        // compared for the minimum.
                        int p = pct.intValue();
                        coverageSum += p;
                        coverageCount++;
                        if (p < coverageMin) coverageMin = p;
                    }
                }
            } catch (IOException ignored) {
                // skip unreadable files
            }
        }

        System.out.println("\n" + "=".repeat(60));
        System.out.println("  PIPELINE METRICS");
        System.out.println("=".repeat(60));
        System.out.printf("  Total runs     : %d%n", total);
        // Guards against division by zero when every file failed to parse, printing 0%.
        System.out.printf("  Successful     : %d (%.0f%%)%n", successes, total > 0 ? successes * 100.0 / total : 0.0);
        outcomeCounts.forEach((k, v) -> {
            // SUCCESS is already shown above; other outcomes are lowercased with "_" turned into
            // spaces, e.g. "REJECTED_BY_HUMAN" → "rejected by human".
            if (!"SUCCESS".equals(k)) System.out.printf("  %-14s : %d%n", k.toLowerCase().replace('_', ' '), v);
        });

        System.out.println();
        if (wallCount > 0)
            System.out.printf("  Avg duration   : %.1fs%n", totalWallMs / wallCount / 1000.0);
        if (totalPromptTokens > 0 || totalCompletionTokens > 0)
            System.out.printf("  Total tokens   : %,d in / %,d out%n", totalPromptTokens, totalCompletionTokens);
        if (totalCostUsd > 0)
            System.out.printf("  Est. total cost: $%.4f USD%n", totalCostUsd);
        if (!modelCounts.isEmpty()) {
            System.out.println();
            System.out.println("  Models used:");
            modelCounts.forEach((model, c) ->
                System.out.printf("    %-30s : %d run(s)%n", model, c));
        }
        if (coverageCount > 0) {
            System.out.println();
            System.out.printf("  Coverage (%d run(s) with gate):%n", coverageCount);
            // Integer average, so sums of 81 and 90 over 2 runs print "85%".
            System.out.printf("    Avg : %d%%%n", coverageSum / coverageCount);
            System.out.printf("    Min : %d%%%n", coverageMin);
        }
        System.out.println("=".repeat(60));
    }

    // -------------------------------------------------------------------------

    private static List<Path> auditFiles() {
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(auditDir)) {
            return files
                .filter(p -> p.toString().endsWith(".json"))
                .toList();
        } catch (IOException e) {
            // A listing error looks like an empty directory to callers.
            return List.of();
        }
    }

    @SuppressWarnings("unchecked")
    private static void printOneLine(Path file) {
        // Filename: <ticketId>-<yyyyMMdd>-<HHmmss>.json
        String name = file.getFileName().toString();
        // The ticket id ends at the second-to-last dash
        int lastDash = name.lastIndexOf('-', name.lastIndexOf('-') - 1);
        // With no earlier dash, lastDash is -1 and the whole file name is shown as the ticket id.
        String ticketId = lastDash > 0 ? name.substring(0, lastDash) : name;
        // The 15 characters before ".json" are the "yyyyMMdd-HHmmss" stamp, printed with a space
        // in place of the dash.
        String timestamp = name.contains("-")
            ? name.substring(name.length() - 20, name.length() - 5).replace('-', ' ')
            : "?";

        String outcome = "?";
        String title = "";
        try {
            Map<String, Object> record = MAPPER.readValue(file.toFile(), Map.class);
            outcome = String.valueOf(record.getOrDefault("outcome", "?"));
            title = String.valueOf(record.getOrDefault("ticketTitle", ""));
        } catch (IOException ignored) {}

        // Underscores in the id are shown as dashes, and titles longer than 40 characters are cut
        // to 37 plus "..." so that each row fits the columns.
        System.out.printf("  %-15s  %-17s  %-25s  %s%n",
            ticketId.replace('_', '-'),
            timestamp,
            outcome,
            title.length() > 40 ? title.substring(0, 37) + "..." : title);
    }
}
