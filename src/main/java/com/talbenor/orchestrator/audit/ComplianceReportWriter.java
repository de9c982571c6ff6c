/*
 * Turns stored per-ticket audit JSON records into SOC2 and HIPAA compliance reports, as plain text
 * or as PDF. Each public method picks a file-name suffix and a writer, then hands off to one of
 * four helpers. The single-ticket helpers find the greatest matching record for a ticket and write
 * one report named after the sanitized ticket id. The batch helpers read every JSON file in the
 * directory, optionally skip records completed before a cutoff date, and write one report per
 * audit file. Text is produced by the two builder methods; PDF writing is delegated to
 * CompliancePdfExporter.
 */
package com.talbenor.orchestrator.audit;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Generates human-readable compliance documents from stored audit records.
 *
 * <p>Four formats:
 * <ul>
 *   <li>SOC2 text   ({@code <ticket-id>-report.txt})  — CC6.2, CC6.6, CC7.2, CC8.1</li>
 *   <li>HIPAA text  ({@code <ticket-id>-hipaa.txt})  — §164.308, §164.312</li>
 *   <li>SOC2 PDF    ({@code <ticket-id>-report.pdf})  — formatted PDF</li>
 *   <li>HIPAA PDF   ({@code <ticket-id>-hipaa.pdf})  — formatted PDF</li>
 * </ul>
 *
 * <p>Source data is the per-ticket audit JSON found in the audit directory.
 */
public class ComplianceReportWriter {

    /**
     * One shared mapper for all reads. Records are parsed into a plain Map, so JSON numbers arrive
     * as Number subclasses and objects as nested Maps, which is what the builders' casts and
     * pattern matches expect.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * All members are static, so the class is never instantiated.
     */
    private ComplianceReportWriter() {}

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Reads the most recent audit record for {@code ticketId} and writes a SOC2 report.
     *
     * @param ticketId  ticket to report on
     * @param auditDir  source audit directory ({@code ~/.sdlc/audit/})
     * @param reportDir output directory
     * @return path to the written report, or empty if no audit record was found
     */
    public static Optional<Path> exportReport(String ticketId, Path auditDir, Path reportDir) throws IOException {
        // The suffix becomes the report file name after the sanitized ticket id, and buildReport
        // turns the parsed record into the text that is written.
        return exportLatest(ticketId, auditDir, reportDir, "-report.txt", ComplianceReportWriter::buildReport);
    }

    /**
     * Reads the most recent audit record for {@code ticketId} and writes a HIPAA report.
     *
     * @param ticketId  ticket to report on
     * @param auditDir  source audit directory ({@code ~/.sdlc/audit/})
     * @param reportDir output directory
     * @return path to the written report, or empty if no audit record was found
     */
    public static Optional<Path> exportHipaaReport(String ticketId, Path auditDir, Path reportDir)
            throws IOException {
        // Same lookup as the SOC2 export, but named with the HIPAA suffix and built by
        // buildHipaaReport.
        return exportLatest(ticketId, auditDir, reportDir, "-hipaa.txt",
            ComplianceReportWriter::buildHipaaReport);
    }

    /**
     * Writes a SOC2 report for every audit JSON in {@code auditDir} whose
     * ticket was completed on or after {@code since}.
     */
    public static List<Path> exportAll(Path auditDir, Path reportDir, LocalDate since)
            throws IOException {
        // Passing a null since disables date filtering, so every readable audit JSON gets a
        // report.
        return exportAllWith(auditDir, reportDir, since, "-report.txt", ComplianceReportWriter::buildReport);
    }

    /**
     * Writes a HIPAA report for every audit JSON on or after {@code since}.
     */
    public static List<Path> exportAllHipaa(Path auditDir, Path reportDir, LocalDate since)
            throws IOException {
        return exportAllWith(auditDir, reportDir, since, "-hipaa.txt",
            ComplianceReportWriter::buildHipaaReport);
    }

    // ── PDF public API ────────────────────────────────────────────────────────

    /**
     * Reads the most recent audit record for {@code ticketId} and writes a SOC2 PDF report.
     *
     * @return path to the written PDF, or empty if no audit record was found
     */
    public static Optional<Path> exportPdfReport(String ticketId, Path auditDir, Path reportDir)
            throws IOException {
        return exportPdfLatest(ticketId, auditDir, reportDir, "-report.pdf",
            CompliancePdfExporter::exportSoc2);
    }

    /**
     * Reads the most recent audit record for {@code ticketId} and writes a HIPAA PDF report.
     *
     * @return path to the written PDF, or empty if no audit record was found
     */
    public static Optional<Path> exportHipaaPdfReport(String ticketId, Path auditDir, Path reportDir)
            throws IOException {
        return exportPdfLatest(ticketId, auditDir, reportDir, "-hipaa.pdf",
            CompliancePdfExporter::exportHipaa);
    }

    /**
     * Writes a SOC2 PDF report for every audit JSON in {@code auditDir} on or after {@code since}.
     */
    public static List<Path> exportAllPdf(Path auditDir, Path reportDir, LocalDate since)
            throws IOException {
        return exportAllPdfWith(auditDir, reportDir, since, "-report.pdf",
            CompliancePdfExporter::exportSoc2);
    }

    /**
     * Writes a HIPAA PDF report for every audit JSON in {@code auditDir} on or after {@code since}.
     */
    public static List<Path> exportAllHipaaPdf(Path auditDir, Path reportDir, LocalDate since)
            throws IOException {
        return exportAllPdfWith(auditDir, reportDir, since, "-hipaa.pdf",
            CompliancePdfExporter::exportHipaa);
    }

    // ── PDF shared helpers ────────────────────────────────────────────────────

    @FunctionalInterface
    private interface PdfFileWriter {
        /**
         * Lets exportSoc2 and exportHipaa be passed as method references; each receives the parsed
         * record and the target path and does the writing itself.
         */
        void write(Map<String, Object> record, Path reportFile) throws IOException;
    }

    private static Optional<Path> exportPdfLatest(
            String ticketId, Path auditDir, Path reportDir, String suffix, PdfFileWriter writer)
            throws IOException {

        // Every character other than ASCII letters, digits, underscore and hyphen becomes an
        // underscore, e.g. "AB/12 x" gives "AB_12_x". The same value is used both to match audit
        // files and to name the output.
        String safeId = ticketId.replaceAll("[^a-zA-Z0-9_-]", "_");
        Optional<Path> match;
        // A listing failure, such as a missing audit directory, yields an empty result instead of
        // an exception.
        try (Stream<Path> files = Files.list(auditDir)) {
            // Picks the greatest matching path in lexicographic order. Only "<id>-<yyyyMMdd>-
            // <HHmmss>.json" matches, so a ticket whose id starts with "<id>-" is not picked.
            match = files
                .filter(p -> p.toString().endsWith(".json"))
                .filter(p -> AuditLog.isRecordFileOf(p, safeId))
                .max(Comparator.naturalOrder());
        } catch (IOException e) {
            return Optional.empty();
        }

        // No record for this ticket: nothing is read, and reportDir is not created.
        if (match.isEmpty()) return Optional.empty();

        // Unlike the listing step, a parse failure here is not caught and reaches the caller as an
        // IOException.
        Map<String, Object> record = MAPPER.readValue(match.get().toFile(), Map.class);
        Files.createDirectories(reportDir);
        // The name depends only on the ticket id, so exporting the same ticket again overwrites
        // the earlier file, e.g. "PROJ-7" gives "PROJ-7-report.pdf".
        Path reportFile = reportDir.resolve(safeId + suffix);
        writer.write(record, reportFile);
        return Optional.of(reportFile);
    }

    private static List<Path> exportAllPdfWith(
            Path auditDir, Path reportDir, LocalDate since, String suffix, PdfFileWriter writer)
            throws IOException {
        // Returning early here also means reportDir is not created when there is no audit
        // directory.
        if (!Files.exists(auditDir)) return List.of();

        List<Path> auditFiles;
        try (Stream<Path> files = Files.list(auditDir)) {
            // Sorting by path makes the processing order, and so the order of the returned list,
            // deterministic.
            auditFiles = files
                .filter(p -> p.toString().endsWith(".json"))
                .sorted()
                .toList();
        } catch (IOException e) {
            return List.of();
        }

        // Created once before the loop, even if every record is later filtered out.
        Files.createDirectories(reportDir);
        List<Path> written = new ArrayList<>();
        for (Path auditFile : auditFiles) {
            try {
                Map<String, Object> record = MAPPER.readValue(auditFile.toFile(), Map.class);
                // A null cutoff skips the date check entirely.
                if (since != null) {
                    String completedAt = (String) record.get("completedAt");
                    // A record with no completedAt is kept, because only a parsed date can exclude
                    // it.
                    if (completedAt != null) {
                        try {
                            // Takes the first ten characters as an ISO yyyy-MM-dd date, so a
                            // timestamp of the form yyyy-MM-ddTHH:mm:ssZ parses to its calendar
                            // day.
                            LocalDate auditDate = LocalDate.parse(completedAt.substring(0, 10));
                            // isBefore is strict, so a record completed on the cutoff day itself
                            // is still exported.
                            if (auditDate.isBefore(since)) continue;
                        } catch (DateTimeParseException | IndexOutOfBoundsException ignored) {
                            // unparseable or too short timestamp — include the record
                        }
                    }
                }
                String name = auditFile.getFileName().toString()
                    .replace(".json", "") + suffix;
                Path reportFile = reportDir.resolve(name);
                // The writer failing throws IOException, which the catch below treats the same as
                // an unreadable input file.
                writer.write(record, reportFile);
                written.add(reportFile);
            } catch (IOException ignored) {
                // skip unreadable audit files
            }
        }
        // Holds only the reports that were actually written, so its size can be smaller than the
        // number of audit files.
        return written;
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private static Optional<Path> exportLatest(
            String ticketId, Path auditDir, Path reportDir, String suffix,
            Function<Map<String, Object>, String> builder) throws IOException {

        // Same sanitization as the PDF lookup, so text and PDF reports for a ticket share a base
        // name.
        String safeId = ticketId.replaceAll("[^a-zA-Z0-9_-]", "_");
        Optional<Path> match;
        // The lookup is the same as the PDF version; only the final write step differs.
        try (Stream<Path> files = Files.list(auditDir)) {
            match = files
                .filter(p -> p.toString().endsWith(".json"))
                .filter(p -> AuditLog.isRecordFileOf(p, safeId))
                .max(Comparator.naturalOrder());
        } catch (IOException e) {
            return Optional.empty();
        }

        if (match.isEmpty()) return Optional.empty();

        Map<String, Object> record = MAPPER.readValue(match.get().toFile(), Map.class);
        Files.createDirectories(reportDir);
        Path reportFile = reportDir.resolve(safeId + suffix);
        // Files.writeString encodes as UTF-8 by default, which keeps the box-drawing rules and
        // section signs intact.
        Files.writeString(reportFile, builder.apply(record));
        return Optional.of(reportFile);
    }

    private static List<Path> exportAllWith(
            Path auditDir, Path reportDir, LocalDate since, String suffix,
            Function<Map<String, Object>, String> builder) throws IOException {
        // Mirrors the PDF batch helper, with the text builder in place of a file writer.
        if (!Files.exists(auditDir)) return List.of();

        List<Path> auditFiles;
        try (Stream<Path> files = Files.list(auditDir)) {
            auditFiles = files
                .filter(p -> p.toString().endsWith(".json"))
                .sorted()
                .toList();
        } catch (IOException e) {
            return List.of();
        }

        Files.createDirectories(reportDir);
        List<Path> written = new ArrayList<>();
        for (Path auditFile : auditFiles) {
            try {
                // Parsing happens inside the try, so a malformed JSON file is skipped instead of
                // aborting the batch.
                Map<String, Object> record = MAPPER.readValue(auditFile.toFile(), Map.class);
                if (since != null) {
                    String completedAt = (String) record.get("completedAt");
                    if (completedAt != null) {
                        try {
                            LocalDate auditDate = LocalDate.parse(completedAt.substring(0, 10));
                            // Skips the write for records completed before the cutoff; the same
                            // strict comparison as the PDF batch.
                            if (auditDate.isBefore(since)) continue;
                        } catch (DateTimeParseException | IndexOutOfBoundsException ignored) {
                            // unparseable or too short timestamp — include the record
                        }
                    }
                }
                String name = auditFile.getFileName().toString()
                    .replace(".json", "") + suffix;
                Path reportFile = reportDir.resolve(name);
                // Building the string cannot throw IOException, so only the write can send control
                // to the catch below.
                Files.writeString(reportFile, builder.apply(record));
                written.add(reportFile);
            } catch (IOException ignored) {
                // skip unreadable audit files
            }
        }
        // Contains one path per successfully written file, in sorted audit-file order.
        return written;
    }

    // ── SOC2 report builder ───────────────────────────────────────────────────

    private static String buildReport(Map<String, Object> r) {
        // Sections are appended in a fixed order: header, ticket, execution, approvals, code
        // changes, optional LLM usage, optional coverage, and the evidence table.
        StringBuilder sb = new StringBuilder();
        // The 65-character rules frame the report and its evidence table.
        String line = "═".repeat(65);
        String thin = "─".repeat(65);

        sb.append(line).append("\n");
        sb.append("SDLC COMPLIANCE REPORT\n");
        // This is the time the report was generated, not the audit time, so two exports of the
        // same record differ in this line.
        sb.append("Generated : ").append(Instant.now()).append("\n");
        sb.append(line).append("\n\n");

        sb.append("TICKET\n");
        // getOrDefault fills in an empty string only when the key is absent; fields that should
        // show a dash when missing or blank go through nvl instead.
        sb.append("  ID      : ").append(r.getOrDefault("ticketId", "")).append("\n");
        sb.append("  Title   : ").append(r.getOrDefault("ticketTitle", "")).append("\n\n");

        sb.append("EXECUTION\n");
        sb.append("  Started    : ").append(r.getOrDefault("startedAt", "")).append("\n");
        sb.append("  Completed  : ").append(r.getOrDefault("completedAt", "")).append("\n");
        Object metricsObj = r.get("metrics");
        // The pattern match only succeeds for a JSON object, so a missing or non-object metrics
        // field drops the duration line.
        if (metricsObj instanceof Map<?, ?> m) {
            Number wc = (Number) m.get("wallClockMs");
            if (wc != null && wc.longValue() > 0) {
                // Milliseconds become seconds with one decimal, e.g. 12345 gives "12.3s"; zero or
                // negative durations are omitted.
                sb.append(String.format("  Duration   : %.1fs%n", wc.longValue() / 1000.0));
            }
        }
        sb.append("  Outcome    : ").append(r.getOrDefault("outcome", "")).append("\n\n");

        sb.append("APPROVALS\n");
        // nvl prints a dash when an approver is missing or blank, so the line is always present.
        sb.append("  Plan approved by : ").append(nvl(r.get("planApprover"))).append("\n");
        sb.append("  Code approved by : ").append(nvl(r.get("codeApprover"))).append("\n\n");

        sb.append("CODE CHANGES\n");
        sb.append("  Git Branch : ").append(nvl(r.get("gitBranch"))).append("\n");
        sb.append("  Git Commit : ").append(nvl(r.get("gitCommitSha"))).append("\n");
        sb.append("  PR URL     : ").append(nvl(r.get("prUrl"))).append("\n\n");

        // LLM usage
        if (metricsObj instanceof Map<?, ?> m) {
            String model = (String) m.get("llmModel");
            Number pt = (Number) m.get("promptTokens");
            Number ct = (Number) m.get("completionTokens");
            Number cost = (Number) m.get("estimatedCostUsd");
            // The whole LLM section is printed only when a non-blank model name is present.
            if (model != null && !model.isBlank()) {
                sb.append("LLM USAGE\n");
                sb.append("  Model  : ").append(model).append("\n");
                // Token counts need both values; %,d adds grouping separators, e.g. 12345 gives
                // "12,345" in an English locale.
                if (pt != null && ct != null) {
                    sb.append(String.format("  Tokens : %,d in / %,d out%n",
                        pt.longValue(), ct.longValue()));
                }
                // Zero or missing cost is omitted; otherwise four decimals are kept, e.g. 0.01234
                // gives "$0.0123".
                if (cost != null && cost.doubleValue() > 0) {
                    sb.append(String.format("  Cost   : $%.4f USD%n", cost.doubleValue()));
                }
                sb.append("\n");
            }
        }

        // Coverage summary
        Object coverageObj = r.get("coverage");
        // The heading appears whenever a coverage object exists, even if none of its fields are
        // present.
        if (coverageObj instanceof Map<?, ?> cov) {
            Number pct = (Number) cov.get("percent");
            Number covered = (Number) cov.get("covered");
            Number total = (Number) cov.get("total");
            Object rp = cov.get("reportPath");
            sb.append("CODE QUALITY\n");
            if (pct != null && covered != null && total != null) {
                // intValue truncates the percentage, e.g. 87.9 prints as 87; %% prints a literal
                // percent sign.
                sb.append(String.format("  Line coverage : %d%% (%,d / %,d lines)%n",
                    pct.intValue(), covered.longValue(), total.longValue()));
            }
            // The report path is printed as given, without checking that it exists.
            if (rp != null) sb.append("  Report source : ").append(rp).append("\n");
            sb.append("\n");
        }

        // These are re-read for the evidence table, using the same nvl dash rule as the approvals
        // section.
        String planApprover = nvl(r.get("planApprover"));
        String codeApprover = nvl(r.get("codeApprover"));

        // SOC2 evidence table
        String outcome    = String.valueOf(r.getOrDefault("outcome", ""));
        // Only the exact, case-sensitive value SUCCESS counts as verified; any other outcome,
        // including a missing one, gives the failed evidence text.
        boolean verified  = "SUCCESS".equals(outcome);
        String buildEvidence;
        if (!verified) {
            buildEvidence = "Not reached / failed";
        } else if (coverageObj instanceof Map<?, ?> cov) {
            Number pct = (Number) cov.get("percent");
            buildEvidence = "Build and tests passed"
                + (pct != null ? "; coverage " + pct.intValue() + "%" : "");
        } else {
            buildEvidence = "Build and tests passed";
        }

        sb.append("SOC2 TYPE II EVIDENCE\n");
        sb.append(thin).append("\n");
        // %-32s and %-24s pad columns to fixed widths but do not truncate, so a longer value
        // shifts the following columns to the right.
        sb.append(String.format("  %-32s  %-24s  %s%n", "Pipeline Stage", "SOC2 Control", "Evidence"));
        // 61 dashes underline the header row inside the two-space indent.
        sb.append("  ").append("-".repeat(61)).append("\n");
        sb.append(String.format("  %-32s  %-24s  %s%n",
            "Plan generation + approval",  "CC6.6 Change Auth.",    "Plan approved by: " + planApprover));
        sb.append(String.format("  %-32s  %-24s  %s%n",
            "Code review + approval",      "CC6.2 Sep. of Duties",  "Code approved by: " + codeApprover));
        sb.append(String.format("  %-32s  %-24s  %s%n",
            "Build verification",          "CC8.1 Testing & QA",    buildEvidence));
        // The evidence text for this row is fixed and does not depend on the record.
        sb.append(String.format("  %-32s  %-24s  %s%n",
            "Audit trail",                 "CC7.2 Audit Trail",     "Written to ~/.sdlc/audit/"));
        sb.append(thin).append("\n\n");

        // The closing rule matches the opening header rule.
        sb.append(line).append("\n");
        sb.append("End of compliance report\n");
        sb.append(line).append("\n");

        return sb.toString();
    }

    // ── HIPAA report builder ──────────────────────────────────────────────────

    private static String buildHipaaReport(Map<String, Object> r) {
        // Follows the same layout rules as buildReport, with HIPAA wording, a wider first column,
        // an extra control row and an attestation block.
        StringBuilder sb = new StringBuilder();
        String line = "═".repeat(65);
        String thin = "─".repeat(65);

        sb.append(line).append("\n");
        sb.append("HIPAA CHANGE MANAGEMENT RECORD\n");
        sb.append("Generated : ").append(Instant.now()).append("\n");
        sb.append(line).append("\n\n");

        sb.append("CHANGE IDENTIFICATION\n");
        sb.append("  Ticket ID   : ").append(r.getOrDefault("ticketId", "")).append("\n");
        sb.append("  Description : ").append(r.getOrDefault("ticketTitle", "")).append("\n");
        // The change type is a fixed label, not read from the record.
        sb.append("  Change Type : Software Modification\n\n");

        sb.append("CHANGE TIMELINE\n");
        sb.append("  Initiated : ").append(r.getOrDefault("startedAt", "")).append("\n");
        sb.append("  Completed : ").append(r.getOrDefault("completedAt", "")).append("\n");
        Object metricsObj = r.get("metrics");
        // Same duration rule as the SOC2 report: printed in seconds with one decimal, and only
        // when positive.
        if (metricsObj instanceof Map<?, ?> m) {
            Number wc = (Number) m.get("wallClockMs");
            if (wc != null && wc.longValue() > 0) {
                sb.append(String.format("  Duration  : %.1fs%n", wc.longValue() / 1000.0));
            }
        }
        sb.append("  Outcome   : ").append(r.getOrDefault("outcome", "")).append("\n\n");

        sb.append("AUTHORIZATION & APPROVAL\n");
        // Both approvers pass through nvl, so missing values appear as a dash.
        sb.append("  Technical plan reviewed and approved by : ").append(nvl(r.get("planApprover"))).append("\n");
        sb.append("  Code changes reviewed and approved by   : ").append(nvl(r.get("codeApprover"))).append("\n\n");

        sb.append("CODE CHANGE DETAILS\n");
        sb.append("  Repository Branch : ").append(nvl(r.get("gitBranch"))).append("\n");
        sb.append("  Commit SHA        : ").append(nvl(r.get("gitCommitSha"))).append("\n");
        sb.append("  Pull Request      : ").append(nvl(r.get("prUrl"))).append("\n\n");

        String outcome = String.valueOf(r.getOrDefault("outcome", ""));
        // The same exact SUCCESS test as the SOC2 report decides both the PASSED label and the
        // evidence text.
        boolean passed  = "SUCCESS".equals(outcome);
        Object coverageObj = r.get("coverage");

        sb.append("TESTING & VERIFICATION\n");
        sb.append("  Build and tests : ").append(passed ? "PASSED" : "FAILED or not reached").append("\n");
        // Unlike the SOC2 report, a missing coverage object is reported explicitly as not recorded
        // instead of the section being left out.
        if (coverageObj instanceof Map<?, ?> cov) {
            Number pct     = (Number) cov.get("percent");
            Number covered = (Number) cov.get("covered");
            Number total   = (Number) cov.get("total");
            Object rp      = cov.get("reportPath");
            // All three numbers must be present for the coverage line; otherwise only the report
            // path, if any, is printed.
            if (pct != null && covered != null && total != null) {
                sb.append(String.format("  Line coverage   : %d%% (%,d / %,d lines)%n",
                    pct.intValue(), covered.longValue(), total.longValue()));
            }
            if (rp != null) sb.append("  Coverage report : ").append(rp).append("\n");
        } else {
            sb.append("  Line coverage   : not recorded\n");
        }
        sb.append("\n");

        String planApprover = nvl(r.get("planApprover"));
        String codeApprover = nvl(r.get("codeApprover"));

        String buildEvidence;
        if (!passed) {
            buildEvidence = "Not reached / failed";
        } else if (coverageObj instanceof Map<?, ?> cov) {
            Number pct = (Number) cov.get("percent");
            buildEvidence = "Tests passed"
                + (pct != null ? "; coverage " + pct.intValue() + "%" : "");
        } else {
            buildEvidence = "Build and tests passed";
        }

        sb.append("HIPAA SECURITY RULE EVIDENCE\n");
        sb.append(thin).append("\n");
        // The first column is 34 characters wide here, two more than in the SOC2 table.
        sb.append(String.format("  %-34s  %-24s  %s%n", "Pipeline Stage", "HIPAA Control", "Evidence"));
        sb.append("  ").append("-".repeat(61)).append("\n");
        sb.append(String.format("  %-34s  %-24s  %s%n",
            "Change authorization",       "§164.308(a)(5) Security",  "Approved by: " + planApprover));
        sb.append(String.format("  %-34s  %-24s  %s%n",
            "Separation of duties",       "§164.308(a)(3) Workforce", "Code reviewed by: " + codeApprover));
        sb.append(String.format("  %-34s  %-24s  %s%n",
            "Build & test verification",  "§164.312(c)(1) Integrity", buildEvidence));
        sb.append(String.format("  %-34s  %-24s  %s%n",
            "Audit trail",                "§164.312(b) Audit Ctrl.",   "Written to ~/.sdlc/audit/"));
        // This row's evidence is fixed text and is printed for every record, whatever approvals it
        // holds.
        sb.append(String.format("  %-34s  %-24s  %s%n",
            "Approval gate enforcement",  "§164.312(a)(1) Access",     "Pipeline enforces dual approval"));
        sb.append(thin).append("\n\n");

        // The attestation repeats the ticket, commit and completion time so it can be read on its
        // own; the commit uses nvl while the other two use getOrDefault.
        sb.append("ATTESTATION\n");
        sb.append("  This record documents a governed software change processed\n");
        sb.append("  through the SDLC Execution Platform in accordance with\n");
        sb.append("  HIPAA Security Rule change management requirements\n");
        sb.append("  (45 CFR Part 164, Subpart C).\n\n");
        sb.append("  Ticket    : ").append(r.getOrDefault("ticketId", "")).append("\n");
        sb.append("  Commit    : ").append(nvl(r.get("gitCommitSha"))).append("\n");
        sb.append("  Completed : ").append(r.getOrDefault("completedAt", "")).append("\n\n");

        // Closing rule and footer mirror the SOC2 report's ending.
        sb.append(line).append("\n");
        sb.append("End of HIPAA change management record\n");
        sb.append(line).append("\n");

        return sb.toString();
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    private static String nvl(Object v) {
        // Null and blank values, after stripping whitespace, both become an em dash, e.g. " main "
        // gives "main" and "   " gives the dash.
        if (v == null) return "—";
        String s = v.toString().strip();
        return s.isBlank() ? "—" : s;
    }
}
