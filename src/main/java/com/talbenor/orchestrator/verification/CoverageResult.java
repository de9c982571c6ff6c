package com.talbenor.orchestrator.verification;

/**
 * The line coverage measured from a coverage report.
 *
 * <p>Produced by {@link JacocoCoverageChecker} or {@link JestCoverageChecker}
 * after a successful build. For example: {@code new CoverageResult(0.82, 164, 200, "/path/to/report.xml")}
 * represents 82% line coverage with 164/200 lines covered.</p>
 */
public final class CoverageResult {

    /** The fraction of source lines covered by tests, in the range [0.0, 1.0]. */
    private final double ratio;

    /** Total lines reported as covered by the coverage tool. */
    private final int coveredLines;

    /** Total lines counted (covered + missed) by the coverage tool. */
    private final int totalLines;

    /** Path to the coverage report that produced this result. */
    private final String reportPath;

    /**
     * Constructs an immutable coverage result value.
     *
     * @param ratio        fraction of lines covered, in {@code [0.0, 1.0]}
     * @param coveredLines number of lines reported as covered
     * @param totalLines   number of lines reported as total (covered + missed)
     * @param reportPath   path string of the report that produced this result
     */
    public CoverageResult(double ratio, int coveredLines, int totalLines, String reportPath) {
        // Values are stored as given. The constructor checks neither the ratio range nor that
        // coveredLines is at most totalLines.
        this.ratio = ratio;
        this.coveredLines = coveredLines;
        this.totalLines = totalLines;
        this.reportPath = reportPath;
    }

    /**
     * The line-coverage fraction for the project.
     *
     * @return value in {@code [0.0, 1.0]}
     */
    public double getRatio() {
        return ratio;
    }

    /**
     * The number of lines counted as covered.
     *
     * @return non-negative line count
     */
    public int getCoveredLines() {
        return coveredLines;
    }

    /**
     * The total number of lines counted in the report.
     *
     * @return non-negative line count
     */
    public int getTotalLines() {
        return totalLines;
    }

    /**
     * The path string of the coverage report that produced this result.
     *
     * @return path string
     */
    public String getReportPath() {
        return reportPath;
    }

    /**
     * The line coverage expressed as a whole percent — convenience accessor.
     *
     * @return coverage percent in {@code [0, 100]}
     */
    public int getPercent() {
        // Rounded for display, e.g. 164/200 = 0.82 gives 82. Gate decisions use getRatio().
        return (int) Math.round(ratio * 100.0);
    }
}
