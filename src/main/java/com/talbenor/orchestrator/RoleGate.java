package com.talbenor.orchestrator;

import com.talbenor.shared.model.IntentType;

import java.util.Map;

/**
 * Enforces role-based approval requirements per intent type.
 *
 * <p>When configured, a RoleGate ensures that only approvers with the required role
 * can execute certain intent types. Role names are compared case-insensitively.
 *
 * <p>If no required role is configured for an intent type, the gate is open (any
 * approver may proceed). If a required role is configured but no approver role is
 * configured, the pipeline fails closed — the operation is denied.
 */
public class RoleGate {

    private final String approverRole;
    private final Map<String, String> requirements;

    /**
     * @param approverRole  the role assigned to the current approver (from sdlc.approver.role)
     * @param requirements  map of IntentType name → required role
     */
    public RoleGate(String approverRole, Map<String, String> requirements) {
        // Null becomes "" and surrounding whitespace is stripped, so " Lead " matches a
        // requirement of "lead".
        this.approverRole = approverRole != null ? approverRole.strip() : "";
        // The map is held as given, not copied, so later changes to it affect later checks. A null
        // map means no intent type needs a role.
        this.requirements = requirements != null ? requirements : Map.of();
    }

    /**
     * Result of a role check. When {@code allowed} is false, {@code reason} explains why.
     */
    public record CheckResult(boolean allowed, String reason) {
        /**
         * ok() carries a null reason; reason is only meaningful when allowed is false.
         */
        public static CheckResult ok() { return new CheckResult(true, null); }
        public static CheckResult denied(String reason) { return new CheckResult(false, reason); }
    }

    /**
     * Checks whether the configured approver role satisfies the requirement for the given intent type.
     *
     * @param intentType the intent type of the plan being approved
     * @return a {@link CheckResult} indicating whether approval is permitted
     */
    public CheckResult check(IntentType intentType) {
        // Requirements are looked up by the enum constant's name, so map keys must match it
        // exactly, while role values compare case-insensitively. A null intentType throws here.
        String required = requirements.get(intentType.name());
        if (required == null || required.isBlank()) {
            // No requirement configured for this intent type — gate is open
            return CheckResult.ok();
        }

        // Fails closed: a configured requirement with no approver role denies the run rather than
        // letting it pass.
        if (approverRole.isBlank()) {
            return CheckResult.denied(
                    "Intent type " + intentType.name() + " requires role '" + required
                    + "' but no role is configured for this approver. "
                    + "Set sdlc.approver.role in your config file.");
        }

        if (!approverRole.equalsIgnoreCase(required)) {
            return CheckResult.denied(
                    "Intent type " + intentType.name() + " requires role '" + required
                    + "' but approver has role '" + approverRole + "'.");
        }

        return CheckResult.ok();
    }

    /** The configured approver role, or an empty string if none is set. */
    public String getApproverRole() { return approverRole; }

    /** The configured role requirements: intent type name → required role. */
    public Map<String, String> getRequirements() { return requirements; }
}
