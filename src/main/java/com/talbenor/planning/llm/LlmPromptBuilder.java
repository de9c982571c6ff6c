package com.talbenor.planning.llm;

import com.talbenor.shared.model.PlanRequest;
import com.talbenor.shared.model.TargetContextSummary;
import com.talbenor.shared.model.TicketDetails;

/**
 * Builds structured prompts for the LLM from Jira ticket data and RAG context.
 *
 * <p>The prompt instructs the LLM to classify the ticket intent and return a
 * JSON response containing either an execution plan or an analysis proposal.
 *
 * <p>Prompt structure:
 * <ol>
 *   <li>System context — what role the LLM plays</li>
 *   <li>Ticket details — id, title, description, type, priority</li>
 *   <li>Project context — framework, controllers, services, RAG-retrieved classes</li>
 *   <li>Developer notes, if any</li>
 *   <li>Output format — JSON schema the LLM must follow</li>
 * </ol>
 */
public class LlmPromptBuilder {

    /**
     * Builds the full analysis prompt for the given request.
     *
     * @param request the plan request with ticket and context data
     * @return prompt string ready to send to the LLM
     */
    public String build(PlanRequest request) {
        TicketDetails ticket = request.getTicketDetails();
        TargetContextSummary context = request.getTargetContextSummary();

        StringBuilder sb = new StringBuilder();
        // The sections are appended in a fixed order: ticket, project context, developer notes,
        // then the output format last. Every optional section closes with a blank line so headings
        // stay separated.
        sb.append("You are a software engineering assistant. Analyze the Jira ticket ")
          .append("and generate a structured execution plan.\n\n");

        // Ticket section
        sb.append("## Ticket\n");
        sb.append("ID: ").append(ticket.getId()).append("\n");
        sb.append("Title: ").append(ticket.getTitle()).append("\n");
        // A blank description is left out entirely rather than producing an empty "Description:"
        // line.
        if (!ticket.getDescription().isBlank()) {
            sb.append("Description: ").append(ticket.getDescription()).append("\n");
        }
        sb.append("Type: ").append(ticket.getType()).append("\n");
        sb.append("Priority: ").append(ticket.getPriority()).append("\n\n");

        // Framework context
        if (!context.getBasePackage().isBlank()) {
            // This whole section depends only on the base package. A framework value with a blank
            // base package is dropped too.
            sb.append("## Target Project\n");
            sb.append("Framework: ").append(context.getFramework()).append("\n");
            sb.append("Base Package: ").append(context.getBasePackage()).append("\n\n");
        }

        // Controllers
        if (!context.getControllers().isEmpty()) {
            sb.append("## Existing Controllers\n");
            for (TargetContextSummary.ControllerSummary ctrl : context.getControllers()) {
                sb.append("### ").append(ctrl.getClassName())
                        .append(" [").append(ctrl.getBasePath()).append("]\n");
                for (TargetContextSummary.EndpointSummary ep : ctrl.getEndpoints()) {
                    // Each endpoint line is the EndpointSummary's toString output, so changing
                    // that method changes this prompt text.
                    sb.append("- ").append(ep).append("\n");
                }
            }
            sb.append("\n");
        }

        // Services
        if (!context.getServiceSummaries().isEmpty()) {
            sb.append("## Existing Services\n");
            for (TargetContextSummary.ServiceSummary svc : context.getServiceSummaries()) {
                sb.append("### ").append(svc.getClassName()).append("\n");
                for (TargetContextSummary.MethodSummary m : svc.getMethods()) {
                    // As with endpoints, the line text comes from MethodSummary's toString.
                    sb.append("- ").append(m).append("\n");
                }
            }
            sb.append("\n");
        }

        // RAG context — most relevant classes from the codebase
        String ragContext = context.getRagContext();
        if (!ragContext.isBlank()) {
            sb.append("## Relevant Codebase Classes\n");
            // The retrieved context is inserted verbatim. RagLlmPlanProvider fills it per request;
            // otherwise it is whatever the caller supplied.
            sb.append(ragContext).append("\n\n");
        }

        // Developer notes
        if (!request.getDeveloperNotes().isBlank()) {
            sb.append("## Developer Notes\n");
            sb.append(request.getDeveloperNotes()).append("\n\n");
        }

        // Instructions for the LLM
        sb.append("## Instructions\n");
        // These are the only values the model is told to put in intentType. Renaming one here
        // changes what the model returns.
        sb.append("Classify the intent as one of: EXECUTION_REQUEST, BUG_FIX, ANALYSIS_REQUEST, INVESTIGATION, NON_TECHNICAL\n");
        sb.append("EXECUTION_REQUEST means the ticket asks for a concrete, implementable code change.\n");
        // This forbids an EXECUTION_REQUEST with an empty operations list. Such tickets are pushed
        // to one of the analysis intents instead.
        sb.append("An EXECUTION_REQUEST MUST always produce at least one operation. If you cannot identify any, do NOT use EXECUTION_REQUEST.\n\n");

        sb.append("If EXECUTION_REQUEST, respond with:\n");
        sb.append("{\n");
        sb.append("  \"intentType\": \"EXECUTION_REQUEST\",\n");
        // The confidence and file path values are sample values showing the shape; the model
        // supplies its own.
        sb.append("  \"confidence\": 0.9,\n");
        sb.append("  \"executionPlan\": {\n");
        sb.append("    \"summary\": \"...\",\n");
        sb.append("    \"operations\": [\n");
        sb.append("      {\n");
        sb.append("        \"intent\": \"Describe exactly what to implement in plain English\",\n");
        sb.append("        \"affectedFiles\": [\"src/main/java/com/example/controller/MyController.java\"],\n");
        sb.append("        \"rationale\": \"Why this operation is needed\"\n");
        sb.append("      }\n");
        sb.append("    ],\n");
        sb.append("    \"constraints\": [],\n");
        sb.append("    \"validationRequirements\": [\"Project must compile after change\"],\n");
        // targetProjectPath is shown empty, so the model is not asked to fill in a path.
        sb.append("    \"targetProjectPath\": \"\"\n");
        sb.append("  }\n");
        sb.append("}\n\n");

        sb.append("Otherwise respond with:\n");
        sb.append("{\n");
        // BUG_FIX is only the example label. Every non-execution intent uses this shape, with
        // analysisProposal in place of executionPlan.
        sb.append("  \"intentType\": \"BUG_FIX\",\n");
        sb.append("  \"confidence\": 0.8,\n");
        sb.append("  \"analysisProposal\": \"...\"\n");
        sb.append("}\n\n");

        // This asks for a bare JSON object so the whole reply can be read as JSON without
        // stripping prose or code fences.
        sb.append("Respond with ONLY the JSON object. No explanation, no markdown.\n");

        return sb.toString();
    }
}
