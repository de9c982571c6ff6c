package com.talbenor.orchestrator.validator;

import com.talbenor.shared.model.ExecutionPlan;
import com.talbenor.shared.model.PlanOperation;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks a plan before anything is shown or written: every affected file must be a relative path
 * that stays inside the project root. An operation with no affected files is valid.
 */
public class PlanValidator {

    /**
     * Collects every error rather than stopping at the first, so all of them are reported.
     */
    public ValidationResult validate(ExecutionPlan plan) {
        List<String> errors = new ArrayList<>();
        for (PlanOperation op : plan.getOperations()) {
            for (String file : op.getAffectedFiles()) {
                String error = checkPath(file);
                if (error != null) {
                    errors.add("Operation \"" + op.getIntent() + "\": " + error);
                }
            }
        }
        return new ValidationResult(errors);
    }

    private static String checkPath(String file) {
        if (file == null || file.isBlank()) {
            return "affected file path is blank";
        }
        Path path;
        try {
            path = Path.of(file);
        } catch (InvalidPathException e) {
            return "affected file path is invalid: " + file;
        }
        if (path.isAbsolute() || file.startsWith("/") || file.startsWith("\\")) {
            return "affected file path must be relative to the project: " + file;
        }
        // "a/../b" stays inside; "../b" and "a/../../b" climb out of the root.
        Path normalized = path.normalize();
        if (normalized.startsWith("..")) {
            return "affected file path leaves the project root: " + file;
        }
        return null;
    }

    /** The outcome of a validation: valid when no error was found. */
    public static class ValidationResult {

        private final List<String> errors;

        public ValidationResult(List<String> errors) {
            this.errors = Collections.unmodifiableList(errors);
        }

        public boolean isValid() {
            return errors.isEmpty();
        }

        public List<String> getErrors() {
            return errors;
        }

        /** Prints each error as an indented bullet on stderr. */
        public void printErrors() {
            errors.forEach(e -> System.err.println("    - " + e));
        }
    }
}
