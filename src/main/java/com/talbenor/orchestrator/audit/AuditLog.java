/*
 * Collects everything known about one pipeline run for a ticket and reports it at the end, both as
 * a console summary and as a pretty-printed JSON file. Callers feed it through the setters and
 * record methods while the run progresses, then call complete or fail to stamp the end time and
 * wall-clock duration, then call print. print always ends by calling writeToFile, which builds an
 * ordered map of the run, writes it to auditDir(), and also saves it to the static shared
 * repository when one has been set. If print comes before complete or fail, the summary shows a
 * null completion time and the file name is stamped with the current time instead.
 */
package com.talbenor.orchestrator.audit;

import com.talbenor.shared.model.ExecutionPlan;
import com.talbenor.shared.model.IntentType;
import com.talbenor.shared.model.PlanOperation;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the full lifecycle of a single pipeline run:
 * <ul>
 *   <li>Plan metadata (intent, provider, confidence, summary)</li>
 *   <li>LLM-generated diff (arbitrary path → content)</li>
 *   <li>Git branch / commit / PR URL</li>
 *   <li>Approver names</li>
 *   <li>Per-stage wall-clock durations</li>
 *   <li>LLM token counts and estimated cost USD</li>
 * </ul>
 *
 * <p>Prints a clean summary to stdout and writes a structured JSON record to
 * {@code ~/.sdlc/audit/<ticketId>-<timestamp>.json} (or the directory given by
 * the {@code sdlc.auditDir} system property).
 */
public class AuditLog {

    /**
     * Final state of a run, stored via complete or fail and written into the JSON as its name()
     * string.
     */
    public enum PipelineOutcome {
        SUCCESS,
        REJECTED_BY_VALIDATION,
        REJECTED_BY_HUMAN,
        REJECTED_BY_RBAC,
        ABORTED_AT_DIFF,
        EXECUTION_FAILED,
        PLAN_GENERATION_FAILED,
        NON_EXECUTABLE_INTENT,
        DRY_RUN
    }

    /**
     * Fixed-width local-time stamp used in file names, so names for one ticket sort
     * lexicographically in time order, which AuditLogReader.showAudit depends on.
     */
    private static final DateTimeFormatter TIMESTAMP_FMT =
        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Approximate USD cost per 1 000 tokens (input / output).
    // Used for rough cost estimation only.
    private static final Map<String, double[]> PRICE_PER_1K = Map.of(
        "claude-sonnet-4-6",         new double[]{0.003,    0.015},
        "claude-opus-4-7",           new double[]{0.015,    0.075},
        "claude-haiku-4-5-20251001", new double[]{0.00025,  0.00125},
        "gpt-4o",                    new double[]{0.005,    0.015},
        "gpt-4o-mini",               new double[]{0.00015,  0.0006}
    );

    /**
     * ticketId is sanitised only when building the file name; the raw value is what is printed and
     * stored in the record.
     */
    private final String ticketId;
    private final String ticketTitle;
    private final Instant startedAt;
    /**
     * Stays null until complete or fail runs; writeToFile and print both read it.
     */
    private Instant completedAt;

    private IntentType intentType;
    private String planProvider;
    private double planConfidence;
    private ExecutionPlan executionPlan;
    private PipelineOutcome outcome;
    /**
     * These three lists only grow, and writeToFile puts the lists themselves into the record map
     * rather than copies.
     */
    private final List<String> validationErrors = new ArrayList<>();
    private final List<String> executedOperations = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private String failureReason;

    private String gitBranch;
    private String gitCommitSha;
    private String prUrl;
    private String planApprover;
    private String codeApprover;
    private Path auditFilePath;

    /**
     * Maps a file path to its generated content, and is serialised as-is under "generatedDiff".
     */
    private Map<String, String> generatedDiff;

    /**
     * Static, so one repository serves every AuditLog in the JVM; while it is null, records go
     * only to the local file.
     */
    private static AuditRepository sharedRepository;

    public static void setSharedRepository(AuditRepository repo) {
        sharedRepository = repo;
    }

    private Integer coveragePercent;
    private Integer coveredLines;
    private Integer totalLines;
    private String coverageReportPath;

    /**
     * Start times are kept apart from durations so that a stage with no matching end call never
     * shows up among the printed or saved durations.
     */
    private final Map<String, Long> stageStartMs = new LinkedHashMap<>();
    private final Map<String, Long> stageDurationsMs = new LinkedHashMap<>();
    /**
     * Stays 0 until complete or fail, and print hides the wall-clock line while it is 0.
     */
    private long wallClockMs = 0;
    private int promptTokens = 0;
    private int completionTokens = 0;
    private String llmModel = "";
    /**
     * Recomputed on each LLM usage call from the running token totals, never added up call by
     * call.
     */
    private double estimatedCostUsd = 0.0;

    /**
     * The start time is taken at construction, so the wall clock covers everything from creation
     * until complete or fail.
     */
    public AuditLog(String ticketId, String ticketTitle) {
        this.ticketId = ticketId;
        this.ticketTitle = ticketTitle;
        this.startedAt = Instant.now();
    }

    /**
     * Each event gets an ISO-8601 instant prefix, so the event list shows the order and timing of
     * steps.
     */
    public void recordEvent(String event) {
        events.add("[" + Instant.now() + "] " + event);
    }

    /**
     * Appends rather than replaces, so errors from several validation passes build up in one list.
     */
    public void recordValidationErrors(List<String> errors) {
        validationErrors.addAll(errors);
    }

    public void recordExecutedOperation(String description) {
        executedOperations.add(description);
    }

    /**
     * complete and fail differ only in that fail also keeps a reason; calling either again
     * replaces the outcome, end time and duration.
     */
    public void complete(PipelineOutcome outcome) {
        this.outcome = outcome;
        this.completedAt = Instant.now();
        this.wallClockMs = completedAt.toEpochMilli() - startedAt.toEpochMilli();
    }

    public void fail(PipelineOutcome outcome, String reason) {
        this.outcome = outcome;
        this.failureReason = reason;
        this.completedAt = Instant.now();
        this.wallClockMs = completedAt.toEpochMilli() - startedAt.toEpochMilli();
    }

    public void setIntentType(IntentType intentType) { this.intentType = intentType; }
    public void setPlanProvider(String planProvider) { this.planProvider = planProvider; }
    public void setPlanConfidence(double planConfidence) { this.planConfidence = planConfidence; }
    public void setExecutionPlan(ExecutionPlan executionPlan) { this.executionPlan = executionPlan; }
    public void setGitBranch(String gitBranch) { this.gitBranch = gitBranch; }
    public void setGitCommitSha(String gitCommitSha) { this.gitCommitSha = gitCommitSha; }
    public void setPrUrl(String prUrl) { this.prUrl = prUrl; }
    public void setPlanApprover(String approver) { this.planApprover = approver; }
    public void setCodeApprover(String approver) { this.codeApprover = approver; }
    public void setGeneratedDiff(Map<String, String> diff) { this.generatedDiff = diff; }

    /**
     * Boxed fields stay null until this is called, and a null coveragePercent is what tells print
     * and writeToFile to leave out the coverage section.
     */
    public void recordCoverage(int percent, int covered, int total, String reportPath) {
        this.coveragePercent = percent;
        this.coveredLines = covered;
        this.totalLines = total;
        this.coverageReportPath = reportPath;
    }

    /**
     * Starting a stage again with the same name replaces its start time, so only the latest start
     * counts.
     */
    public void recordStageStart(String stage) {
        stageStartMs.put(stage, System.currentTimeMillis());
    }

    /**
     * An end with no matching start is silently ignored; a second end for a stage overwrites the
     * earlier duration.
     */
    public void recordStageEnd(String stage) {
        Long start = stageStartMs.get(stage);
        if (start != null) stageDurationsMs.put(stage, System.currentTimeMillis() - start);
    }

    /**
     * Tokens add up across calls, but the model name is replaced each time, so the cost is the
     * running totals priced at the latest model's rate.
     */
    public void recordLlmUsage(String model, int prompt, int completion) {
        this.llmModel = model != null ? model : "";
        this.promptTokens += prompt;
        this.completionTokens += completion;
        // Example: a model priced {0.005, 0.015} after 2000 prompt and 1000 completion tokens
        // costs 2 × 0.005 + 1 × 0.015 = 0.025 USD. For a model missing from the table, the
        // previous estimate stays unchanged.
        double[] price = PRICE_PER_1K.get(llmModel);
        if (price != null) {
            this.estimatedCostUsd = promptTokens / 1000.0 * price[0] + completionTokens / 1000.0 * price[1];
        }
    }

    /**
     * Optional fields are printed only when set, and the method ends by writing the JSON file, so
     * every call to print also produces a file.
     */
    public void print() {
        System.out.println("\n" + "=".repeat(70));
        System.out.println("  AUDIT LOG");
        System.out.println("=".repeat(70));
        System.out.println("  Ticket ID  : " + ticketId);
        System.out.println("  Title      : " + ticketTitle);
        System.out.println("  Started    : " + startedAt);
        System.out.println("  Completed  : " + completedAt);
        System.out.println("  Outcome    : " + outcome);

        if (intentType != null) System.out.println("  Intent     : " + intentType);
        if (planProvider != null) System.out.println("  Provider   : " + planProvider);
        // Confidence is read as a fraction, so 0.85 prints as "85%"; a value of 0 or below is left
        // out.
        if (planConfidence > 0) System.out.println("  Confidence : " + String.format("%.0f%%", planConfidence * 100));
        if (executionPlan != null) System.out.println("  Plan       : " + executionPlan.getSummary());
        if (gitBranch != null) System.out.println("  Git Branch : " + gitBranch);
        if (gitCommitSha != null) System.out.println("  Git Commit : " + gitCommitSha);
        if (prUrl != null) System.out.println("  PR URL     : " + prUrl);
        if (planApprover != null) System.out.println("  Plan Appr. : " + planApprover);
        if (codeApprover != null) System.out.println("  Code Appr. : " + codeApprover);

        if (coveragePercent != null) {
            System.out.printf("  Coverage   : %d%% (%d/%d lines) [%s]%n",
                coveragePercent, coveredLines, totalLines, coverageReportPath);
        }

        if (!validationErrors.isEmpty()) {
            System.out.println("\n  VALIDATION ERRORS:");
            validationErrors.forEach(e -> System.out.println("    - " + e));
        }

        if (!executedOperations.isEmpty()) {
            System.out.println("\n  EXECUTED OPERATIONS:");
            executedOperations.forEach(op -> System.out.println("    ✓ " + op));
        }

        if (failureReason != null) {
            System.out.println("\n  FAILURE REASON: " + failureReason);
        }

        if (!events.isEmpty()) {
            System.out.println("\n  EVENTS:");
            events.forEach(e -> System.out.println("    " + e));
        }

        // The model, token and cost lines sit inside this block, so they are not printed when
        // there is neither a wall-clock time nor any stage duration.
        if (wallClockMs > 0 || !stageDurationsMs.isEmpty()) {
            System.out.println("\n  METRICS:");
            if (wallClockMs > 0) System.out.printf("    Wall clock : %.2fs%n", wallClockMs / 1000.0);
            stageDurationsMs.forEach((stage, ms) ->
                System.out.printf("    %-16s: %.2fs%n", stage, ms / 1000.0));
            if (!llmModel.isEmpty()) System.out.println("    LLM model  : " + llmModel);
            if (promptTokens > 0 || completionTokens > 0)
                System.out.printf("    Tokens     : %d in / %d out%n", promptTokens, completionTokens);
            if (estimatedCostUsd > 0)
                System.out.printf("    Est. cost  : $%.4f USD%n", estimatedCostUsd);
        }

        System.out.println("=".repeat(70));

        writeToFile();
    }

    /** The folder audits are written to: the sdlc.auditDir system property, else ~/.sdlc/audit. */
    public static Path auditDir() {
        // Re-read on every call, so changing the property at runtime redirects later writes and
        // reads.
        String auditDirProp = System.getProperty("sdlc.auditDir");
        return auditDirProp != null
            ? Path.of(auditDirProp)
            : Path.of(System.getProperty("user.home"), ".sdlc", "audit");
    }

    /**
     * True when {@code file} is named as writeToFile names a record of the ticket with this
     * sanitised id, "<safeId>-<yyyyMMdd>-<HHmmss>.json", so "T-1" does not take "T-1-2"'s files.
     */
    public static boolean isRecordFileOf(Path file, String safeId) {
        // safeId holds only letters, digits, "_" and "-", none of which has a special meaning in a
        // regex outside a character class, so it can be joined straight into the pattern.
        return file.getFileName().toString().matches(safeId + "-\\d{8}-\\d{6}\\.json");
    }

    private void writeToFile() {
        try {
            Path auditDir = auditDir();
            Files.createDirectories(auditDir);

            // With completedAt set, repeated prints resolve to the same file name and overwrite
            // it; otherwise each print uses the current second.
            Instant ts = completedAt != null ? completedAt : Instant.now();
            // Every character outside [a-zA-Z0-9_-] becomes "_", e.g. "AB/12 x" → "AB_12_x", which
            // keeps the id inside one file name and usable as a regex in isRecordFileOf.
            String safeId = ticketId.replaceAll("[^a-zA-Z0-9_-]", "_");
            auditFilePath = auditDir.resolve(safeId + "-" + TIMESTAMP_FMT.format(ts) + ".json");

            // LinkedHashMap keeps the keys in insertion order, so the JSON fields come out in the
            // order written here.
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("ticketId", ticketId);
            record.put("ticketTitle", ticketTitle);
            // Null-valued keys are still added, so readers see the field with a null value rather
            // than no field at all.
            record.put("startedAt", startedAt != null ? startedAt.toString() : null);
            record.put("completedAt", ts.toString());
            record.put("outcome", outcome != null ? outcome.name() : null);
            record.put("intentType", intentType != null ? intentType.name() : null);
            record.put("planProvider", planProvider);
            record.put("planConfidence", planConfidence);
            record.put("planSummary", executionPlan != null ? executionPlan.getSummary() : null);

            // Each operation is flattened into a plain map so that only intent, rationale and
            // affected files get serialised.
            if (executionPlan != null) {
                List<Map<String, Object>> ops = new ArrayList<>();
                for (PlanOperation op : executionPlan.getOperations()) {
                    Map<String, Object> opMap = new LinkedHashMap<>();
                    opMap.put("intent", op.getIntent());
                    opMap.put("rationale", op.getRationale());
                    opMap.put("affectedFiles", op.getAffectedFiles());
                    ops.add(opMap);
                }
                record.put("planOperations", ops);
                record.put("planConstraints", executionPlan.getConstraints());
                record.put("planValidationRequirements", executionPlan.getValidationRequirements());
            }

            record.put("generatedDiff", generatedDiff);
            record.put("gitBranch", gitBranch);
            record.put("gitCommitSha", gitCommitSha);
            record.put("prUrl", prUrl);
            record.put("planApprover", planApprover);
            record.put("codeApprover", codeApprover);

            if (coveragePercent != null) {
                Map<String, Object> coverage = new LinkedHashMap<>();
                coverage.put("percent", coveragePercent);
                coverage.put("covered", coveredLines);
                coverage.put("total", totalLines);
                coverage.put("reportPath", coverageReportPath);
                record.put("coverage", coverage);
            }

            // These lists are written whether or not they are empty, so the JSON always has all
            // three arrays.
            record.put("executedOperations", executedOperations);
            record.put("events", events);
            record.put("validationErrors", validationErrors);
            record.put("failureReason", failureReason);

            // Metrics are nested under one key; AuditLogReader.showMetrics reads them back from
            // "metrics".
            Map<String, Object> metrics = new LinkedHashMap<>();
            metrics.put("wallClockMs", wallClockMs);
            metrics.put("stageDurationsMs", stageDurationsMs);
            metrics.put("llmModel", llmModel);
            metrics.put("promptTokens", promptTokens);
            metrics.put("completionTokens", completionTokens);
            metrics.put("estimatedCostUsd", estimatedCostUsd);
            record.put("metrics", metrics);

            // The file is written before the repository save, so a repository failure never
            // prevents the local record.
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(auditFilePath.toFile(), record);
            System.out.println("  Audit written: " + auditFilePath);

            if (sharedRepository != null) {
                // The repository id is the file name without ".json", i.e.
                // "<safeId>-<yyyyMMdd>-<HHmmss>".
                String recordId = auditFilePath.getFileName().toString().replace(".json", "");
                try {
                    sharedRepository.save(recordId, record);
                } catch (Exception e) {
                    // Any exception from the repository is reduced to a warning, so print never
                    // fails because of the shared store.
                    System.err.println("  Warning: could not save audit to shared DB: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            // Failing to create the directory or write the file is also reported only as a
            // warning; auditFilePath may still hold the path that was attempted.
            System.err.println("  Warning: could not write audit log: " + e.getMessage());
        }
    }

    // Getters
    public String getTicketId() { return ticketId; }
    public String getTicketTitle() { return ticketTitle; }
    public PipelineOutcome getOutcome() { return outcome; }
    /**
     * Callers get read-only views that still reflect later events and operations.
     */
    public List<String> getEvents() { return Collections.unmodifiableList(events); }
    public List<String> getExecutedOperations() { return Collections.unmodifiableList(executedOperations); }
    public String getGitBranch() { return gitBranch; }
    public String getGitCommitSha() { return gitCommitSha; }
    public String getPrUrl() { return prUrl; }
    public String getPlanApprover() { return planApprover; }
    public String getCodeApprover() { return codeApprover; }
    public Instant getStartedAt() { return startedAt; }
    public Instant getCompletedAt() { return completedAt; }
    public Path getAuditFilePath() { return auditFilePath; }
    public long getWallClockMs() { return wallClockMs; }
    public int getPromptTokens() { return promptTokens; }
    public int getCompletionTokens() { return completionTokens; }
    public String getLlmModel() { return llmModel; }
    public double getEstimatedCostUsd() { return estimatedCostUsd; }
    public Map<String, Long> getStageDurationsMs() { return Collections.unmodifiableMap(stageDurationsMs); }
}
