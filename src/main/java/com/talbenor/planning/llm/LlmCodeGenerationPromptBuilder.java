/*
 * Turns a CodeGenRequest into a prompt asking a chat model for complete file contents as a JSON
 * object mapping path to content. One flag, taken from the framework string, switches the role
 * text, labels, code fence, instructions and example between TypeScript and Java. Sections come in
 * a fixed order: role, project context, plan summary, numbered operations, current file contents,
 * instructions, and finally the JSON reply format that LlmCodeGenerator parses.
 */
package com.talbenor.planning.llm;

import com.talbenor.shared.model.CodeGenRequest;
import com.talbenor.shared.model.PlanOperation;

import java.util.Map;

public class LlmCodeGenerationPromptBuilder {

    public String build(CodeGenRequest request) {
        // For example, a framework of "NestJS (Node.js)" selects TypeScript, while "Spring Boot"
        // or a null framework selects Java.
        boolean ts = isTypeScript(request);
        var sb = new StringBuilder();

        if (ts) {
            sb.append("You are a senior TypeScript/Node.js developer implementing an approved feature plan.\n");
            sb.append("Your task: write complete, working TypeScript code for each affected file.\n\n");
        } else {
            sb.append("You are a senior Java/Spring Boot developer implementing an approved feature plan.\n");
            sb.append("Your task: write complete, working code for each affected file.\n\n");
        }

        sb.append("## Project Context\n");
        sb.append("Framework: ").append(request.getContext().getFramework()).append("\n");
        // A blank base package omits the line, but getBasePackage must not return null; for
        // TypeScript the same value is labeled "Module".
        if (!request.getContext().getBasePackage().isBlank()) {
            sb.append(ts ? "Module: " : "Base Package: ").append(request.getContext().getBasePackage()).append("\n");
        }
        if (ts) {
            sb.append("Language: TypeScript — use .ts extensions and ES module imports (import/export)\n");
        }
        sb.append("\n");

        sb.append("## Approved Plan\n");
        sb.append("Summary: ").append(request.getPlan().getSummary()).append("\n\n");

        sb.append("## Operations to Implement\n");
        // Operations are numbered from 1 in plan order; for example, the first operation with two
        // files prints "1. <intent>", then "   Files: a.ts, b.ts", and blank rationales add no
        // line.
        int i = 1;
        for (PlanOperation op : request.getPlan().getOperations()) {
            sb.append(i++).append(". ").append(op.getIntent()).append("\n");
            if (!op.getAffectedFiles().isEmpty()) {
                sb.append("   Files: ").append(String.join(", ", op.getAffectedFiles())).append("\n");
            }
            if (!op.getRationale().isBlank()) {
                sb.append("   Rationale: ").append(op.getRationale()).append("\n");
            }
        }
        sb.append("\n");

        String codeFence = ts ? "```typescript" : "```java";
        // Each map key is printed as a heading, and the model is later told to reuse these keys
        // exactly as the JSON keys.
        if (!request.getFileContents().isEmpty()) {
            sb.append("## Current File Contents\n\n");
            for (Map.Entry<String, String> entry : request.getFileContents().entrySet()) {
                sb.append("### ").append(entry.getKey()).append("\n");
                // Blank content is shown as a file to be created, so an existing empty file looks
                // the same as a missing one.
                if (entry.getValue().isBlank()) {
                    sb.append("(new file — does not exist yet)\n");
                } else {
                    sb.append(codeFence).append("\n")
                      .append(entry.getValue()).append("\n")
                      .append("```\n");
                }
                sb.append("\n");
            }
        }

        sb.append("## Instructions\n");
        sb.append("- Implement ALL operations above completely — no stubs, no TODOs, no UnsupportedOperationException\n");
        if (ts) {
            sb.append("- Write full, working TypeScript code with real logic and proper type annotations\n");
            sb.append("- Preserve all existing code in each file; only add or modify what is needed\n");
            sb.append("- Follow NestJS or Express idioms as appropriate for the detected framework\n");
            sb.append("- Use ES module imports (import/export), not CommonJS require()\n");
            sb.append("- Include all necessary imports and decorators\n\n");
        } else {
            sb.append("- Write full, working Java/Spring Boot code with real logic\n");
            sb.append("- Preserve all existing code in each file; only add or modify what is needed\n");
            sb.append("- Follow Spring Boot and Java conventions\n");
            sb.append("- Include all necessary imports\n\n");
        }

        // The model is told to return a flat object because LlmCodeGenerator reads the reply into
        // a map of string keys to string values.
        sb.append("Return a JSON object where:\n");
        sb.append("- Keys are the relative file paths (exactly as shown above, e.g. \"src/main/java/com/example/MyClass.java\")\n");
        sb.append("- Values are the complete updated file content as a plain string\n\n");
        sb.append("For files that need to be created, include them in the JSON with the appropriate file path.\n\n");
        // LlmCodeGenerator still cuts the reply to the text between the outermost braces, so stray
        // text around the JSON is tolerated.
        sb.append("Respond with ONLY valid JSON. No markdown fences, no explanation.\n\n");
        sb.append("Example:\n");
        sb.append("{\n");
        if (ts) {
            // The doubled backslashes put a literal \n into the prompt, which is how a newline
            // must appear inside a JSON string.
            sb.append("  \"src/users/users.controller.ts\": \"import { Controller, Get } from '@nestjs/common';\\n\\n@Controller('users')\\n\"\n");
        } else {
            sb.append("  \"src/main/java/com/example/controller/UserController.java\": \"package com.example.controller;\\n\\nimport ...\\n\"\n");
        }
        sb.append("}\n");

        return sb.toString();
    }

    private boolean isTypeScript(CodeGenRequest request) {
        String framework = request.getContext().getFramework();
        return framework != null && (framework.contains("Node.js") || framework.contains("TypeScript"));
    }
}
