package com.zalvevio.api.clc.gui.components.stringendslider;

import com.zalvevio.api.base.util.StringTools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeListener;

/**
 * Model for a {@link StringEndSlider}. This is the data that defines
 * the state of the U/I control. It is made up of a plain String, the number of
 * characters that can be removed from either or both the start and end of the
 * string, and the number of characters that are initially gobbled up.
 */
public class StringEndSliderModel {
  /** The change listeners */
  private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();

  // Data model
  /** The base text */
  public final String text;
  /** The number of characters that can at most be removed from the beginning */
  public final int rangeLeft;
  /** The number of characters initially removed from the beginning */
  public final int initialLeft;
  /** The current number of characters removed from the beginning */
  public int currentLeft;
  /** The number of characters that can at most be removed from the end */
  public final int rangeRight;
  /** The number of characters initially removed from the end */
  public final int initialRight;
  /** The current number of characters removed from the end */
  public int currentRight;
  /** Where the slider knobs are placed */
  public final boolean knobsAboveSlider;
  /** The colors to use */
  public final StringEndSliderColorModel colorModel;
  /** Whether an arrow is drawn around the characters added at the beginning */
  public boolean drawLeftModifiedArrow = false;
  /** Whether an arrow is drawn around the characters added at the end */
  public boolean drawRightModifiedArrow = false;
  
  /**
   * Constructs a new model with the provided settings.
   * @param knobsAboveSlider Whether the slider knobs should be placed above the slider display
   * @param colorModel The colors to use
   * @param text The base text
   * @param rangeLeft The number of up to <i>rangeLeft</i> characters that may be truncated from the beginning
   * @param initialLeft The initial truncation from the beginning
   * @param rangeRight The number of up to <i>rangeRight</i> characters that may be truncated from the end
   * @param initialRight The initial truncation from the end
   */
  public StringEndSliderModel(String text, int rangeLeft, int initialLeft, int rangeRight, int initialRight, boolean knobsAboveSlider, StringEndSliderColorModel colorModel) {
    // Rules: text non-null; all counts >= 0; each initial <= its range; rangeLeft + rangeRight <=
    // text length, so the two ends never share a character. E.g. length 10: ranges 4 and 6 pass
    // with an empty center, 4 and 7 fail.
    if (text == null) {
      throw new IllegalArgumentException("Text parameter is not allowed to be null");
    }
    if (rangeLeft < 0 || initialLeft < 0 || rangeRight < 0 || initialRight < 0) {
      throw new IllegalArgumentException("Only non-negative values allowed for ranges and initial values");
    }
    if (initialLeft > rangeLeft || initialRight > rangeRight) {
      throw new IllegalArgumentException("Initial values may not exceed the specified ranges");
    }
    if (rangeLeft+rangeRight > text.length()) {
      throw new IllegalArgumentException("Intersecting left and right ranges not allowed");
    }
    this.text = text;
    this.rangeLeft = rangeLeft;
    this.initialLeft = initialLeft;
    this.rangeRight = rangeRight;
    this.initialRight = initialRight;
    this.knobsAboveSlider = knobsAboveSlider;
    // Not checked here, but StringEndSlider reads its fields directly, so it must be non-null for
    // display.
    this.colorModel = colorModel;
    // currentRight is still 0 here, so the left value is capped only by its range.
    setCurrentLeft(initialLeft);
    setCurrentRight(initialRight);
  }
 
  /**
   * Configures whether an arrow indicator is drawn around the characters added at the beginning
   * @param drawArrow {@code true} to draw the arrow
   * @return {@code this}
   */
  public StringEndSliderModel drawLeftModifiedArrow(boolean drawArrow) {
    // Fires no change event, so a showing slider draws the new setting only on its next update.
    this.drawLeftModifiedArrow = drawArrow;
    return this;
  }

  /**
   * Configures whether an arrow indicator is drawn around the characters added at the end
   * @param drawArrow {@code true} to draw the arrow
   * @return {@code this}
   */
  public StringEndSliderModel drawRightModifiedArrow(boolean drawArrow) {
    this.drawRightModifiedArrow = drawArrow;
    return this;
  }
  
  /**
   * Creates a model for a slider where only the left end can be truncated.
   * @param text The text
   * @param range The maximum range
   * @param initial The initial range
   * @param knobsAboveSlider {@code true} to draw the slider knobs above, {@code false} to draw them below
   * @param colorModel The colors to use
   * @return The created model
   */
  public static StringEndSliderModel createLeftEndSlider(String text, int range, int initial, boolean knobsAboveSlider, StringEndSliderColorModel colorModel) {
    return new StringEndSliderModel(text, range, initial, 0, 0,knobsAboveSlider, colorModel);
  }

  /**
   * Creates a model for a slider where only the right end can be truncated.
   * @param text The text
   * @param range The maximum range
   * @param initial The initial range
   * @param knobsAboveSlider {@code true} to draw the slider knobs above, {@code false} to draw them below
   * @param colorModel The colors to use
   * @return The created model
   */
  public static StringEndSliderModel createRightEndSlider(String text, int range, int initial, boolean knobsAboveSlider, StringEndSliderColorModel colorModel) {
    return new StringEndSliderModel(text, 0, 0, range, initial,knobsAboveSlider, colorModel);
  }

  /** Updates the current left range, with constraint logic for this range */
  public void setCurrentLeft(int newLeft) {
    // Clamped to 0..rangeLeft, then to what the right cut leaves; with rangeLeft 5, -3 gives 0 and
    // 9 gives 5. Listeners are notified even if nothing changed. Writing currentLeft directly
    // skips both.
    currentLeft = Math.min(Math.max(0, Math.min(rangeLeft, newLeft)), text.length()-currentRight);
    fireStateChange();
  }

  /** Updates the current right range, with constraint logic for this range */
  public void setCurrentRight(int newRight) {
    // Same rules for the trailing cut.
    currentRight = Math.min(Math.max(0, Math.min(rangeRight, newRight)), text.length()-currentLeft);
    fireStateChange();
  }
  
  // 
  // Accessors for generating text blocks based on the model
  //

  /** The text for the blank slack lower padding area (left) */
  public String getLeftBlankFiller() {
    // Characters cut in both the initial and the current state show as spaces, keeping the left
    // area rangeLeft characters wide. E.g. "ABCDEFGHIJ", rangeLeft 6, initial 2, current 4: blank
    // of 2 spaces, modified "CD", unmodified "EF".
    final int min = Math.min(currentLeft, initialLeft);
    return StringTools.createStringOf(min, ' ');
  }

  /** The text for potentially modified area (left) */
  public String getLeftModifiedString() {
    final int min = Math.min(currentLeft, initialLeft);
    final int max = Math.max(currentLeft, initialLeft);
    return text.substring(min, max);
  }

  /** The text for unmodified area (left) */
  public String getLeftUnmodifiedString() {
    final int max = Math.max(currentLeft, initialLeft);
    return text.substring(max,rangeLeft);
  }

  /** The text for the blank slack lower padding area (right) */
  public String getRightBlankFiller() {
    // Right side mirrored: "ABCDEFGHIJ", rangeRight 4, initial 1, current 3 gives unmodified "G",
    // modified "HI" and one blank.
    final int min = Math.min(currentRight, initialRight);
    return StringTools.createStringOf(min, ' ');
  }

  /** The text for potentially modified area (right) */
  public String getRightModifiedString() {
    final int min = Math.min(currentRight, initialRight);
    final int max = Math.max(currentRight, initialRight);
    return text.substring(text.length()-max, text.length()-min);
  }

  /** The text for unmodified area (right) */
  public String getRightUnmodifiedString() {
    final int max = Math.max(currentRight, initialRight);
    return text.substring(text.length()-rangeRight, text.length()-max);
  }

  /** The text for unmodified center area */
  public String getStaticCenterString() {
    // Characters outside both ranges, which no setting changes; valid because rangeLeft <= length
    // - rangeRight.
    return text.substring(rangeLeft, text.length()-rangeRight);
  }
  
  // Accessors for getting additional data 
  
  /** {@code true} if characters have been added at the start of the string */
  public boolean isLeftAdded() {
    // Fewer characters cut than at start means some were restored.
    return currentLeft < initialLeft;
  }

  /** {@code true} if characters have been added at the end of the string */
  public boolean isRightAdded() {
    return currentRight < initialRight;
  }
  
  // Logic for change events

  /**
   * Adds a {@link ChangeListener} to this model, a listener that will be
   * notified when the model changes for any reason, where a drag operation
   * on the knobs is not considered a single state change and will hence
   * generate multiple calls.
   * 
   * @param listener The {@link ChangeListener} to add
   */
  public final void addChangeListener(ChangeListener listener) {
    // Duplicates are kept: a listener added twice is notified twice, and one remove drops only one
    // copy.
    changeListeners.add(listener);
  }

  /**
   * Removes a {@link ChangeListener} from this model so it will no longer
   * be notified when the model changes
   * 
   * @param listener The {@link ChangeListener} to remove
   */
  public final void removeChangeListener(ChangeListener listener) {
    changeListeners.remove(listener);
  }

  /**
   * Signals to all change listeners that the value of the data model has
   * changed
   */
  protected final void fireStateChange() {
    // The newest listener is notified first. Walking backwards by index lets a listener remove
    // itself during notification without disturbing those still to come; one added meanwhile is
    // not notified this round.
    for (int i = changeListeners.size() - 1; i >= 0; --i) {
      // The event is always null; listeners must not rely on it.
      changeListeners.get(i).stateChanged(null);
    }
  }
}
