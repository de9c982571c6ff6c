package com.talbenor.orchestrator.checkpoint;

import com.talbenor.planning.clarification.TicketClarification;
import com.talbenor.shared.model.ExecutionPlan;
import com.talbenor.shared.model.PlanOperation;
import com.talbenor.shared.model.PlanProviderResult;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

/**
 * Human approval checkpoints for the orchestration pipeline.
 *
 * <p>Three checkpoints are defined:</p>
 * <ul>
 *   <li><strong>Checkpoint 0</strong> — ticket clarification review:
 *       shows the interpretation of the ticket and asks open questions</li>
 *   <li><strong>Checkpoint 1</strong> — plan review:
 *       shows the plan operations for approval</li>
 *   <li><strong>Checkpoint 2</strong> — diff review:
 *       shows the diff for approval</li>
 * </ul>
 */
public class HumanCheckpoint {

    /** Possible decisions a human can make at a checkpoint. */
    public enum CheckpointDecision {
        /** The checkpoint was approved and execution should continue. */
        APPROVED,

        /** The checkpoint was declined and execution should be aborted. */
        ABORT
    }

    /**
     * One scanner serves every prompt, so each read consumes the next input line in order.
     */
    private final Scanner scanner;
    /** When {@code true}, prompts are suppressed and all checkpoints auto-approve. */
    private boolean nonInteractive = false;

    /**
     * Creates a {@code HumanCheckpoint} that reads from {@code System.in}.
     */
    public HumanCheckpoint() {
        this.scanner = new Scanner(System.in);
    }

    /**
     * Creates a {@code HumanCheckpoint} that reads from the given input stream.
     *
     * @param in the input stream to read prompts from
     */
    public HumanCheckpoint(InputStream in) {
        this.scanner = new Scanner(in);
    }

    /**
     * Enables non-interactive mode: all checkpoints auto-approve without prompting.
     *
     * @param nonInteractive {@code true} to suppress prompts
     */
    public void setNonInteractive(boolean nonInteractive) {
        this.nonInteractive = nonInteractive;
    }

    /**
     * Displays the clarification of the ticket and asks the user to confirm it.
     *
     * <p>Called at Checkpoint 0.</p>
     *
     * @param clarification the clarification of the ticket
     * @return APPROVED if the interpretation looks correct, ABORT otherwise
     */
    public CheckpointDecision reviewClarification(TicketClarification clarification) {
        System.out.println("\n" + "=".repeat(70));
        System.out.println("  TICKET CLARIFICATION — Checkpoint 0");
        System.out.println("=".repeat(70));
        System.out.println();
        System.out.println(clarification.getText());
        System.out.println();
        System.out.println("-".repeat(70));
        // The banner and clarification are printed even when non-interactive. Only the prompt is
        // skipped.
        if (nonInteractive) {
            System.out.println("  NON-INTERACTIVE: auto-approving clarification");
            return CheckpointDecision.APPROVED;
        }
        System.out.print("  Does this interpretation look correct? [y]es / [n]o (abort) : ");
        return readDecision();
    }

    /**
     * Asks open questions from the clarification and collects the user's answers.
     *
     * <p>If the clarification contains no open questions, or non-interactive mode is
     * set, returns {@code ""} immediately.</p>
     *
     * @param clarification the clarification whose open questions should be answered
     * @return formatted "Q: / A:" block, or an empty string when nothing was answered
     */
    public String collectOpenQuestionAnswers(TicketClarification clarification) {
        List<String> questions = clarification.getOpenQuestions();
        // In non-interactive mode no input is read, so no line is taken from the scanner.
        if (questions.isEmpty() || nonInteractive) {
            return "";
        }
        System.out.println();
        System.out.println("  OPEN QUESTIONS — answer each or press Enter to skip:");
        StringBuilder sb = new StringBuilder();
        for (String question : questions) {
            System.out.println("  > " + question);
            System.out.print("    Answer: ");
            // Blank answers are dropped, and their questions do not appear in the result. nextLine
            // throws if the input is exhausted.
            String answer = scanner.nextLine().trim();
            if (!answer.isEmpty()) {
                sb.append("Q: ").append(question).append("\n");
                sb.append("A: ").append(answer).append("\n\n");
            }
        }
        // strip drops the blank line left after the last answer pair.
        return sb.toString().strip();
    }

    /**
     * Asks whether to post the clarification as a Jira comment.
     *
     * <p>Always returns {@link CheckpointDecision#ABORT} when {@link #nonInteractive}
     * is set.</p>
     *
     * @return APPROVED if the user wants to post, ABORT to skip
     */
    public CheckpointDecision askJiraUpdate() {
        // Unlike the review checkpoints, non-interactive mode declines here, so nothing is posted.
        // ABORT means skip at this prompt.
        if (nonInteractive) {
            return CheckpointDecision.ABORT;
        }
        System.out.print("  Post this clarification as a Jira comment? [y]es / [s]kip : ");
        // Any reply other than y or yes, an empty line included, counts as skip.
        String input = scanner.nextLine().trim().toLowerCase();
        return switch (input) {
            case "y", "yes" -> CheckpointDecision.APPROVED;
            default -> CheckpointDecision.ABORT;
        };
    }

    /**
     * Display the plan at Checkpoint 1 and ask the user to approve or abort.
     *
     * @param result the provider result containing the execution plan
     * @return APPROVED if the user accepts the plan, ABORT otherwise
     */
    public CheckpointDecision reviewPlan(PlanProviderResult result) {
        ExecutionPlan plan = result.getExecutionPlan();

        System.out.println("\n" + "=".repeat(70));
        System.out.println("  PLAN REVIEW — Human Checkpoint 1 of 2");
        System.out.println("=".repeat(70));
        System.out.println();
        System.out.println("  Intent   : " + result.getIntentType());
        // Confidence is shown as a fraction scaled to a whole percentage, e.g. 0.87 prints "87%".
        System.out.println("  Confidence: " + String.format("%.0f%%", result.getConfidence() * 100.0));
        System.out.println("  Provider : " + result.getMetadata());
        System.out.println();

        if (result.hasWarnings()) {
            System.out.println("  ⚠ WARNINGS:");
            result.getWarnings().forEach(w -> System.out.println("    - " + w));
            System.out.println();
        }

        System.out.println("  SUMMARY:");
        System.out.println("    " + plan.getSummary());
        System.out.println();

        System.out.println("  OPERATIONS (" + plan.getOperationCount() + "):");
        // Operations are numbered from 1 for display.
        for (int i = 0; i < plan.getOperations().size(); i++) {
            PlanOperation op = plan.getOperations().get(i);
            System.out.println("    [" + (i + 1) + "] " + op.getIntent());
            if (!op.getAffectedFiles().isEmpty()) {
                System.out.println("         files: " + op.getAffectedFiles());
            }
            // Rationale must be non-null here. Blank rationales are not printed.
            if (!op.getRationale().isBlank()) {
                System.out.println("         rationale: " + op.getRationale());
            }
            System.out.println();
        }

        if (!plan.getConstraints().isEmpty()) {
            System.out.println("  CONSTRAINTS:");
            plan.getConstraints().forEach(c -> System.out.println("    - " + c));
            System.out.println();
        }

        System.out.println("-".repeat(70));
        if (nonInteractive) {
            System.out.println("  NON-INTERACTIVE: auto-approving plan");
            return CheckpointDecision.APPROVED;
        }
        System.out.print("  Approve this plan? [y]es / [n]o (abort) : ");
        return readDecision();
    }

    /**
     * Display the diff at Checkpoint 2 and ask the user to approve the changes.
     *
     * @param diffOutput the diff string to review
     * @return APPROVED if the user accepts the changes, ABORT otherwise
     */
    public CheckpointDecision reviewDiff(String diffOutput) {
        System.out.println("\n" + "=".repeat(70));
        System.out.println("  DIFF REVIEW — Human Checkpoint 2 of 2");
        System.out.println("=".repeat(70));
        System.out.println();
        System.out.println(diffOutput);
        System.out.println();
        System.out.println("-".repeat(70));
        if (nonInteractive) {
            System.out.println("  NON-INTERACTIVE: auto-approving diff");
            return CheckpointDecision.APPROVED;
        }
        System.out.print("  Execute these changes? [y]es / [n]o (abort) : ");
        return readDecision();
    }

    /**
     * Input is trimmed and lower-cased. Anything except y or yes, an empty line included, aborts.
     */
    private CheckpointDecision readDecision() {
        String input = scanner.nextLine().trim().toLowerCase();
        return switch (input) {
            case "y", "yes" -> CheckpointDecision.APPROVED;
            default -> CheckpointDecision.ABORT;
        };
    }
}
