/*
 * Maps a position to a color by linear blending between color stops placed at sorted positions.
 * The constructor validates the stops and samples the blend at POINT_COUNT evenly spaced
 * positions, and getColor only looks up the nearest sample below. Instances come from ofColors,
 * which spreads the stops evenly, or ofColorsAndPositions. The public no-argument constructor and
 * the static initializer call ColorGradientModel checks.
 */
package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * A smooth gradient created by blending colors.
 */
public class SmoothColorGradient implements ColorGradient, Serializable {

  private static final long serialVersionUID = -842411092610879130L;

  static {
    ColorGradientModel.assertNeededToDeserializeOldUserSettingsJava();
  }

  public SmoothColorGradient() {
    this(new Color[] { Color.BLACK }, new float[] { 0 });
    ColorGradientModel.assertNeededToDeserializeOldUserSettingsXml();
  }

  /**
   * Three colors give positions 0, 0.5 and 1, and a single color sits at 0. An empty input yields
   * an empty array, which the constructor then rejects.
   */
  private static float[] evenlyDistributedPositions(Color[] colors) {
    final float[] result = new float[colors.length];
    if (colors.length == 1) {
      result[0] = 0;
    } else {
      for (int i = 0; i < colors.length; i++)
        result[i] = i / (float)(colors.length - 1);
    }
    return result;
  }

  private SmoothColorGradient(Color[] colors, float[] positions) {
    if (colors.length == 0)
      throw new IllegalArgumentException("At least one color must be given");
    if (colors.length != positions.length)
      throw new IllegalArgumentException("The number of colors and positions must be the same, got " + colors.length + " vs " + positions.length);
    for (int i = 1; i < positions.length; i++)
      if (positions[i-1] > positions[i])
        throw new IllegalArgumentException("The positions must be non-decreasing: " + Arrays.toString(positions));
    this.colors    = colors;
    this.positions = positions;
    this.perPointColors = new Color[POINT_COUNT];
    // Sample i is taken at i/99, so sample 0 is position 0 and sample 99 is position 1.
    for (int i = 0; i < POINT_COUNT; i++) {
      final float position = i / (float)(POINT_COUNT - 1);
      perPointColors[i] = getColorLocal(position);
    }
  }

  @Override
  public Color getColor(float position) {
    // Position 0.5 gives floor(50) = 50, the sample taken at 50/99 ≈ 0.505. Position 1 gives 100,
    // which is clamped to 99, and negative positions clamp to 0.
    int index = (int)Math.floor(position * perPointColors.length);
    if (index < 0)
      index = 0;
    else if (index >= perPointColors.length)
      index = perPointColors.length - 1;
    return perPointColors[index];
  }

  private Color getColorLocal(float position) {
    int index = Arrays.binarySearch(positions, position);
    if (index >= 0)
      return colors[index];
    // Binary search returns -(insertion point) - 1 if there is no element
    index = -(index + 1);
    // Positions before the first stop or after the last one take that end color unblended.
    if (index == 0)
      return(colors[0]);
    else if (index == colors.length)
      return(colors[colors.length-1]);
    Color color1 = colors[index - 1], color2 = colors[index];
    // fraction is the weight of color1; continuing the example, (1 - 0.25) / (1 - 0) = 0.75, so
    // the result is three quarters color1.
    float fraction = (positions[index] - position) / (positions[index] - positions[index - 1]);
    return(blend(color1, color2, fraction));
  }

  private static Color blend(Color color1, Color color2, float fraction) {
    // Alpha is not carried into the new Color, so blended colors are opaque.
    float[] rgb1 = color1.getColorComponents(null);
    float[] rgb2 = color2.getColorComponents(null);
    final float fraction2 = 1 - fraction;
    return new Color
        (rgb1[0] * fraction + rgb2[0] * fraction2,
         rgb1[1] * fraction + rgb2[1] * fraction2,
         rgb1[2] * fraction + rgb2[2] * fraction2);
  }

  public List<? extends Color> getColorsList() {
    // List.of throws NullPointerException if any color is null.
    return List.of(colors);
  }

  public List<? extends Float> getPositionsList() {
    return ArrayTools.toList(positions);
  }

  public Color[] getColors() {
    ColorGradientModel.assertNeededToDeserializeOldUserSettingsXml();
    return new Color[10];
  }

  public void setColors(Color[] colors) {
    ColorGradientModel.assertNeededToDeserializeOldUserSettingsXml();
  }

  public void setPositions(float[] positions) {
    ColorGradientModel.assertNeededToDeserializeOldUserSettingsXml();
  }

  private final Color[] colors;
  private final float[] positions;

  public static SmoothColorGradient ofColors(Color... colors) {
    float[] positions = evenlyDistributedPositions(colors);
    return ofColorsAndPositions(colors, positions);
  }

  public static SmoothColorGradient ofColorsAndPositions(Color[] colors, float[] positions) {
    return new SmoothColorGradient(colors, positions);
  }

  public static final int POINT_COUNT = 100;

  private final Color[] perPointColors;

}
