/*
 * Maps a position in [0, 1] to a color by blending linearly between color stops. Each setColors or
 * setPositions call rebuilds a 100-entry table by sampling the blend, and getColor only reads that
 * table. The constructor calls setColors before setPositions, so the table is built first with
 * even spacing and then again with the given positions.
 */
package com.zalvevio.api.clc.graphics.components;

import java.awt.Color;
import java.util.Arrays;

@SuppressWarnings("all")
public class SmoothColorGradient implements ColorGradient {
  private float[] positions;

  private Color[] colors;

  /**
   * Lookup table whose entry i is the blend sampled at i / 99.
   */
  private Color[] savedColors;

  private float[] givenPositions;

  private static final long serialVersionUID = -842411092610879130L;

  public SmoothColorGradient() {
    this(Color.BLACK, Color.WHITE);
  }

  public SmoothColorGradient(final Color color1, final Color color2) {
    this(new Color[] { color1, color2 });
  }

  public SmoothColorGradient(final Color[] colors) {
    this(colors, null);
  }

  public SmoothColorGradient(final Color[] colors, final float[] positions) {
    this.setColors(colors);
    this.setPositions(positions);
  }

  private void prepareColors() {
    // Given positions are used only when their count matches the colors; otherwise the stops are
    // spread evenly.
    if ((this.givenPositions == null) || (this.givenPositions.length != this.colors.length)) {
      this.positions = this.generatePositions(this.colors.length);
    } else {
      this.positions = this.givenPositions;
    }

    final int rasterSize = 100;
    this.savedColors = new Color[rasterSize];
    for (int i = 0; i < rasterSize; i++) {
      this.savedColors[i] = this.getColorLocal(i / (float) (rasterSize - 1));
    }
  }

  /**
   * For example, 3 colors give 0, 0.5 and 1, and a single color gives 0.
   */
  private float[] generatePositions(final int nofColors) {
    final float[] res = new float[nofColors];
    if (nofColors == 1) {
      res[0] = 0;
    } else {
      for (int i = 0; i < nofColors; i++) {
        res[i] = (i) / ((float) (nofColors - 1));
      }
    }
    return res;
  }

  @Override
  public Color getColor(final float pos) {
    // pos 0.5 gives index 50, which was sampled at 50/99; pos 1 gives 100 and is clamped to 99,
    // and negative positions go to 0.
    int index = (int) Math.floor(pos * this.savedColors.length);
    if (index < 0) {
      index = 0;
    } else if (index >= this.savedColors.length) {
      index = this.savedColors.length - 1;
    }
    return this.savedColors[index];
  }

  private Color getColorLocal(final float pos) {
    // binarySearch needs ascending positions. A hit returns that stop's color, and points before
    // the first stop or after the last take the end colors.
    final int index = Arrays.binarySearch(this.positions, pos);
    if (index >= 0) {
      return this.colors[index];
    }
    final int insertionPoint = -(index + 1);
    if (insertionPoint == 0) {
      return this.colors[0];
    } else if (insertionPoint == this.colors.length) {
      return this.colors[this.colors.length - 1];
    }
    // fraction is the weight of the lower stop: with stops at 0 and 0.5 and pos 0.2, it is 0.6, so
    // the result is 60% colors[insertionPoint - 1] and 40% colors[insertionPoint].
    final float fraction = (this.positions[insertionPoint] - pos)
        / (this.positions[insertionPoint] - this.positions[insertionPoint - 1]);
    return this.blend(this.colors[insertionPoint - 1], this.colors[insertionPoint], fraction);
  }

  /**
   * Blends the RGB components only; the result is opaque, so any alpha in the stops is lost.
   */
  private Color blend(final Color start, final Color end, final float factorToStart) {
    final float factorToEnd = 1 - factorToStart;
    final float[] startComps = start.getColorComponents(null);
    final float[] endComps = end.getColorComponents(null);
    return new Color(
        (startComps[0] * factorToStart) + (endComps[0] * factorToEnd),
        (startComps[1] * factorToStart) + (endComps[1] * factorToEnd),
        (startComps[2] * factorToStart) + (endComps[2] * factorToEnd));
  }

  public void setColors(final Color[] colorsIn) {
    this.colors = colorsIn;
    this.prepareColors();
  }

  /**
   * Returns the array itself; changing its entries does not update the table until setColors is
   * called again.
   */
  public Color[] getColors() {
    return this.colors;
  }

  public void setPositions(final float[] positionsIn) {
    this.givenPositions = positionsIn;
    this.prepareColors();
  }
}
