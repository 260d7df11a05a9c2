package com.zalvevio.api.clc.gui.search;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Widget for displaying match counts on a label.
 *
 */
public abstract class SearchCountWidget {

  private final JLabel label;

  /**
   * Create a {@link SearchCountWidget} using the specified {@link JLabel} for display.
   */
  public SearchCountWidget(JLabel label) {
    this.label = label;
  }

  /**
   * Create a simple {@link SearchCountWidget} using a standard {@link JLabel} for display.
   */
  public SearchCountWidget() {
    this(new JLabel());
  }

  /*
   * subtypes must override
   */

  /**
   * Override to return the total number of items before searching has commenced.
   */
  protected abstract int getTotalCount();

  /*
   * subtypes can override
   */

  /**
   * The text to show by default when no matches have taken place.
   */
  protected String getDefaultText() {
    // The empty default leaves the label blank after clear().
    return "";
  }

  /*
   * live methods
   */

  public JComponent getComponent() {
    return label;
  }

  /**
   * Clear the text to its default state.
   */
  public void clear() {
    setText(getDefaultText());
  }

  /**
   * Update the match count, calculating the total count via {@link #getTotalCount()}.
   */
  public void updateMatchCount(int matchCount) {
    // The total is fetched on every update, so it follows the current number of items.
    int totalCount = getTotalCount();

    // Exactly one match uses the singular wording. Zero and negative counts both give the "No
    // matches" text. For example, 3 of 10 shows "Found 3 matches out of 10".
    if (matchCount == 1) {
      setText("Found one match out of " + totalCount);
    } else if (matchCount > 0) {
      setText("Found " + matchCount + " matches out of " + totalCount);
    } else {
      setText("No matches (had " + totalCount + " in total)");
    }
  }

  private void setText(String s) {
    label.setText(s);
  }
}
