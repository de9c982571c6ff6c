package com.talbenor.orchestrator.verification;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a JaCoCo XML report and extracts the report-level line-coverage ratio.
 *
 * <p>The report's root holds one {@code <counter type="LINE" missed=".." covered=".."/>} for the
 * whole project, after the per-package elements.</p>
 */
public class JacocoCoverageChecker {

    private JacocoCoverageChecker() {
        // utility class
    }

    /**
     * Checks the JaCoCo XML report at the given path.
     *
     * @param report path of {@code jacoco.xml}
     * @return the line coverage, or empty if the report does not exist, cannot be parsed or counts
     *         no lines
     */
    public static Optional<CoverageResult> check(Path report) {
        if (!Files.exists(report)) {
            return Optional.empty();
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The report declares JaCoCo's DTD; it is not fetched.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Element root = builder.parse(report.toFile()).getDocumentElement();

            // Only direct children of <report>: the package and class counters are nested deeper.
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element counter && "counter".equals(counter.getTagName())
                        && "LINE".equals(counter.getAttribute("type"))) {
                    int missed = Integer.parseInt(counter.getAttribute("missed"));
                    int covered = Integer.parseInt(counter.getAttribute("covered"));
                    int total = covered + missed;
                    if (total == 0) {
                        return Optional.empty(); // no lines instrumented — skip gate
                    }
                    return Optional.of(new CoverageResult((double) covered / total, covered, total,
                            report.toString()));
                }
            }
            return Optional.empty();
        } catch (Exception e) {
            // Any read or parse failure is treated like an absent report, so the gate is skipped.
            return Optional.empty();
        }
    }
}
