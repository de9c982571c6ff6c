/*
 * Runs JiraUpdater against a local HTTP server that serves only the transitions path of issue T-1.
 * A GET returns the JSON handed to jira(), and each POST is recorded in posted as its
 * Authorization header plus its body. The tests compare the returned transition name and what was
 * posted, so they show that a lowercase "in review" target status still matches and that nothing
 * is posted when no transition matches.
 */
package com.talbenor.orchestrator.ingestion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JiraUpdaterTest {

    /**
     * One entry per POST, in arrival order; JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> posted = new ArrayList<>();
    private HttpServer server;

    private JiraUpdater jira(String transitionsJson) throws Exception {
        // Port 0 lets the system pick a free port, which the updater's base URL then reads back
        // from the bound address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/rest/api/2/issue/T-1/transitions", ex -> {
            byte[] body = ex.getRequestMethod().equals("GET")
                    ? transitionsJson.getBytes(StandardCharsets.UTF_8) : new byte[0];
            if (ex.getRequestMethod().equals("POST")) {
                posted.add(ex.getRequestHeaders().getFirst("Authorization") + " "
                        + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // Length -1 tells the server there is no response body, which is what a POST gets
            // here.
            ex.sendResponseHeaders(body.length == 0 ? 204 : 200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return new JiraUpdater("http://localhost:" + server.getAddress().getPort(), "bot", "secret");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void takesTheInReviewTransition() throws Exception {
        JiraUpdater jira = jira("""
                {"transitions":[{"id":"11","name":"Start","to":{"name":"In Progress"}},
                                {"id":"31","name":"Send to review","to":{"name":"in review"}}]}""");

        assertEquals("Send to review", jira.transitionToInReview("T-1"));
        // Transition 31 is the one whose target status reads "in review"; the body names only its
        // id, and the header is the exact Basic value expected for the constructor's credentials.
        assertEquals(List.of("Basic Ym90OnNlY3JldA== {\"transition\":{\"id\":\"31\"}}"), posted);
    }

    @Test
    void returnsNullWhenNoTransitionMatches() throws Exception {
        JiraUpdater jira = jira("{\"transitions\":[{\"id\":\"11\",\"name\":\"Done\",\"to\":{\"name\":\"Done\"}}]}");

        assertNull(jira.transitionToInReview("T-1"));
        // No matching target status means no POST at all, not just a null result.
        assertEquals(List.of(), posted);
    }
}
