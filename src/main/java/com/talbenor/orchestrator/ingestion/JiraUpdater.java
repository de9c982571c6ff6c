package com.talbenor.orchestrator.ingestion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Writes back to a Jira ticket through the REST API v2 with Basic authentication: adds comments
 * and moves the ticket to "In Review".
 */
public class JiraUpdater {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String IN_REVIEW = "In Review";

    private final String baseUrl;
    private final String authHeader;
    private final HttpClient http = HttpClient.newHttpClient();

    public JiraUpdater(String baseUrl, String user, String apiToken) {
        this.baseUrl = baseUrl;
        this.authHeader = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + apiToken).getBytes(StandardCharsets.UTF_8));
    }

    /** Adds {@code text} as a comment on the issue. */
    public void addComment(String issueKey, String text) throws IOException {
        send("POST", issuePath(issueKey) + "/comment", Map.of("body", text));
    }

    /**
     * Moves the issue through the transition whose name or target status is "In Review", ignoring
     * case.
     *
     * @return the name of the transition taken, or null when none matches
     */
    public String transitionToInReview(String issueKey) throws IOException {
        JsonNode transitions = MAPPER.readTree(send("GET", issuePath(issueKey) + "/transitions", null))
                .path("transitions");
        for (JsonNode t : transitions) {
            String name = t.path("name").asText("");
            if (name.equalsIgnoreCase(IN_REVIEW) || t.path("to").path("name").asText("").equalsIgnoreCase(IN_REVIEW)) {
                send("POST", issuePath(issueKey) + "/transitions",
                        Map.of("transition", Map.of("id", t.path("id").asText())));
                return name;
            }
        }
        return null;
    }

    private String issuePath(String issueKey) {
        return baseUrl + "/rest/api/2/issue/" + issueKey;
    }

    /** Sends one request; a non-2xx answer throws an IOException naming the status. */
    private String send(String method, String url, Object body) throws IOException {
        HttpRequest.BodyPublisher publisher = body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Authorization", authHeader)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .method(method, publisher)
                .build();
        try {
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Jira " + method + " " + url + " returned HTTP " + response.statusCode());
            }
            return response.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Jira request interrupted", e);
        }
    }
}
