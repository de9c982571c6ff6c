package com.talbenor.orchestrator.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.talbenor.orchestrator.audit.AuditLog;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class LlmMetricsListenerTest {

    private static final String ANSWER = """
            {"id":"c1","object":"chat.completion","created":1,"model":"gpt-4o-2024-08-06",
             "choices":[{"index":0,"message":{"role":"assistant","content":"ok"},"finish_reason":"stop"}],
             "usage":{"prompt_tokens":10,"completion_tokens":4,"total_tokens":14}}""";

    @Test
    void eachFlushBringsOnlyNewUsageIntoTheAudit() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/v1/chat/completions", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            LlmMetricsListener listener = new LlmMetricsListener();
            ChatModel model = OpenAiChatModel.builder()
                    .baseUrl("http://localhost:" + server.getAddress().getPort() + "/v1")
                    .apiKey("test").modelName("gpt-4o").listeners(List.of(listener)).build();
            AuditLog audit = new AuditLog("T-1", "Add A");

            model.chat("plan");
            model.chat("plan again");
            audit.recordLlmUsage(listener.getModelName(), listener.getPromptTokens(), listener.getCompletionTokens());
            model.chat("code");
            audit.recordLlmUsage(listener.getModelName(), listener.getPromptTokens(), listener.getCompletionTokens());

            assertEquals("gpt-4o", audit.getLlmModel());
            assertEquals(30, audit.getPromptTokens());
            assertEquals(12, audit.getCompletionTokens());
            assertEquals(30 / 1000.0 * 0.005 + 12 / 1000.0 * 0.015, audit.getEstimatedCostUsd(), 1e-9);
        } finally {
            server.stop(0);
        }
    }
}
