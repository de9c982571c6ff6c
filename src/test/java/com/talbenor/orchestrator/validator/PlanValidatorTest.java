/*
 * Checks that PlanValidator rejects affected-file paths that leave the project folder and accepts
 * those that stay inside it.
 */
package com.talbenor.orchestrator.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbenor.shared.model.ExecutionPlan;
import com.talbenor.shared.model.PlanOperation;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlanValidatorTest {

    /**
     * Puts the paths into the single operation of an otherwise empty plan, so any error comes from
     * them.
     */
    private static PlanValidator.ValidationResult validate(List<String> files) {
        ExecutionPlan plan = new ExecutionPlan("summary", List.of(new PlanOperation("change", files, "")),
                null, null, null);
        return new PlanValidator().validate(plan);
    }

    @Test
    void pathsMustStayInsideTheProject() {
        assertTrue(validate(List.of()).isValid());
        // src/../pom.xml normalises to pom.xml, which is still inside the project.
        assertTrue(validate(List.of("src/A.java", "src/../pom.xml")).isValid());

        PlanValidator.ValidationResult result = validate(List.of("../etc/passwd", "src/../../x", "/etc/hosts", " ", "ok.txt"));
        assertFalse(result.isValid());
        // Four errors, one each for the two ../ escapes, the absolute path and the blank name;
        // ok.txt passes.
        assertEquals(4, result.getErrors().size());
    }
}
