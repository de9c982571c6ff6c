package com.talbenor.planning.provider;

import com.talbenor.shared.model.CodeGenRequest;
import com.talbenor.shared.model.GeneratedDiff;
import com.talbenor.shared.model.PlanOperation;
import com.talbenor.shared.provider.CodeGenerator;
import com.talbenor.shared.provider.CodeGeneratorException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mock code generator for testing and development.
 *
 * <p>Generates file stubs based on the execution plan operations —
 * each affected file gets a comment describing what the LLM would implement.
 *
 * <p>Swap for {@link LlmCodeGeneratorFactory} in production.
 */
public class MockCodeGenerator implements CodeGenerator {

    @Override
    public GeneratedDiff generate(final CodeGenRequest request) throws CodeGeneratorException {

        // Insertion order is kept, so files appear in the order first named by the plan's
        // operations.
        final Map<String, String> fileContents = new LinkedHashMap<>();

        for (final PlanOperation op : request.getPlan().getOperations()) {
            for (final String relPath : op.getAffectedFiles()) {
                // The first operation that names a path decides its stub. Later operations
                // touching the same path add nothing.
                if (fileContents.containsKey(relPath)) {
                    continue; // already handled
                }

                // A path missing from the supplied contents is treated as a new file.
                final String current = request.getFileContents().getOrDefault(relPath, "");
                final String stub;

                // Existing content that is only whitespace also counts as new, and that whitespace
                // is not kept.
                if (current.isBlank()) {
                    // new file — generate full stub
                    stub = "// [MOCK] New file stub — real LLM would implement:\n"
                            + "// " + op.getIntent() + "\n";
                } else {
                    // existing file — append mock comment at end
                    stub = current
                            + "\n// [MOCK] Would implement: " + op.getIntent() + "\n";
                }

                fileContents.put(relPath, stub);
            }
        }

        return new GeneratedDiff(fileContents);
    }

    @Override
    public String getGeneratorName() {
        return "MockCodeGenerator";
    }
}
