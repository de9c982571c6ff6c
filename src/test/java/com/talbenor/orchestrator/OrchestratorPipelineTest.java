/*
 * Runs OrchestratorPipeline directly, once with the mock plan provider and code generator and once
 * with the LLM parts against FakeOpenAi. Answers to every human checkpoint come from a prepared
 * byte stream, read in order, so each test's answer string fixes the path through the run. The LLM
 * runs record every prompt the fake receives and every message the pipeline posts, so tests can
 * check what reached the model.
 */
package com.talbenor.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbenor.orchestrator.audit.AuditLog;
import com.talbenor.orchestrator.checkpoint.HumanCheckpoint;
import com.talbenor.orchestrator.metrics.LlmMetricsListener;
import com.talbenor.planning.clarification.TicketClarifierFactory;
import com.talbenor.planning.provider.LlmCodeGeneratorFactory;
import com.talbenor.planning.provider.MockCodeGenerator;
import com.talbenor.planning.provider.MockPlanProvider;
import com.talbenor.planning.provider.RagLlmPlanProviderFactory;
import com.talbenor.planning.rag.CodebaseIndexerFactory;
import com.talbenor.shared.model.TargetContextSummary;
import com.talbenor.shared.model.TicketDetails;

import dev.langchain4j.model.chat.ChatModel;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrchestratorPipelineTest {

    /**
     * The null description becomes an empty string inside TicketDetails.
     */
    private static final TicketDetails TICKET = new TicketDetails("T-1", "Add status endpoint", null, "Task", "Medium");
    private static final TargetContextSummary CONTEXT =
            new TargetContextSummary("Spring Boot", "com.example", null, null, null, "");
    private static final String CONTROLLER = "src/main/java/com/example/StatusController.java";
    private static final String NEW_CONTROLLER = "@RestController\nclass StatusController {\n"
            + "    @GetMapping(\"/status\") String status() { return \"up\"; }\n}\n";
    /**
     * Planning reply: one operation whose only file is CONTROLLER, a relative path inside the
     * project, so it passes plan validation.
     */
    private static final String PLAN = """
            {"intentType":"EXECUTION_REQUEST","confidence":0.9,"executionPlan":{"summary":"Add GET /status",
             "operations":[{"intent":"Add a status endpoint","affectedFiles":["%s"],"rationale":"Asked for"}]}}"""
            .formatted(CONTROLLER);
    /**
     * Clarifier reply with one open question; the clarifying test supplies its answer.
     */
    private static final String CLARIFICATION = """
            INTERPRETATION
            Add a status endpoint to StatusController.

            OPEN QUESTIONS
            - Which path should it answer on?
            """;

    @TempDir
    Path dir;
    Path project;
    /**
     * Filled by the fake's reply function with each prompt it receives.
     */
    final List<String> prompts = new ArrayList<>();
    /**
     * Receives whatever the pipeline posts through posted::add.
     */
    final List<String> posted = new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        // Each test gets its own audit directory under its own TempDir.
        System.setProperty("sdlc.auditDir", dir.resolve("audit").toString());
        project = Files.createDirectories(dir.resolve("project"));
    }

    private AuditLog run(String answers) {
        OrchestratorPipeline pipeline = new OrchestratorPipeline(new MockPlanProvider(), new MockCodeGenerator(),
                project, null, null, new HumanCheckpoint(new ByteArrayInputStream(answers.getBytes())),
                Optional::empty);
        // Keeps the run from touching git in a directory that is not a repository.
        pipeline.setNoGit(true);
        return pipeline.execute(TICKET, CONTEXT);
    }

    /** Joins the LLM parts as Main does, against an OpenAI-shaped server that answers by prompt. */
    private AuditLog llmRun(boolean clarify, String answers) throws Exception {
        // The RAG index cache lives under ~/.sdlc/index.
        System.setProperty("user.home", dir.toString());
        // An existing controller, so the generated content must replace it rather than create it.
        Files.createDirectories(project.resolve(CONTROLLER).getParent());
        Files.writeString(project.resolve(CONTROLLER), "@RestController\nclass StatusController {}\n");
        // The code generation reply is a JSON map from project path to the file's full new
        // content.
        String code = new ObjectMapper().writeValueAsString(Map.of(CONTROLLER, NEW_CONTROLLER));
        try (FakeOpenAi llm = new FakeOpenAi(prompt -> {
            prompts.add(prompt);
            // The first matching phrase wins; any prompt that is neither a clarifier nor a
            // planning prompt gets the code reply.
            return prompt.contains("interpreting a Jira ticket") ? CLARIFICATION
                    : prompt.contains("structured execution plan") ? PLAN
                    : code;
        })) {
            // The same listener is given to the model and the pipeline, which is how token counts
            // reach the audit.
            LlmMetricsListener metrics = new LlmMetricsListener();
            ChatModel model = llm.model(metrics);
            OrchestratorPipeline pipeline = new OrchestratorPipeline(
                    RagLlmPlanProviderFactory.create(project, model,
                            CodebaseIndexerFactory.EmbeddingStrategy.HASH_LOCAL, CodebaseIndexerFactory.OLLAMA_DEFAULT_URL),
                    LlmCodeGeneratorFactory.create(model), project,
                    clarify ? TicketClarifierFactory.create(model) : null, posted::add,
                    new HumanCheckpoint(new ByteArrayInputStream(answers.getBytes())), Optional::empty);
            pipeline.setNoGit(true);
            pipeline.setMetricsListener(metrics);
            // Runs inside the try so the fake server stays up until execute returns.
            return pipeline.execute(TICKET, CONTEXT);
        }
    }

    @Test
    void approvedRunSucceedsAndWritesTheAudit() throws Exception {
        // Two yes answers; the rejection test shows the first one answers the plan checkpoint.
        AuditLog audit = run("y\ny\n");

        assertEquals(AuditLog.PipelineOutcome.SUCCESS, audit.getOutcome());
        assertTrue(Files.readString(audit.getAuditFilePath()).contains("\"outcome\" : \"SUCCESS\""));
    }

    @Test
    void rejectedPlanStopsTheRun() {
        // A single no at the plan checkpoint ends the run before any code is generated or written.
        assertEquals(AuditLog.PipelineOutcome.REJECTED_BY_HUMAN, run("n\n").getOutcome());
    }

    @Test
    void llmRunWritesTheGeneratedFileAndRecordsTokens() throws Exception {
        AuditLog audit = llmRun(false, "y\ny\n");

        assertEquals(AuditLog.PipelineOutcome.SUCCESS, audit.getOutcome());
        assertEquals(NEW_CONTROLLER, Files.readString(project.resolve(CONTROLLER)));
        // Two model calls, plan and code, each reported 100 and 20 tokens: 2×100 = 200 prompt,
        // 2×20 = 40 completion.
        assertEquals(200, audit.getPromptTokens());
        assertEquals(40, audit.getCompletionTokens());
    }

    @Test
    void clarificationIsPostedAndItsAnswerReachesThePlanningPrompt() throws Exception {
        // /health is the reply to the clarifier's single open question, and the other lines
        // approve the checkpoints.
        AuditLog audit = llmRun(true, "y\n/health\ny\ny\ny\n");

        assertEquals(AuditLog.PipelineOutcome.SUCCESS, audit.getOutcome());
        // The posted text is the clarification with its trailing newline stripped.
        assertEquals(List.of(CLARIFICATION.strip()), posted);
        assertTrue(prompts.stream().anyMatch(p -> p.contains("structured execution plan")
                && p.contains("Q: Which path should it answer on?\nA: /health")), String.join("\n---\n", prompts));
    }
}
