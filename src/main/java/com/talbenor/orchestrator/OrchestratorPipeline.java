/*
 * Drives one ticket from request to committed change: an optional clarification step, plan
 * generation by a PlanProvider, plan validation, an optional role check, a human plan review, code
 * generation by a CodeGenerator, a dry-run stop or human diff review, writing files, an optional
 * git branch, verification, commit, pull request and Jira transition. Every step writes into one
 * AuditLog created per execute call, and each exit sets an outcome on it, prints it and returns it
 * rather than propagating exceptions. Optional collaborators live in mutable fields that are
 * skipped while null, so they must be set before execute runs. Notifications go out on the failure
 * exits and on success, but not after a human rejection, a dry run, a non-executable intent or the
 * catch-all handler.
 */
package com.talbenor.orchestrator;

import com.talbenor.orchestrator.audit.AuditLog;
import com.talbenor.orchestrator.checkpoint.HumanCheckpoint;
import com.talbenor.orchestrator.execution.DiffApplier;
import com.talbenor.orchestrator.execution.GitBranchManager;
import com.talbenor.orchestrator.execution.GitHubPrCreator;
import com.talbenor.orchestrator.ingestion.JiraUpdater;
import com.talbenor.orchestrator.metrics.LlmMetricsListener;
import com.talbenor.orchestrator.notification.NotificationDispatcher;
import com.talbenor.orchestrator.scanner.ProjectType;
import com.talbenor.orchestrator.validator.PlanValidator;
import com.talbenor.orchestrator.verification.CoverageResult;
import com.talbenor.orchestrator.verification.VerificationException;
import com.talbenor.orchestrator.verification.VerifierFactory;
import com.talbenor.planning.clarification.TicketClarification;
import com.talbenor.planning.clarification.TicketClarifier;
import com.talbenor.shared.model.CodeGenRequest;
import com.talbenor.shared.model.ExecutionPlan;
import com.talbenor.shared.model.GeneratedDiff;
import com.talbenor.shared.model.PlanOperation;
import com.talbenor.shared.model.PlanProviderResult;
import com.talbenor.shared.model.PlanRequest;
import com.talbenor.shared.model.TargetContextSummary;
import com.talbenor.shared.model.TicketDetails;
import com.talbenor.shared.provider.CodeGenerator;
import com.talbenor.shared.provider.CodeGeneratorException;
import com.talbenor.shared.provider.PlanProvider;
import com.talbenor.shared.provider.PlanProviderException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrchestratorPipeline {

    /**
     * Used only for error and warning detail; user-facing progress goes straight to System.out and
     * System.err.
     */
    private static final Logger log = LoggerFactory.getLogger(OrchestratorPipeline.class);

    private final PlanProvider planProvider;
    private final CodeGenerator codeGenerator;
    private final PlanValidator planValidator;
    private final HumanCheckpoint humanCheckpoint;
    private final Path projectRoot;
    private final TicketClarifier clarifier;
    private final Consumer<String> jiraCommentPoster;
    /**
     * Not final because setVerifier can replace the one chosen at construction.
     */
    private Verifier verifier;

    /**
     * When true, no GitBranchManager is created, so the commit and PR steps are skipped as well,
     * since both need a recorded branch.
     */
    private boolean noGit = false;
    /**
     * When true, execute stops after printing the display diff: both LLM calls still run, but
     * checkpoint 2 and every write are skipped.
     */
    private boolean dryRun = false;
    private JiraUpdater jiraUpdater = null;
    private GitHubPrCreator gitHubPrCreator = null;
    private LlmMetricsListener metricsListener = null;
    private NotificationDispatcher notificationDispatcher = null;
    /**
     * Copied into the audit as plan and code approver only after the matching checkpoint is
     * approved; null leaves both unset.
     */
    private String approver = null;
    /**
     * Consulted after validation and before the human plan review; null skips the role check
     * entirely.
     */
    private RoleGate roleGate = null;

    public OrchestratorPipeline(PlanProvider planProvider,
                                 CodeGenerator codeGenerator,
                                 Path projectRoot) {
        // Passing null for the clarifier and the Jira comment poster makes execute skip checkpoint
        // 0 and start with plan generation.
        this(planProvider, codeGenerator, projectRoot, null, null);
    }

    public OrchestratorPipeline(PlanProvider planProvider,
                                 CodeGenerator codeGenerator,
                                 Path projectRoot,
                                 TicketClarifier clarifier,
                                 Consumer<String> jiraCommentPoster) {
        // The receiver of the method reference is evaluated here, so VerifierFactory.create runs
        // once at construction, always with SPRING_BOOT. Each later verify call then reuses that
        // same verifier.
        this(planProvider, codeGenerator, projectRoot, clarifier, jiraCommentPoster,
                new HumanCheckpoint(),
                VerifierFactory.create(projectRoot, ProjectType.SPRING_BOOT)::verify);
    }

    /**
     * Package-private so code in the same package can supply its own checkpoint and verifier. The
     * validator is always built fresh and cannot be injected.
     */
    OrchestratorPipeline(PlanProvider planProvider,
                          CodeGenerator codeGenerator,
                          Path projectRoot,
                          TicketClarifier clarifier,
                          Consumer<String> jiraCommentPoster,
                          HumanCheckpoint humanCheckpoint,
                          Verifier verifier) {
        this.planProvider = planProvider;
        this.codeGenerator = codeGenerator;
        this.projectRoot = projectRoot;
        this.planValidator = new PlanValidator();
        this.humanCheckpoint = humanCheckpoint;
        this.clarifier = clarifier;
        this.jiraCommentPoster = jiraCommentPoster;
        this.verifier = verifier;
    }

    public void setNoGit(boolean noGit) { this.noGit = noGit; }

    public void setDryRun(boolean dryRun) { this.dryRun = dryRun; }

    public void setJiraUpdater(JiraUpdater jiraUpdater) { this.jiraUpdater = jiraUpdater; }

    public void setGitHubPrCreator(GitHubPrCreator gitHubPrCreator) { this.gitHubPrCreator = gitHubPrCreator; }

    void setVerifier(Verifier verifier) { this.verifier = verifier; }

    public void setMetricsListener(LlmMetricsListener listener) { this.metricsListener = listener; }

    public void setNotificationDispatcher(NotificationDispatcher dispatcher) { this.notificationDispatcher = dispatcher; }

    public void setApprover(String approver) { this.approver = approver; }

    /**
     * Forwards straight to the checkpoint held by this pipeline, so it affects every review prompt
     * in later execute calls.
     */
    public void setNonInteractive(boolean nonInteractive) { this.humanCheckpoint.setNonInteractive(nonInteractive); }

    /** Injects the role gate. Optional — when not set, any approver is accepted. */
    public void setRoleGate(RoleGate roleGate) { this.roleGate = roleGate; }

    /**
     * Runs the full orchestration pipeline:
     * <ol>
     *   <li>Optionally generates and gates a ticket clarification (human checkpoint 0)</li>
     *   <li>Generates a plan via the configured LLM provider</li>
     *   <li>Validates the plan</li>
     *   <li>Presents plan for human review (checkpoint 1)</li>
     *   <li>Generates code via CodeGenerator</li>
     *   <li>Shows the generated changes and waits for human diff-gate approval (checkpoint 2)</li>
     *   <li>Applies the generated file contents to disk</li>
     *   <li>Creates a git feature branch and commits changes</li>
     *   <li>Transitions the Jira ticket to In Review</li>
     * </ol>
     *
     * @param ticket           the ticket to implement
     * @param contextSummary   summarised target codebase context
     * @return the audit log for this run
     */
    public AuditLog execute(TicketDetails ticket, TargetContextSummary contextSummary) {
        // A new audit per call; nothing from an earlier run carries over except the configured
        // fields.
        AuditLog audit = new AuditLog(ticket.getId(), ticket.getTitle());
        audit.recordEvent("Pipeline started for ticket: " + ticket);

        try {
            // Starts empty so the plan request always gets a string, even when no clarifier is
            // configured.
            String developerNotes = "";

            // ── Optional Checkpoint 0: clarification ────────────────────────
            if (clarifier != null) {
                System.out.println("\n  Generating ticket clarification...");
                TicketClarification clarification = clarifier.clarify(ticket, contextSummary);
                audit.recordEvent("Ticket clarification generated");

                HumanCheckpoint.CheckpointDecision clarifyDecision =
                        humanCheckpoint.reviewClarification(clarification);

                // Any decision other than APPROVED aborts here, before any LLM plan call, file
                // read or write.
                if (clarifyDecision != HumanCheckpoint.CheckpointDecision.APPROVED) {
                    audit.complete(AuditLog.PipelineOutcome.REJECTED_BY_HUMAN);
                    audit.recordEvent("Clarification rejected by human — pipeline aborted");
                    System.out.println("\n  Clarification rejected. No changes made.");
                    audit.print();
                    return audit;
                }

                audit.recordEvent("Clarification confirmed by human");

                // Collect developer answers to open questions (if any)
                developerNotes = humanCheckpoint.collectOpenQuestionAnswers(clarification);
                // Blank answers add no audit event, but the notes still flow into the plan request
                // below.
                if (!developerNotes.isBlank()) {
                    audit.recordEvent("Developer provided answers to open questions");
                }

                // The Jira prompt is asked only after the clarification itself is approved, and
                // only when a poster was supplied.
                if (jiraCommentPoster != null) {
                    HumanCheckpoint.CheckpointDecision updateDecision =
                            humanCheckpoint.askJiraUpdate();

                    if (updateDecision == HumanCheckpoint.CheckpointDecision.APPROVED) {
                        try {
                            jiraCommentPoster.accept(clarification.getText());
                            System.out.println("  ✓ Clarification posted to Jira.");
                            audit.recordEvent("Clarification posted to Jira");
                        } catch (Exception e) {
                            System.err.println("  ⚠ Could not post to Jira: " + e.getMessage());
                        }
                    }
                }
                System.out.println();
            }

            // ── 1. Generate plan via LLM ─────────────────────────────────────
            audit.recordEvent("Requesting plan from: " + planProvider.getProviderName());
            System.out.println("\n  Generating plan via " + planProvider.getProviderName() + "...");
            PlanRequest request = PlanRequest.builder()
                    .ticketDetails(ticket)
                    .targetContextSummary(contextSummary)
                    .developerNotes(developerNotes)
                    .build();

            // Stage start and end bracket only the provider call; the end is recorded on both the
            // failure and success paths so timing is always closed.
            audit.recordStageStart("planGeneration");
            // Declared outside the try so the result stays usable after the catch, which always
            // returns.
            PlanProviderResult result;
            try {
                result = planProvider.generatePlan(request);
            } catch (PlanProviderException e) {
                audit.recordStageEnd("planGeneration");
                // Metrics are flushed even on failure, so token usage from a failed call still
                // reaches the audit.
                flushMetrics(audit);
                log.error("Plan generation failed", e);
                audit.fail(AuditLog.PipelineOutcome.PLAN_GENERATION_FAILED, e.getMessage());
                audit.recordEvent("Plan generation failed: " + e.getMessage());
                System.err.println("\n  ✗ Plan generation failed: " + e.getMessage());
                dispatch(audit);
                audit.print();
                return audit;
            }
            audit.recordStageEnd("planGeneration");
            flushMetrics(audit);

            // Intent, provider and confidence are recorded before the executability check, so
            // non-executable runs also carry them.
            audit.setIntentType(result.getIntentType());
            audit.setPlanProvider(planProvider.getProviderName());
            audit.setPlanConfidence(result.getConfidence());
            audit.recordEvent("Intent classified as: " + result.getIntentType());

            // ── 2. Handle non-executable intents ────────────────────────────
            if (!result.isExecutable()) {
                // Sets the NON_EXECUTABLE_INTENT outcome itself; this path prints the audit but
                // sends no notification.
                handleNonExecutable(result, audit);
                audit.print();
                return audit;
            }

            // ── 3. Validate plan ─────────────────────────────────────────────
            ExecutionPlan plan = result.getExecutionPlan();
            audit.setExecutionPlan(plan);
            audit.recordEvent("Validating plan...");

            // The plan is stored in the audit before validation, so a rejected plan is still
            // available for inspection.
            PlanValidator.ValidationResult validation = planValidator.validate(plan);
            if (!validation.isValid()) {
                audit.recordValidationErrors(validation.getErrors());
                // For example, two validation errors give the message "Plan failed validation with
                // 2 error(s)".
                audit.fail(AuditLog.PipelineOutcome.REJECTED_BY_VALIDATION,
                        "Plan failed validation with " + validation.getErrors().size() + " error(s)");
                audit.recordEvent("Validation failed — execution blocked");
                System.err.println("\n  ✗ Plan validation failed:");
                validation.printErrors();
                dispatch(audit);
                audit.print();
                return audit;
            }
            audit.recordEvent("Validation passed");

            // ── Checkpoint 0.5: RBAC — enforce approver role ─────────────────
            if (roleGate != null) {
                // The check uses the intent type from the provider result, not anything from the
                // human.
                RoleGate.CheckResult roleCheck = roleGate.check(result.getIntentType());
                if (!roleCheck.allowed()) {
                    audit.fail(AuditLog.PipelineOutcome.REJECTED_BY_RBAC, roleCheck.reason());
                    audit.recordEvent("RBAC check failed: " + roleCheck.reason());
                    System.err.println("\n  ✗ RBAC: " + roleCheck.reason());
                    dispatch(audit);
                    audit.print();
                    return audit;
                }
                // When no requirement applies and no approver role is set, the check passes
                // silently with no audit event.
                if (!roleGate.getApproverRole().isBlank()) {
                    audit.recordEvent("RBAC check passed — approver role: " + roleGate.getApproverRole());
                }
            }

            // ── Checkpoint 1: plan approval ──────────────────────────────────
            audit.recordEvent("Presenting plan to human for review");
            // The full provider result is shown, not only the validated plan.
            HumanCheckpoint.CheckpointDecision planDecision = humanCheckpoint.reviewPlan(result);

            if (planDecision != HumanCheckpoint.CheckpointDecision.APPROVED) {
                audit.complete(AuditLog.PipelineOutcome.REJECTED_BY_HUMAN);
                audit.recordEvent("Plan rejected by human at checkpoint 1");
                System.out.println("\n  Plan rejected. No changes made.");
                audit.print();
                return audit;
            }
            audit.recordEvent("Plan approved by human at checkpoint 1");
            if (approver != null) audit.setPlanApprover(approver);

            // ── 4. Read affected file contents ───────────────────────────────
            audit.recordEvent("Generating code via " + codeGenerator.getGeneratorName() + "...");
            System.out.println("\n  Generating code via " + codeGenerator.getGeneratorName() + "...");

            // Files are read only after plan approval, so a rejected plan never touches the disk.
            Map<String, String> fileContents = readAffectedFiles(plan);
            CodeGenRequest codeGenRequest = new CodeGenRequest(plan, fileContents, contextSummary);

            // ── 5. Generate code via LLM ─────────────────────────────────────
            audit.recordStageStart("codeGeneration");
            GeneratedDiff generatedDiff;
            try {
                // On failure the outcome is EXECUTION_FAILED, the same as a write or verification
                // failure; only the message tells them apart.
                generatedDiff = codeGenerator.generate(codeGenRequest);
            } catch (CodeGeneratorException e) {
                audit.recordStageEnd("codeGeneration");
                flushMetrics(audit);
                log.error("Code generation failed", e);
                audit.fail(AuditLog.PipelineOutcome.EXECUTION_FAILED,
                        "Code generation failed: " + e.getMessage());
                audit.recordEvent("Code generation failed: " + e.getMessage());
                System.err.println("\n  ✗ Code generation failed: " + e.getMessage());
                dispatch(audit);
                audit.print();
                return audit;
            }
            audit.recordStageEnd("codeGeneration");
            flushMetrics(audit);
            // Keys of this map are the file paths later written, staged and reported; values are
            // the generated contents.
            audit.setGeneratedDiff(generatedDiff.getFileContents());

            // ── 6. Generate display diff ─────────────────────────────────────
            DiffApplier diffApplier = new DiffApplier(projectRoot);
            String displayDiff = diffApplier.generateDisplayDiff(generatedDiff);

            if (dryRun) {
                System.out.println("\n" + displayDiff);
                System.out.println("  [DRY RUN] — no changes will be applied");
                audit.complete(AuditLog.PipelineOutcome.DRY_RUN);
                audit.recordEvent("Dry run — pipeline stopped before apply");
                audit.print();
                return audit;
            }

            // ── Checkpoint 2: diff approval gate ────────────────────────────
            audit.recordEvent("Presenting generated code to human for review");
            HumanCheckpoint.CheckpointDecision diffDecision = humanCheckpoint.reviewDiff(displayDiff);

            // Anything but APPROVED ends with ABORTED_AT_DIFF, a different outcome from the plan
            // rejection at checkpoint 1.
            if (diffDecision != HumanCheckpoint.CheckpointDecision.APPROVED) {
                audit.complete(AuditLog.PipelineOutcome.ABORTED_AT_DIFF);
                audit.recordEvent("Execution aborted by human at checkpoint 2 (code review)");
                System.out.println("\n  Execution aborted. No changes made.");
                audit.print();
                return audit;
            }
            audit.recordEvent("Generated code approved by human at checkpoint 2");
            if (approver != null) audit.setCodeApprover(approver);

            // ── 7. Apply file changes ────────────────────────────────────────
            audit.recordEvent("Applying changes...");
            try {
                diffApplier.apply(generatedDiff);
                // The "Written" entries are recorded only after apply returns without throwing.
                for (String filePath : generatedDiff.getFileContents().keySet()) {
                    audit.recordExecutedOperation("Written: " + filePath);
                    System.out.println("  ✓ Written: " + filePath);
                }
            } catch (IOException e) {
                audit.fail(AuditLog.PipelineOutcome.EXECUTION_FAILED,
                        "Failed to write files: " + e.getMessage());
                audit.recordEvent("File write failed: " + e.getMessage());
                System.err.println("\n  ✗ Failed to write files: " + e.getMessage());
                dispatch(audit);
                audit.print();
                return audit;
            }

            // ── 8. Git branch ────────────────────────────────────────────────
            GitBranchManager gitMgr = null;
            if (!noGit) {
                gitMgr = new GitBranchManager(projectRoot);
                // List.copyOf hands the manager an unmodifiable snapshot of the written paths. A
                // null return means no branch, which later disables both commit and PR creation.
                String branch = gitMgr.createBranchAndStage(ticket.getId(),
                        List.copyOf(generatedDiff.getFileContents().keySet()));
                if (branch != null) {
                    audit.setGitBranch(branch);
                    audit.recordEvent("Created git branch and staged changes: " + branch);
                    System.out.println("  ✓ Git branch created: " + branch);
                }
            }

            // ── 8b. Compile and test verification ────────────────────────────
            audit.recordEvent("Running compile and test verification...");
            audit.recordStageStart("verification");
            // Verification runs after the files are written and the branch is made, so a failure
            // returns with the changes on disk and no commit. runVerification has already set the
            // failed outcome.
            if (!runVerification(audit)) {
                audit.recordStageEnd("verification");
                dispatch(audit);
                audit.print();
                return audit;
            }
            audit.recordStageEnd("verification");

            // ── 9. Commit changes ────────────────────────────────────────────
            if (gitMgr != null && audit.getGitBranch() != null) {
                String sha = gitMgr.commit(ticket.getId(), ticket.getTitle());
                if (sha != null) {
                    audit.setGitCommitSha(sha);
                    audit.recordEvent("Committed changes: " + sha);
                    System.out.println("  ✓ Committed: " + sha);
                }
            }

            // ── 9b. GitHub PR creation ────────────────────────────────────────
            if (gitHubPrCreator != null && audit.getGitBranch() != null) {
                gitHubPrCreator.create(ticket.getId(), ticket.getTitle(), audit.getGitBranch())
                        .ifPresent(prUrl -> {
                            audit.setPrUrl(prUrl);
                            audit.recordEvent("GitHub PR created: " + prUrl);
                            System.out.println("  ✓ PR created: " + prUrl);
                        });
            }

            // ── 10. Transition Jira ticket ───────────────────────────────────
            audit.complete(AuditLog.PipelineOutcome.SUCCESS);
            audit.recordEvent("Pipeline completed successfully");
            System.out.println("\n  ✓ Pipeline completed successfully.");
            dispatch(audit);

            if (jiraUpdater != null) {
                try {
                    // A null return means no matching status was found; it is recorded as skipped,
                    // not as a failure.
                    String transitioned = jiraUpdater.transitionToInReview(ticket.getId());
                    if (transitioned != null) {
                        audit.recordEvent("Jira ticket transitioned to " + transitioned);
                    } else {
                        audit.recordEvent("Jira transition skipped — no matching status found");
                    }
                } catch (Exception e) {
                    log.warn("Jira transition failed: {}", e.getMessage());
                    audit.recordEvent("Jira transition failed (non-fatal): " + e.getMessage());
                }
            }

        } catch (Exception e) {
            log.error("Unexpected pipeline failure", e);
            audit.fail(AuditLog.PipelineOutcome.EXECUTION_FAILED, e.getMessage());
            audit.recordEvent("Unexpected failure: " + e.getMessage());
            System.err.println("\n  ✗ Unexpected failure: " + e.getMessage());
        }

        // Reached only after success or the catch-all; every early return prints the audit itself,
        // so each run prints once.
        audit.print();
        return audit;
    }

    /**
     * Copies any accumulated token usage from the metrics listener into the audit log.
     */
    private void flushMetrics(AuditLog audit) {
        // Called once after each LLM stage, on both success and failure, with whatever totals the
        // listener holds at that moment.
        if (metricsListener != null) {
            audit.recordLlmUsage(metricsListener.getModelName(),
                    metricsListener.getPromptTokens(),
                    metricsListener.getCompletionTokens());
        }
    }

    /** Dispatches the audit to the notification dispatcher if one is configured. */
    private void dispatch(AuditLog audit) {
        // Without a dispatcher, every dispatch call is a no-op and the pipeline behaves the same
        // otherwise.
        if (notificationDispatcher != null) notificationDispatcher.dispatch(audit);
    }

    /**
     * Reads the current contents of all files referenced in the plan's operations.
     * Files that don't exist yet or can't be read are returned as empty strings.
     */
    private Map<String, String> readAffectedFiles(ExecutionPlan plan) {
        // Insertion order keeps paths in the order they first appear across the operations.
        Map<String, String> contents = new LinkedHashMap<>();
        // The base is made absolute and normalized so the startsWith check below compares like
        // with like.
        Path base = projectRoot.toAbsolutePath().normalize();

        for (PlanOperation op : plan.getOperations()) {
            for (String relPath : op.getAffectedFiles()) {
                // A path named by several operations is read once; the first read wins.
                if (contents.containsKey(relPath)) continue; // already read

                // Normalizing removes "..", so for example "../secret.txt" resolves above the root
                // and fails the check below. An absolute path that lies outside the root fails the
                // check the same way.
                Path file = base.resolve(relPath).normalize();
                if (!file.startsWith(base)) {
                    log.warn("Affected file {} lies outside the project root; not read", relPath);
                    // Out-of-root paths still get an entry, as empty content, so the code
                    // generator sees every path the plan named.
                    contents.put(relPath, "");
                    continue;
                }
                try {
                    // A missing file reads as empty, which is how new files reach the generator.
                    // Files.readString decodes as UTF-8, and bad bytes raise an IOException caught
                    // below.
                    String content = Files.exists(file) ? Files.readString(file) : "";
                    contents.put(relPath, content);
                } catch (IOException e) {
                    log.warn("Could not read affected file {}: {}", relPath, e.getMessage());
                    contents.put(relPath, "");
                }
            }
        }

        return contents;
    }

    /**
     * Handles non-executable intent types.
     * Presents the provider's analysis and stops the pipeline.
     * No code changes occur.
     */
    private void handleNonExecutable(PlanProviderResult result, AuditLog audit) {
        // The outcome is set here, so the caller only prints the audit and returns.
        audit.complete(AuditLog.PipelineOutcome.NON_EXECUTABLE_INTENT);
        audit.recordEvent("Non-executable intent — no code changes will occur");

        // The banner is 70 "=" characters above and below the provider's analysis text.
        System.out.println("\n" + "=".repeat(70));
        System.out.println("  ANALYSIS RESULT — " + result.getIntentType());
        System.out.println("=".repeat(70));
        System.out.println();
        System.out.println(result.getAnalysisProposal());
        System.out.println();
        System.out.println("  No code changes were made.");
        System.out.println("=".repeat(70));
    }

    /**
     * Runs the configured verifier (compile and tests) and records the result in the audit log.
     * Returns true if verification passes; false on any failure.
     */
    private boolean runVerification(AuditLog audit) {
        // This message and the event text below are fixed, whatever verifier was configured.
        System.out.println("  Running: mvn compile test...");
        try {
            // Returning normally means verification passed; an empty Optional just means no
            // coverage data, not a failure.
            Optional<CoverageResult> coverage = verifier.verify();
            audit.recordEvent("Verification passed: mvn compile test");
            coverage.ifPresent(r -> {
                audit.recordCoverage(r.getPercent(), r.getCoveredLines(), r.getTotalLines(), r.getReportPath());
                // For example, percent 85 with 170 of 200 lines gives "Coverage gate passed: 85%
                // (170/200 lines)"; %% prints a literal percent sign.
                audit.recordEvent(String.format("Coverage gate passed: %d%% (%d/%d lines)",
                        r.getPercent(), r.getCoveredLines(), r.getTotalLines()));
            });
            System.out.println("  ✓ Compile and tests passed.");
            return true;
        } catch (VerificationException e) {
            audit.fail(AuditLog.PipelineOutcome.EXECUTION_FAILED,
                    "Verification failed (exit code " + e.getExitCode() + ")");
            audit.recordEvent("Verification failed: " + e.getMessage());
            System.err.println("\n  ✗ Compile or tests failed (exit code " + e.getExitCode() + "):");
            System.err.println(e.getOutput());
            return false;
        } catch (Exception e) {
            log.error("Could not invoke Maven", e);
            audit.fail(AuditLog.PipelineOutcome.EXECUTION_FAILED,
                    "Could not invoke Maven: " + e.getMessage());
            audit.recordEvent("Verification error: " + e.getMessage());
            System.err.println("\n  ✗ Could not invoke Maven: " + e.getMessage());
            return false;
        }
    }

    /**
     * Functional interface for the verification step (compile + test + optional coverage).
     * The default implementation comes from {@link VerifierFactory}.
     */
    @FunctionalInterface
    interface Verifier {
        /**
         * Declared to throw Exception so any implementation can throw checked exceptions;
         * runVerification treats VerificationException separately and everything else as an
         * invocation error.
         */
        Optional<CoverageResult> verify() throws Exception;
    }
}
