package com.talbenor.shared.provider;

import com.talbenor.shared.model.CodeGenRequest;
import com.talbenor.shared.model.GeneratedDiff;

/**
 * Contract for turning a code generation request into a generated code diff.
 */
public interface CodeGenerator {
    /**
     * Returns the generator identifier.
     */
    String getGeneratorName();

    /**
     * Generates a diff for the provided request.
     *
     * @param request code generation request
     * @return generated diff
     * @throws CodeGeneratorException when generation fails
     */
    GeneratedDiff generate(CodeGenRequest request) throws CodeGeneratorException;
}
