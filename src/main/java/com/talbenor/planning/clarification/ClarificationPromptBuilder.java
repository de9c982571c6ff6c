/*
 * Builds the plain-text prompt asking a chat model to restate a ticket in developer terms. The
 * prompt has a fixed order: role lines, ticket fields, a codebase summary from the context, then a
 * reply template with five headings. TicketClarification.getOpenQuestions looks for the exact line
 * OPEN QUESTIONS, so that heading's wording must match on both sides.
 */
package com.talbenor.planning.clarification;

import com.talbenor.shared.model.TargetContextSummary;
import com.talbenor.shared.model.TicketDetails;

class ClarificationPromptBuilder {

    String build(TicketDetails ticket, TargetContextSummary context) {
        var sb = new StringBuilder();

        sb.append("You are a technical analyst interpreting a Jira ticket for a software developer.\n");
        sb.append("The ticket may have been written by a non-technical person (BA, PM, product owner).\n");
        sb.append("Your job is to produce a clear, developer-facing technical interpretation.\n\n");

        sb.append("## Ticket\n");
        sb.append("ID: ").append(ticket.getId()).append("\n");
        sb.append("Title: ").append(ticket.getTitle()).append("\n");
        // The description line is left out when blank; a null description would throw here, so
        // callers must pass at least an empty string.
        if (!ticket.getDescription().isBlank()) {
            sb.append("Description:\n").append(ticket.getDescription()).append("\n");
        }
        sb.append("\n");

        // Only the framework and package lines depend on a base package; the controller, service
        // and model lists below are checked separately and can appear without this header.
        if (!context.getBasePackage().isBlank()) {
            sb.append("## Existing Codebase\n");
            sb.append("Framework: ").append(context.getFramework()).append("\n");
            sb.append("Base package: ").append(context.getBasePackage()).append("\n");
        }

        if (!context.getControllers().isEmpty()) {
            sb.append("Controllers:\n");
            // Each controller prints as "  - Name [basePath]", then one endpoint per line indented
            // six spaces.
            context.getControllers().forEach(c -> {
                sb.append("  - ").append(c.getClassName())
                  .append(" [").append(c.getBasePath()).append("]\n");
                c.getEndpoints().forEach(ep ->
                        sb.append("      ").append(ep).append("\n"));
            });
        }

        if (!context.getServiceClasses().isEmpty()) {
            sb.append("Services: ").append(String.join(", ", context.getServiceClasses())).append("\n");
        }
        if (!context.getModelClasses().isEmpty()) {
            sb.append("Models: ").append(String.join(", ", context.getModelClasses())).append("\n");
        }

        sb.append("\n");
        sb.append("## Required Output Format\n");
        // Plain text is requested because the reply is kept verbatim and later scanned line by
        // line, not parsed as JSON.
        sb.append("Respond with ONLY plain text in exactly this structure. No JSON. No markdown. No extra commentary.\n\n");

        sb.append("INTERPRETATION\n");
        sb.append("<1-3 sentences: what exactly needs to be built, in developer terms>\n\n");

        sb.append("AFFECTED COMPONENTS\n");
        sb.append("- <class or package name>\n\n");

        sb.append("PROPOSED APPROACH\n");
        sb.append("1. <concrete implementation step>\n\n");

        sb.append("OUT OF SCOPE\n");
        sb.append("- <what is explicitly not required> (or 'Nothing excluded' if fully in scope)\n\n");

        sb.append("OPEN QUESTIONS\n");
        // The "None" placeholder comes back as "- None", which getOpenQuestions drops.
        sb.append("- <any ambiguity or assumption the developer should confirm> (or 'None' if fully clear)\n");

        return sb.toString();
    }
}
