/*
 * Maps a position to one of several flat colors. The positions are sorted boundaries between
 * neighboring colors, so n colors need n-1 positions. getColor finds the interval by binary
 * search, with no blending or precomputed samples. Instances come from ofColors, which spaces the
 * boundaries evenly, or ofColorsAndPositions; the public no-argument constructor and the static
 * initializer call ColorGradientModel checks.
 */
package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * A step gradient created by colors for different intervals.
 */
public class StepColorGradient implements ColorGradient, Serializable {

  private static final long serialVersionUID = -4808648914075220376L;

  static {
    ColorGradientModel.assertNeededToDeserializeOldUserSettingsJava();
  }

  public StepColorGradient() {
    // The default is a single black color with no boundaries.
    this(new Color[] { Color.BLACK }, new float[] { });
    ColorGradientModel.assertNeededToDeserializeOldUserSettingsXml();
  }

  private static float[] evenlyDistributedPositions(Color[] colors) throws IllegalArgumentException {
    if (colors.length == 0)
      throw new IllegalArgumentException("At least one color must be given");
    // Four colors give boundaries 0.25, 0.5 and 0.75; one color gives an empty array.
    final float[] result = new float[colors.length - 1];
    for (int i = 0; i < colors.length - 1; i++)
      result[i] = (float)(i + 1) / colors.length;
    return result;
  }

  private StepColorGradient(Color[] colors, float[] positions) throws IllegalArgumentException {
    if (colors.length == 0)
      throw new IllegalArgumentException("At least one color must be given");
    if (colors.length - 1 != positions.length)
      throw new IllegalArgumentException("There must be one more color than position, got " + colors.length + " vs " + positions.length);
    for (int i = 1; i < positions.length; i++)
      if (positions[i-1] > positions[i])
        throw new IllegalArgumentException("The positions must be non-decreasing: " + Arrays.toString(positions));
    this.colors = colors;
    this.positions = positions;
  }

  @Override
  public Color getColor(float position) {
    // With colors {A, B} and boundary {0.5}, position 0.4 gives insertion point 0 and returns A.
    // Exactly 0.5 matches index 0, also A, so a boundary belongs to the lower interval. Position
    // 0.6 gives insertion point 1 and returns B. Positions past the last boundary select the last
    // color, and with no boundaries every position gets colors[0].
    int index = Arrays.binarySearch(positions, position);
    if (index < 0)
      index = -(index + 1);
    return colors[index];
  }

  public List<? extends Color> getColorsList() {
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


  public static StepColorGradient ofColors(Color... colors) {
    float[] positions = evenlyDistributedPositions(colors);
    return new StepColorGradient(colors, positions);
  }

  public static StepColorGradient ofColorsAndPositions(Color[] colors, float[] positions) {
    return new StepColorGradient(colors, positions);
  }

}
