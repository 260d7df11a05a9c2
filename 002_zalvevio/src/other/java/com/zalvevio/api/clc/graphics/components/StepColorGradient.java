/*
 * Maps a position to one of several solid colors. Ascending thresholds split the range into bands,
 * and getColor binary-searches them to pick the color of the band. The thresholds must number one
 * fewer than the colors.
 */
package com.zalvevio.api.clc.graphics.components;

import java.awt.Color;
import java.util.Arrays;

@SuppressWarnings("all")
public class StepColorGradient implements ColorGradient {
  private float[] positions;

  private Color[] colors;

  private float[] givenPositions;

  private static final long serialVersionUID = -4808648914075220376L;

  public StepColorGradient() {
    this(Color.BLUE, Color.WHITE);
  }

  public StepColorGradient(final Color color1, final Color color2) {
    this(new Color[] { color1, color2 });
  }

  public StepColorGradient(final Color[] colors) {
    this(colors, null);
  }

  public StepColorGradient(final Color[] colors, final float[] positions) {
    this.colors = colors;
    if (positions == null) {
      this.positions = this.generatePositions(colors.length);
    } else {
      this.positions = positions;
    }
  }

  /**
   * For example, 4 colors give thresholds 0.25, 0.5 and 0.75.
   */
  private float[] generatePositions(final int nColors) {
    final float[] res = new float[nColors - 1];
    for (int i = 0; i < (nColors - 1); i++) {
      res[i] = (i + 1f) / nColors;
    }
    return res;
  }

  private void prepareInput() {
    // Regenerates even thresholds when no positions were given or their count differs from the
    // color count.
    if ((this.givenPositions == null) || (this.givenPositions.length != this.colors.length)) {
      this.positions = this.generatePositions(this.colors.length);
    }
  }

  @Override
  public Color getColor(final float pos) {
    // With thresholds 0.25, 0.5 and 0.75: 0.3 gives insertion point 1 and colors[1], 0.9 gives
    // colors[3], and exactly 0.25 gives colors[0], so a threshold belongs to the lower band.
    int index = Arrays.binarySearch(this.positions, pos);
    if (index < 0) {
      index = -(index + 1);
    }
    return this.colors[index];
  }

  public Color[] getColors() {
    return this.colors;
  }

  public void setColors(final Color[] colors) {
    this.colors = colors;
  }

  /**
   * Returns the positions passed to setPositions, not the thresholds getColor uses.
   */
  public float[] getPositions() {
    return this.givenPositions;
  }

  public void setPositions(final float[] positions) {
    this.givenPositions = positions;
    this.prepareInput();
  }
}
