/*
 * Sends a failed run's audit through NotificationDispatcher in two tests: one to a local HTTP
 * server that captures the posted body, and one to a port that nothing listens on. The first test
 * needs a JSON body whose text names the run, its outcome and its branch. The second needs
 * dispatch to return without throwing when the connection fails.
 */
package com.talbenor.orchestrator.notification;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talbenor.orchestrator.audit.AuditLog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class NotificationDispatcherTest {

    private static AuditLog audit() {
        AuditLog audit = new AuditLog("T-1", "Add A");
        audit.fail(AuditLog.PipelineOutcome.EXECUTION_FAILED, "tests failed");
        audit.setGitBranch("feature/T-1");
        return audit;
    }

    @Test
    void postsTheOutcome() throws Exception {
        // The handler thread writes the body and the test thread reads it after dispatch returns.
        AtomicReference<String> body = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/hooks/x", ex -> {
            body.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            new NotificationDispatcher("http://localhost:" + server.getAddress().getPort() + "/hooks/x").dispatch(audit());
        } finally {
            server.stop(0);
        }
        // The body can only be read after the server stops because dispatch finished its POST
        // before returning; on failure, the message prints the whole body.
        assertTrue(body.get().startsWith("{\"text\":\"SDLC run T-1") && body.get().contains("EXECUTION_FAILED")
                && body.get().contains("feature/T-1"), body.get());
    }

    @Test
    void doesNotThrowWhenNothingListens() throws Exception {
        int port;
        // Binding to port 0 and closing the socket at once gives a port that is very likely
        // unused, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/hooks/x";
        assertDoesNotThrow(() -> new NotificationDispatcher(url).dispatch(audit()));
    }
}
