package com.talbenor.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbenor.orchestrator.audit.AuditLog;
import com.talbenor.orchestrator.checkpoint.HumanCheckpoint;
import com.talbenor.planning.provider.MockCodeGenerator;
import com.talbenor.planning.provider.MockPlanProvider;
import com.talbenor.shared.model.TargetContextSummary;
import com.talbenor.shared.model.TicketDetails;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrchestratorPipelineTest {

    @TempDir
    Path dir;

    private AuditLog run(String answers) throws Exception {
        System.setProperty("sdlc.auditDir", dir.resolve("audit").toString());
        Path project = Files.createDirectories(dir.resolve("project"));
        OrchestratorPipeline pipeline = new OrchestratorPipeline(new MockPlanProvider(), new MockCodeGenerator(),
                project, null, null, new HumanCheckpoint(new ByteArrayInputStream(answers.getBytes())),
                Optional::empty);
        pipeline.setNoGit(true);
        TargetContextSummary context = new TargetContextSummary("Spring Boot", "com.example", null, null, null, "");
        return pipeline.execute(new TicketDetails("T-1", "Add status endpoint", null, "Task", "Medium"), context);
    }

    @Test
    void approvedRunSucceedsAndWritesTheAudit() throws Exception {
        AuditLog audit = run("y\ny\n");

        assertEquals(AuditLog.PipelineOutcome.SUCCESS, audit.getOutcome());
        assertTrue(Files.readString(audit.getAuditFilePath()).contains("\"outcome\" : \"SUCCESS\""));
    }

    @Test
    void rejectedPlanStopsTheRun() throws Exception {
        assertEquals(AuditLog.PipelineOutcome.REJECTED_BY_HUMAN, run("n\n").getOutcome());
    }
}
