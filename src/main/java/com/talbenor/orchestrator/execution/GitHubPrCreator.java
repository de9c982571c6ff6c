package com.talbenor.orchestrator.execution;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Pushes the feature branch to {@code origin} and opens a pull request through the GitHub REST
 * API. Every failure is reported on stderr and yields an empty result; nothing is thrown.
 */
public class GitHubPrCreator {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final GitBranchManager git;
    private final String apiUrl;
    private final String repo;
    private final String token;
    private final String baseBranch;
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * @param repo       repository as {@code owner/name}
     * @param baseBranch branch the pull request merges into
     */
    public GitHubPrCreator(Path projectRoot, String apiUrl, String repo, String token, String baseBranch) {
        this.git = new GitBranchManager(projectRoot);
        this.apiUrl = apiUrl;
        this.repo = repo;
        this.token = token;
        this.baseBranch = baseBranch;
    }

    /**
     * Pushes {@code branch} and opens a pull request titled {@code <ticketId>: <title>}.
     *
     * @return the pull request's {@code html_url}, or empty on any failure
     */
    public Optional<String> create(String ticketId, String title, String branch) {
        if (git.git("push", "-u", "origin", branch) == null) {
            System.err.println("  ⚠ Could not push " + branch + " to origin — no PR created");
            return Optional.empty();
        }
        try {
            Map<String, String> body = new LinkedHashMap<>();
            body.put("title", ticketId + ": " + title);
            body.put("head", branch);
            body.put("base", baseBranch);
            body.put("body", "Generated for " + ticketId + " and approved through the SDLC pipeline checkpoints.");

            HttpRequest request = HttpRequest.newBuilder(URI.create(apiUrl + "/repos/" + repo + "/pulls"))
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/vnd.github+json")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 201) {
                System.err.println("  ⚠ GitHub PR creation failed (HTTP " + response.statusCode() + "): "
                        + response.body());
                return Optional.empty();
            }
            String url = MAPPER.readTree(response.body()).path("html_url").asText("");
            return url.isEmpty() ? Optional.empty() : Optional.of(url);
        } catch (Exception e) {
            System.err.println("  ⚠ GitHub PR creation failed: " + e.getMessage());
            return Optional.empty();
        }
    }
}
