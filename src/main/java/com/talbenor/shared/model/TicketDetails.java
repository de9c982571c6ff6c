package com.talbenor.shared.model;

/**
 * The ticket being implemented: id, title, description, type and priority.
 */
public class TicketDetails {

    private final String id;
    private final String title;
    private final String description;
    private final String type;
    private final String priority;

    public TicketDetails(String id, String title, String description, String type, String priority) {
        this.id = id;
        this.title = title;
        // Never null, so prompt builders can call isBlank() on the description directly.
        this.description = description != null ? description : "";
        this.type = type != null ? type : "";
        this.priority = priority != null ? priority : "";
    }

    public String getId() { return id; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getType() { return type; }

    public String getPriority() { return priority; }

    @Override
    public String toString() {
        // For example "PROJ-1: Add status endpoint".
        return id + ": " + title;
    }
}
