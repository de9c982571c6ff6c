/*
 * Renders an audit report map into an A4 PDF, in one of two layouts (SOC2 or HIPAA), using the
 * com.lowagie PDF library, and writes it to the given path. Each export opens a file stream and
 * binds a writer to a new document. It adds a title and subtitle, then section banners each
 * followed by label/value rows, then a fixed evidence table and a centred footer, and closes the
 * document. The helpers each append one element at the end, so the order of calls is the order on
 * the page. Optional "metrics" and "coverage" sub-maps add rows only when present, and missing
 * scalar values render as "-" or as an empty cell.
 */
package com.talbenor.orchestrator.audit;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

/**
 * Generates SOC2 and HIPAA compliance evidence PDFs from structured audit data.
 */
public class CompliancePdfExporter {

    /**
     * RGB palette shared by every page element; GREEN and RED are chosen at run time to mark an
     * outcome as success or anything else.
     */
    private static final Color DARK_HEADER = new Color(52, 58, 64);
    private static final Color GREEN = new Color(25, 135, 84);
    private static final Color RED = new Color(220, 53, 69);
    private static final Color LIGHT_GRAY = new Color(248, 249, 250);
    private static final Color MID_GRAY = new Color(222, 226, 230);
    private static final Color LABEL_COLOR = new Color(73, 80, 87);
    private static final Color MUTED = new Color(108, 117, 125);

    /**
     * Fonts are shared static instances; only addFieldColored builds a font per call, because its
     * colour depends on the value.
     */
    private static final Font TITLE_FONT = new Font(Font.HELVETICA, 16f, Font.BOLD, Color.BLACK);
    private static final Font SECTION_FONT = new Font(Font.HELVETICA, 10f, Font.BOLD, Color.WHITE);
    private static final Font LABEL_FONT = new Font(Font.HELVETICA, 9f, Font.BOLD, LABEL_COLOR);
    private static final Font VALUE_FONT = new Font(Font.HELVETICA, 9f, Font.NORMAL, Color.BLACK);
    private static final Font SMALL_FONT = new Font(Font.HELVETICA, 8f, Font.NORMAL, MUTED);

    /**
     * No instances: both exports and all helpers are static.
     */
    private CompliancePdfExporter() {
    }

    // ── SOC2 ──────────────────────────────────────────────────────────────────

    public static void exportSoc2(Map<String, Object> report, Path outputFile) throws IOException {
        // Files.newOutputStream with no options creates the file or truncates an existing one, and
        // try-with-resources closes the stream on every exit path.
        try (OutputStream os = Files.newOutputStream(outputFile)) {
            // A4 page with margins of 50 left, 50 right, 60 top and 50 bottom, in points.
            Document doc = new Document(PageSize.A4, 50, 50, 60, 50);
            // The writer must be bound to the document and stream before open(), or nothing added
            // later reaches the file.
            PdfWriter.getInstance(doc, os);
            doc.open();

            addTitle(doc, "SDLC COMPLIANCE REPORT");
            // Instant.now() prints as an ISO-8601 UTC timestamp, so the generation time is in UTC
            // whatever the server's zone.
            addSubtitle(doc, "SOC2 Type II Evidence  |  Generated: " + Instant.now());
            doc.add(spacer());

            // Ticket
            addSection(doc, "TICKET");
            addField(doc, "ID", str(report, "ticketId"));
            addField(doc, "Title", str(report, "ticketTitle"));
            doc.add(spacer());

            // Execution
            Object metricsObj = report.get("metrics");
            addSection(doc, "EXECUTION");
            addField(doc, "Started", str(report, "startedAt"));
            addField(doc, "Completed", str(report, "completedAt"));
            if (metricsObj instanceof Map<?, ?> metrics) {
                // Metric values are cast directly, so a present but non-numeric value raises
                // ClassCastException rather than being skipped.
                Number wc = (Number) metrics.get("wallClockMs");
                if (wc != null && wc.longValue() > 0) {
                    // Only positive durations are shown, e.g. 12345 ms gives 12.345 and formats as
                    // "12.3s"; zero or missing omits the row.
                    addField(doc, "Duration", String.format("%.1fs", wc.longValue() / 1000.0));
                }
            }
            String outcome = str(report, "outcome");
            // Only the exact string "SUCCESS" is green; an empty outcome from str, or any other
            // value such as "success", renders red.
            addFieldColored(doc, "Outcome", outcome, "SUCCESS".equals(outcome) ? GREEN : RED);
            doc.add(spacer());

            // Approvals
            addSection(doc, "APPROVALS");
            // nvl turns a missing or whitespace-only approver into "-", so the row is always
            // present.
            addField(doc, "Plan approved by", nvl(report.get("planApprover")));
            addField(doc, "Code approved by", nvl(report.get("codeApprover")));
            doc.add(spacer());

            // Code changes
            addSection(doc, "CODE CHANGES");
            addField(doc, "Git Branch", nvl(report.get("gitBranch")));
            addField(doc, "Git Commit", nvl(report.get("gitCommitSha")));
            addField(doc, "PR URL", nvl(report.get("prUrl")));
            doc.add(spacer());

            // LLM usage (if available)
            if (metricsObj instanceof Map<?, ?> metrics) {
                // The whole LLM section, banner included, appears only when a non-blank model name
                // exists.
                String model = (String) metrics.get("llmModel");
                if (model != null && !model.isBlank()) {
                    addSection(doc, "LLM USAGE");
                    addField(doc, "Model", model);
                    Number pt = (Number) metrics.get("promptTokens");
                    Number ct = (Number) metrics.get("completionTokens");
                    if (pt != null) {
                        // %,d uses the default locale's grouping, e.g. 1500 prompt tokens with no
                        // completion count prints "1,500 in / 0 out" in an English locale.
                        addField(doc, "Tokens", String.format("%,d in / %,d out", pt.longValue(), ct != null ? ct.longValue() : 0L));
                    }
                    Number cost = (Number) metrics.get("estimatedCostUsd");
                    // A cost of 0.0123 prints "$0.0123 USD"; zero or missing cost omits the row.
                    if (cost != null && cost.doubleValue() > 0) {
                        addField(doc, "Est. cost", String.format("$%.4f USD", cost.doubleValue()));
                    }
                    doc.add(spacer());
                }
            }

            // Test coverage
            Object coverageObj = report.get("coverage");
            if (coverageObj instanceof Map<?, ?> cov) {
                Number pct = (Number) cov.get("percent");
                Number covered = (Number) cov.get("covered");
                Number total = (Number) cov.get("total");
                Object rp = cov.get("reportPath");
                // All three numbers are needed for this section; with any missing, the section and
                // its reportPath row are both left out. intValue truncates, so 87.9 shows as 87,
                // e.g. "87% (1,234 / 1,418 lines)".
                if (pct != null && covered != null && total != null) {
                    addSection(doc, "CODE QUALITY");
                    addField(doc, "Line coverage", String.format("%d%% (%,d / %,d lines)", pct.intValue(), covered.longValue(), total.longValue()));
                    if (rp != null) addField(doc, "Report source", rp.toString());
                    doc.add(spacer());
                }
            }

            // SOC2 evidence table
            boolean passed = "SUCCESS".equals(outcome);
            // Derived from the same outcome check as the coloured row, so a non-"SUCCESS" outcome
            // yields the failure text whatever the coverage says.
            String buildEvidence = buildEvidenceSoc2(passed, coverageObj);
            String planApprover = nvl(report.get("planApprover"));
            String codeApprover = nvl(report.get("codeApprover"));

            addSection(doc, "SOC2 TYPE II EVIDENCE");
            // Relative column widths 35/25/40 for three columns; every header and row call below
            // passes exactly three strings so each fills one row.
            PdfPTable table = evidenceTable(new float[]{35, 25, 40});
            addTableHeader(table, "Pipeline Stage", "SOC2 Control", "Evidence");
            addTableRow(table, "Plan generation + approval", "CC6.6 Change Auth.", "Approved by: " + planApprover);
            addTableRow(table, "Code review + approval", "CC6.2 Sep. of Duties", "Code approved by: " + codeApprover);
            addTableRow(table, "Build verification", "CC8.1 Testing & QA", buildEvidence);
            // Fixed text; nothing here checks the audit directory.
            addTableRow(table, "Audit trail", "CC7.2 Audit Trail", "Written to ~/.sdlc/audit/");
            doc.add(table);
            doc.add(spacer());

            addCenteredFooter(doc, "End of compliance report");
            // Closing the document inside the try flushes its output before the stream is closed.
            doc.close();
        } catch (DocumentException e) {
            // Wrapped so callers handle a single checked exception type for both I/O and layout
            // failures.
            throw new IOException("PDF generation failed: " + e.getMessage(), e);
        }
    }

    // ── HIPAA ─────────────────────────────────────────────────────────────────

    public static void exportHipaa(Map<String, Object> report, Path outputFile) throws IOException {
        try (OutputStream os = Files.newOutputStream(outputFile)) {
            Document doc = new Document(PageSize.A4, 50, 50, 60, 50);
            PdfWriter.getInstance(doc, os);
            doc.open();

            addTitle(doc, "HIPAA CHANGE MANAGEMENT RECORD");
            // Same page setup and timestamp handling as the SOC2 export; the two differ only in
            // section titles, extra rows and the evidence table.
            addSubtitle(doc, "45 CFR Part 164, Subpart C  |  Generated: " + Instant.now());
            doc.add(spacer());

            // Change ID
            addSection(doc, "CHANGE IDENTIFICATION");
            addField(doc, "Ticket ID", str(report, "ticketId"));
            addField(doc, "Description", str(report, "ticketTitle"));
            addField(doc, "Change Type", "Software Modification");
            doc.add(spacer());

            // Timeline
            Object metricsObj = report.get("metrics");
            addSection(doc, "CHANGE TIMELINE");
            addField(doc, "Initiated", str(report, "startedAt"));
            addField(doc, "Completed", str(report, "completedAt"));
            if (metricsObj instanceof Map<?, ?> metrics) {
                Number wc = (Number) metrics.get("wallClockMs");
                if (wc != null && wc.longValue() > 0) {
                    addField(doc, "Duration", String.format("%.1fs", wc.longValue() / 1000.0));
                }
            }
            String outcome = str(report, "outcome");
            addFieldColored(doc, "Outcome", outcome, "SUCCESS".equals(outcome) ? GREEN : RED);
            doc.add(spacer());

            // Authorization
            addSection(doc, "AUTHORIZATION & APPROVAL");
            addField(doc, "Technical plan approved by", nvl(report.get("planApprover")));
            addField(doc, "Code changes approved by", nvl(report.get("codeApprover")));
            doc.add(spacer());

            // Code change details
            addSection(doc, "CODE CHANGE DETAILS");
            addField(doc, "Repository Branch", nvl(report.get("gitBranch")));
            addField(doc, "Commit SHA", nvl(report.get("gitCommitSha")));
            addField(doc, "Pull Request", nvl(report.get("prUrl")));
            doc.add(spacer());

            // Testing
            boolean passed = "SUCCESS".equals(outcome);
            Object coverageObj = report.get("coverage");
            addSection(doc, "TESTING & VERIFICATION");
            // Pass/fail comes only from the outcome string, not from any test result in the
            // report.
            addFieldColored(doc, "Build and tests", passed ? "PASSED" : "FAILED or not reached", passed ? GREEN : RED);
            // Unlike SOC2, a coverage map always opens this section with a row: the report path is
            // shown even when the three numbers are incomplete. A missing or non-map coverage
            // value prints "not recorded".
            if (coverageObj instanceof Map<?, ?> cov) {
                Number pct = (Number) cov.get("percent");
                Number covered = (Number) cov.get("covered");
                Number total = (Number) cov.get("total");
                Object rp = cov.get("reportPath");
                if (pct != null && covered != null && total != null) {
                    addField(doc, "Line coverage", String.format("%d%% (%,d / %,d lines)", pct.intValue(), covered.longValue(), total.longValue()));
                }
                if (rp != null) addField(doc, "Coverage report", rp.toString());
            } else {
                addField(doc, "Line coverage", "not recorded");
            }
            doc.add(spacer());

            // HIPAA evidence table
            String planApprover = nvl(report.get("planApprover"));
            String codeApprover = nvl(report.get("codeApprover"));
            // Approvers are looked up again here with nvl, so blank names show as "-" in both the
            // fields and the table.
            String buildEvidence = buildEvidenceHipaa(passed, coverageObj);

            addSection(doc, "HIPAA SECURITY RULE EVIDENCE");
            // Five rows in three columns weighted 33/27/40; each row call supplies three cells.
            PdfPTable table = evidenceTable(new float[]{33, 27, 40});
            addTableHeader(table, "Pipeline Stage", "HIPAA Control", "Evidence");
            addTableRow(table, "Change authorization", "§164.308(a)(5) Security", "Approved by: " + planApprover);
            addTableRow(table, "Separation of duties", "§164.308(a)(3) Workforce", "Code reviewed by: " + codeApprover);
            addTableRow(table, "Build & test verification", "§164.312(c)(1) Integrity", buildEvidence);
            addTableRow(table, "Audit trail", "§164.312(b) Audit Ctrl.", "Written to ~/.sdlc/audit/");
            // Fixed claim text, not derived from the report data.
            addTableRow(table, "Approval gate enforcement", "§164.312(a)(1) Access", "Pipeline enforces dual approval");
            doc.add(table);
            doc.add(spacer());

            // Attestation
            addSection(doc, "ATTESTATION");
            // Body text uses the value font; spacing before and after separates it from the banner
            // above and the fields below.
            Paragraph att = new Paragraph(
                    "This record documents a governed software change processed through the SDLC Execution Platform " +
                    "in accordance with HIPAA Security Rule change management requirements (45 CFR Part 164, Subpart C).",
                    VALUE_FONT);
            att.setSpacingBefore(4);
            att.setSpacingAfter(6);
            doc.add(att);
            // Ticket, commit and completion time are repeated under the attestation, with str
            // giving an empty cell for a missing ticket or time.
            addField(doc, "Ticket", str(report, "ticketId"));
            addField(doc, "Commit", nvl(report.get("gitCommitSha")));
            addField(doc, "Completed", str(report, "completedAt"));
            doc.add(spacer());

            addCenteredFooter(doc, "End of HIPAA change management record");
            doc.close();
        } catch (DocumentException e) {
            throw new IOException("HIPAA PDF generation failed: " + e.getMessage(), e);
        }
    }

    // ── Builder helpers ───────────────────────────────────────────────────────

    private static void addTitle(Document doc, String text) throws DocumentException {
        Paragraph p = new Paragraph(text, TITLE_FONT);
        // Centred, with 4 points below before the subtitle.
        p.setAlignment(Element.ALIGN_CENTER);
        p.setSpacingAfter(4);
        doc.add(p);
    }

    private static void addSubtitle(Document doc, String text) throws DocumentException {
        // Small muted text, centred, with 2 points below.
        Paragraph p = new Paragraph(text, SMALL_FONT);
        p.setAlignment(Element.ALIGN_CENTER);
        p.setSpacingAfter(2);
        doc.add(p);
    }

    private static void addSection(Document doc, String title) throws DocumentException {
        // A one-column, full-width table is used so the title sits on a filled dark background
        // with no border.
        PdfPTable t = new PdfPTable(1);
        t.setWidthPercentage(100);
        t.setSpacingBefore(8);
        t.setSpacingAfter(2);
        PdfPCell cell = new PdfPCell(new Phrase(title, SECTION_FONT));
        cell.setBackgroundColor(DARK_HEADER);
        cell.setPadding(4f);
        cell.setBorder(Rectangle.NO_BORDER);
        t.addCell(cell);
        doc.add(t);
    }

    private static void addField(Document doc, String label, String value) throws DocumentException {
        // Each field is its own two-column table, with the label in 28% and the value in 72% of
        // the width; consecutive calls stack as rows of one grid.
        PdfPTable t = new PdfPTable(new float[]{28, 72});
        t.setWidthPercentage(100);
        PdfPCell lc = new PdfPCell(new Phrase(label, LABEL_FONT));
        lc.setPadding(3f);
        lc.setBorderColor(MID_GRAY);
        lc.setBackgroundColor(LIGHT_GRAY);
        PdfPCell vc = new PdfPCell(new Phrase(value, VALUE_FONT));
        vc.setPadding(3f);
        vc.setBorderColor(MID_GRAY);
        t.addCell(lc);
        t.addCell(vc);
        doc.add(t);
    }

    private static void addFieldColored(Document doc, String label, String value, Color color) throws DocumentException {
        PdfPTable t = new PdfPTable(new float[]{28, 72});
        t.setWidthPercentage(100);
        PdfPCell lc = new PdfPCell(new Phrase(label, LABEL_FONT));
        lc.setPadding(3f);
        lc.setBorderColor(MID_GRAY);
        lc.setBackgroundColor(LIGHT_GRAY);
        // Bold, same size as the value font, in the caller's colour.
        Font f = new Font(Font.HELVETICA, 9f, Font.BOLD, color);
        PdfPCell vc = new PdfPCell(new Phrase(value, f));
        vc.setPadding(3f);
        vc.setBorderColor(MID_GRAY);
        t.addCell(lc);
        t.addCell(vc);
        doc.add(t);
    }

    private static PdfPTable evidenceTable(float[] widths) throws DocumentException {
        // Column count comes from the widths array, so setWidths always receives a matching
        // length.
        PdfPTable table = new PdfPTable(widths.length);
        table.setWidthPercentage(100);
        table.setWidths(widths);
        table.setSpacingBefore(4);
        return table;
    }

    private static void addTableHeader(PdfPTable table, String... headers) {
        for (String h : headers) {
            PdfPCell cell = new PdfPCell(new Phrase(h, SECTION_FONT));
            cell.setBackgroundColor(DARK_HEADER);
            cell.setPadding(4f);
            // The border matches the background, so header cells read as one dark band.
            cell.setBorderColor(DARK_HEADER);
            table.addCell(cell);
        }
    }

    private static void addTableRow(PdfPTable table, String... values) {
        // Cells fill left to right and wrap to a new row after the last column, so a call with
        // fewer strings than columns would shift later rows.
        for (String v : values) {
            PdfPCell cell = new PdfPCell(new Phrase(v, VALUE_FONT));
            cell.setPadding(3f);
            cell.setBorderColor(MID_GRAY);
            table.addCell(cell);
        }
    }

    private static void addCenteredFooter(Document doc, String text) throws DocumentException {
        // Centred small text with 8 points above, used as the last element before close.
        Paragraph p = new Paragraph(text, SMALL_FONT);
        p.setAlignment(Element.ALIGN_CENTER);
        p.setSpacingBefore(8);
        doc.add(p);
    }

    private static Paragraph spacer() {
        // A single space, not an empty string, so the paragraph takes a line of height; 2 points
        // are added below.
        Paragraph p = new Paragraph(" ");
        p.setSpacingAfter(2);
        return p;
    }

    private static String buildEvidenceSoc2(boolean passed, Object coverageObj) {
        // Any non-success yields the same text; a success with coverage percent 87 yields "Build
        // and tests passed; coverage 87%".
        if (!passed) return "Not reached / failed";
        if (coverageObj instanceof Map<?, ?> cov) {
            Number pct = (Number) cov.get("percent");
            return "Build and tests passed" + (pct != null ? "; coverage " + pct.intValue() + "%" : "");
        }
        return "Build and tests passed";
    }

    private static String buildEvidenceHipaa(boolean passed, Object coverageObj) {
        // Same logic as the SOC2 version, but with coverage the text starts "Tests passed", while
        // without a coverage map it reads "Build and tests passed".
        if (!passed) return "Not reached / failed";
        if (coverageObj instanceof Map<?, ?> cov) {
            Number pct = (Number) cov.get("percent");
            return "Tests passed" + (pct != null ? "; coverage " + pct.intValue() + "%" : "");
        }
        return "Build and tests passed";
    }

    private static String str(Map<String, Object> report, String key) {
        // An absent key or a null value yields an empty string rather than the "-" that nvl gives,
        // and any other value goes through String.valueOf unstripped, so ticket ID, timestamps and
        // outcome can render as blank cells.
        Object value = report.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static String nvl(Object v) {
        // Null, empty or whitespace-only values all become "-"; others are stripped, e.g. "  main
        // " becomes "main".
        if (v == null) return "-";
        String s = v.toString().strip();
        return s.isBlank() ? "-" : s;
    }
}
