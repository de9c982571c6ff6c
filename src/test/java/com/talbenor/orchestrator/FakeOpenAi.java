/*
 * Serves an OpenAI-shaped chat endpoint from the JDK HTTP server so the real OpenAI chat client
 * can run offline: the handler hands the last message's content to the reply function and returns
 * the answer as the only choice. The server starts in the constructor and stays up until close().
 */
package com.talbenor.orchestrator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.talbenor.orchestrator.metrics.LlmMetricsListener;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.openai.OpenAiChatModel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Test helper: an OpenAI-shaped chat endpoint on a free local port. Each call answers the last
 * prompt through {@code reply} and reports 100 prompt and 20 completion tokens.
 */
public final class FakeOpenAi implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;

    public FakeOpenAi(UnaryOperator<String> reply) throws IOException {
        // Port 0 lets the system pick a free port; model() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/v1/chat/completions", ex -> {
            JsonNode messages = JSON.readTree(ex.getRequestBody()).path("messages");
            String answer = reply.apply(messages.get(messages.size() - 1).path("content").asText());
            // The usage block is the same on every call, so N calls add N×100 prompt and N×20
            // completion tokens to any listener.
            byte[] body = JSON.writeValueAsBytes(Map.of("id", "c1", "object", "chat.completion", "created", 1,
                    "model", "gpt-4o-2024-08-06", "choices", List.of(Map.of("index", 0, "finish_reason", "stop",
                            "message", Map.of("role", "assistant", "content", answer))),
                    "usage", Map.of("prompt_tokens", 100, "completion_tokens", 20, "total_tokens", 120)));
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // The declared length must match the bytes written next.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    /** An OpenAI chat model named gpt-4o on this server, reporting to {@code listener}. */
    public ChatModel model(LlmMetricsListener listener) {
        // The base URL ends in /v1 so the client's chat requests land on the /v1/chat/completions
        // context registered above.
        return OpenAiChatModel.builder()
                .baseUrl("http://localhost:" + server.getAddress().getPort() + "/v1")
                .apiKey("test").modelName("gpt-4o").listeners(List.of(listener)).build();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
