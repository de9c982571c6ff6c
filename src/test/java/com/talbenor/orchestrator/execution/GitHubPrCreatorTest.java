/*
 * Tests GitHubPrCreator against a local bare repository as origin and a local HTTP server
 * answering the pull request call. A successful call must push the branch, send a bearer token and
 * a JSON body, and return the html_url from the response; an error status yields an empty
 * Optional.
 */
package com.talbenor.orchestrator.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitHubPrCreatorTest {

    @TempDir
    Path dir;

    /**
     * Holds the Authorization header and body joined by a space; atomic because the handler runs
     * on the server's thread.
     */
    private final AtomicReference<String> request = new AtomicReference<>();
    private HttpServer server;

    /** A project on feature/T-1 whose origin is a local bare repository, and an API answering {@code status}. */
    private GitHubPrCreator creator(int status, String answer) throws Exception {
        Path origin = dir.resolve("origin.git");
        // A bare repository can accept the push of feature/T-1.
        GitBranchManagerTest.git(dir, "init", "-q", "--bare", origin.toString());
        Path repo = GitBranchManagerTest.initRepo(dir.resolve("repo"));
        GitBranchManagerTest.git(repo, "remote", "add", "origin", origin.toString());
        GitBranchManagerTest.git(repo, "checkout", "-q", "-b", "feature/T-1");

        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The path carries the owner/name string passed to the constructor below.
        server.createContext("/repos/acme/app/pulls", ex -> {
            request.set(ex.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Arguments: project, API base URL, owner/name, token and base branch.
        return new GitHubPrCreator(repo, "http://localhost:" + server.getAddress().getPort(), "acme/app", "tok", "main");
    }

    @AfterEach
    void stop() {
        // Each test starts its own server in creator(), so each one is stopped here.
        server.stop(0);
    }

    @Test
    void pushesTheBranchAndReturnsThePrUrl() throws Exception {
        GitHubPrCreator creator = creator(201, "{\"number\":4,\"html_url\":\"https://example.test/acme/app/pull/4\"}");

        assertEquals(Optional.of("https://example.test/acme/app/pull/4"), creator.create("T-1", "Add A", "feature/T-1"));
        // startsWith fixes the field order: title, then head, then base.
        assertTrue(request.get().startsWith("Bearer tok {\"title\":\"T-1: Add A\",\"head\":\"feature/T-1\",\"base\":\"main\""),
                request.get());
        // The push succeeded if origin's feature/T-1 points at the local HEAD commit.
        assertEquals(GitBranchManagerTest.git(dir.resolve("repo"), "rev-parse", "HEAD"),
                GitBranchManagerTest.git(dir.resolve("origin.git"), "rev-parse", "feature/T-1"));
    }

    @Test
    void returnsEmptyOnAnHttpError() throws Exception {
        GitHubPrCreator creator = creator(422, "{\"message\":\"Validation Failed\"}");

        // A 422 answer yields an empty Optional rather than an exception.
        assertEquals(Optional.empty(), creator.create("T-1", "Add A", "feature/T-1"));
    }
}
