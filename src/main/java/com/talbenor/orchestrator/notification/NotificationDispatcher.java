package com.talbenor.orchestrator.notification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbenor.orchestrator.audit.AuditLog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Posts a short Slack-style message about a finished run to a webhook. Failures are reported on
 * stderr and never thrown, since dispatch runs inside the pipeline.
 */
public class NotificationDispatcher {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String webhookUrl;
    private final HttpClient http = HttpClient.newHttpClient();

    public NotificationDispatcher(String webhookUrl) {
        this.webhookUrl = webhookUrl;
    }

    /** Sends {@code {"text": ...}} naming the ticket, its title, the outcome and branch/PR when set. */
    public void dispatch(AuditLog audit) {
        StringBuilder text = new StringBuilder()
                .append("SDLC run ").append(audit.getTicketId()).append(" — ").append(audit.getTicketTitle())
                .append(": ").append(audit.getOutcome());
        if (audit.getGitBranch() != null) text.append("\nBranch: ").append(audit.getGitBranch());
        if (audit.getPrUrl() != null) text.append("\nPR: ").append(audit.getPrUrl());
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(webhookUrl))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(
                            MAPPER.writeValueAsString(Map.of("text", text.toString()))))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                System.err.println("  ⚠ Notification webhook returned HTTP " + response.statusCode());
            }
        } catch (Exception e) {
            System.err.println("  ⚠ Could not send notification: " + e.getMessage());
        }
    }
}
