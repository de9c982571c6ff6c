/*
 * Implements CodeGenerator: it builds a prompt, calls the chat model under LlmRetryPolicy, and
 * turns the reply into a GeneratedDiff of file path to full content. The reply is cut to the text
 * between its outermost braces and then read by Jackson into an ordered map. Call failures, empty
 * replies, missing braces and parse errors all surface as CodeGeneratorException.
 */
package com.talbenor.planning.llm;

import com.talbenor.planning.provider.LlmRetryPolicy;
import com.talbenor.shared.model.CodeGenRequest;
import com.talbenor.shared.model.GeneratedDiff;
import com.talbenor.shared.provider.CodeGenerator;
import com.talbenor.shared.provider.CodeGeneratorException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.model.chat.ChatModel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LlmCodeGenerator implements CodeGenerator {

    private static final Logger log = LoggerFactory.getLogger(LlmCodeGenerator.class);
    private static final LlmRetryPolicy RETRY = new LlmRetryPolicy();

    private final ChatModel chatModel;
    private final LlmCodeGenerationPromptBuilder promptBuilder;
    private final ObjectMapper objectMapper;

    public LlmCodeGenerator(ChatModel chatModel) {
        this.chatModel = chatModel;
        this.promptBuilder = new LlmCodeGenerationPromptBuilder();
        this.objectMapper = new ObjectMapper();
    }

    @Override
    public GeneratedDiff generate(CodeGenRequest request) throws CodeGeneratorException {
        String prompt = promptBuilder.build(request);
        log.debug("Calling LLM for code generation, plan: {}", request.getPlan().getSummary());

        String rawResponse;
        try {
            // Whatever the retry policy finally throws is wrapped with its message and kept as the
            // cause.
            rawResponse = RETRY.execute(() -> chatModel.chat(prompt));
        } catch (Exception e) {
            throw new CodeGeneratorException("LLM call failed: " + e.getMessage(), e);
        }

        if (rawResponse == null || rawResponse.isBlank()) {
            throw new CodeGeneratorException("LLM returned an empty response");
        }

        String json = extractJson(rawResponse);
        Map<String, String> fileContents = parseFileContents(json);

        return new GeneratedDiff(fileContents);
    }

    private String extractJson(String response) throws CodeGeneratorException {
        // For example, "Sure: {"a.ts":"x"} done" yields {"a.ts":"x"}; a reply like "} {" fails the
        // start >= end check.
        int start = response.indexOf('{');
        int end = response.lastIndexOf('}');
        if (start == -1 || end == -1 || start >= end) {
            throw new CodeGeneratorException("LLM code gen response contains no JSON object");
        }
        return response.substring(start, end + 1);
    }

    private Map<String, String> parseFileContents(String json) throws CodeGeneratorException {
        try {
            // A LinkedHashMap keeps the files in the order the model listed them, and each value
            // must be a JSON string.
            return objectMapper.readValue(json, new TypeReference<LinkedHashMap<String, String>>() {});
        } catch (Exception e) {
            throw new CodeGeneratorException("Failed to parse code gen JSON: " + e.getMessage(), e);
        }
    }

    @Override
    public String getGeneratorName() {
        return "LlmCodeGenerator";
    }
}
