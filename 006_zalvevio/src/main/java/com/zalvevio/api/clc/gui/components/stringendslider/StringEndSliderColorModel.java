package com.zalvevio.api.clc.gui.components.stringendslider;

import java.awt.Color;

/**
 * Encapsulates the color information (foreground and background) for the slider
 */
public class StringEndSliderColorModel {
  /** Default color for unmodified chars */
  private static final Color DEFAULT_COLOR_UNMODIFIED = Color.GRAY;
  /** Default color for added chars */
  private static final Color DEFAULT_COLOR_ADDED = Color.BLACK;
  /** Default color for removed chars */
  private static final Color DEFAULT_COLOR_REMOVED = Color.LIGHT_GRAY.brighter();
  
  /** The background */
  public final Color background;
  /** Foreground for unmodified chars */
  public final Color foregroundUnmodified;
  /** Foreground for added chars */
  public final Color foregroundAdded;
  /** Foreground for removed chars */
  public final Color foregroundRemoved;
  
  /**
   * Constructs a new color model.
   * @param background The background color, may be {@code null}
   * @param foregroundUnmodified Foreground for unchanged chars or {@code null} for default
   * @param foregroundAdded Foreground for added chars or {@code null} for default
   * @param foregroundRemoved Foreground for removed chars or {@code null} for default
   */
  public StringEndSliderColorModel(Color background, Color foregroundUnmodified, Color foregroundAdded, Color foregroundRemoved) {
    // The background has no default; null stays null.
    this.background = background == null ? null : background;
    // Each foreground falls back to its default when null, so readers need no null checks.
    this.foregroundUnmodified = foregroundUnmodified == null ? DEFAULT_COLOR_UNMODIFIED : foregroundUnmodified;
    this.foregroundAdded = foregroundAdded == null ? DEFAULT_COLOR_ADDED : foregroundAdded;
    this.foregroundRemoved = foregroundRemoved == null ? DEFAULT_COLOR_REMOVED : foregroundRemoved;
  }
}
