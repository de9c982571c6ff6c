/*
 * Holds a clarification reply as stripped, non-null text and pulls the bullet lines out of its
 * OPEN QUESTIONS section.
 */
package com.talbenor.planning.clarification;

import java.util.ArrayList;
import java.util.List;

public class TicketClarification {

  private final String text;

  public TicketClarification(String text) {
    // Null becomes "", so the other methods never meet a null.
    this.text = text != null ? text.strip() : "";
  }

  public String getText() {
    return text;
  }

  public boolean isEmpty() {
    return text.isBlank();
  }

  /**
   * Returns the lines from the OPEN QUESTIONS section that represent real questions, or an empty
   * list if the section says "None" or is absent.
   */
  public List<String> getOpenQuestions() {
    var questions = new ArrayList<String>();
    boolean inSection = false;

    for (var line : text.lines().toList()) {
      var trimmed = line.trim();

      if (trimmed.equals("OPEN QUESTIONS")) {
        inSection = true;
        continue;
      }

      if (!inSection || trimmed.isEmpty()) continue;

      // A line of two or more capitals and spaces, such as "NOTES", counts as the next heading and
      // ends the scan.
      if (trimmed.matches("[A-Z][A-Z ]+") && !trimmed.startsWith("-")) {
        break;
      }

      if (trimmed.startsWith("- ")) {
        var q = trimmed.substring(2).trim();
        // "- None", "- none." and "- None needed" are dropped, but "- Nonempty list?" is kept,
        // since the prefix check needs "none " with a space.
        if (!q.equalsIgnoreCase("none")
            && !q.equalsIgnoreCase("none.")
            && !q.toLowerCase().startsWith("none ")) {
          questions.add(q);
        }
      }
    }
    return questions;
  }

  public boolean hasOpenQuestions() {
    // This parses the text again on each call.
    return !getOpenQuestions().isEmpty();
  }
}
