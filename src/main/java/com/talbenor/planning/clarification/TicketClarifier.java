/*
 * Builds the clarification prompt, sends it to the chat model in a single call, and wraps the
 * reply in a TicketClarification. Only the model call is guarded: its exceptions are logged and
 * turned into a placeholder text with no OPEN QUESTIONS section, so hasOpenQuestions is then
 * false. An exception from building the prompt still propagates.
 */
package com.talbenor.planning.clarification;

import com.talbenor.shared.model.TargetContextSummary;
import com.talbenor.shared.model.TicketDetails;

import dev.langchain4j.model.chat.ChatModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TicketClarifier {

    private static final Logger log = LoggerFactory.getLogger(TicketClarifier.class);

    private final ChatModel model;
    private final ClarificationPromptBuilder promptBuilder;

    public TicketClarifier(ChatModel model) {
        this.model = model;
        this.promptBuilder = new ClarificationPromptBuilder();
    }

    public TicketClarification clarify(TicketDetails ticket, TargetContextSummary context) {
        String prompt = promptBuilder.build(ticket, context);
        log.debug("Calling LLM for clarification of ticket: {}", ticket.getId());

        try {
            String response = model.chat(prompt);
            log.debug("Clarification response length: {} chars", response != null ? response.length() : 0);
            // A null reply becomes empty text in the TicketClarification constructor, so isEmpty
            // is true.
            return new TicketClarification(response);
        } catch (Exception e) {
            log.warn("Clarification LLM call failed: {}", e.getMessage());
            return new TicketClarification("(Clarification unavailable: " + e.getMessage() + ")");
        }
    }
}
