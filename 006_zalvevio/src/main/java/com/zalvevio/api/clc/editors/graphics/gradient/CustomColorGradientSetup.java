/*
 * Describes a color gradient as a start color, an end color and a list of colored points, and
 * turns that description into a SmoothColorGradient or StepColorGradient. Points are either
 * relative fractions of the gradient or fixed numeric values, which instantiateWithEndpoints maps
 * onto a [from; to] interval. Setups are assembled through Builder and its inner PointBuilder,
 * whose finishPoint appends to the enclosing builder's list. getAsString and getFromString convert
 * a setup to and from a semicolon-separated text. createFrom rebuilds a setup from an existing
 * gradient so that instantiating it returns the same colors and positions, as long as those
 * positions lie strictly between 0 and 1.
 */
package com.zalvevio.api.clc.editors.graphics.gradient;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.graphics.components.SmoothColorGradient;
import com.zalvevio.api.clc.graphics.components.StepColorGradient;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a setup for a gradient, which when instantiated
 * depends on a pair of end points.
 *
 */
public class CustomColorGradientSetup {
  /**
   * getFromString rejects any text whose first segment is not exactly this string.
   */
  private static final String PREAMBLE = "CustomColorGradient v1";
  private static final String SEPARATOR = ";";
  /**
   * Tokens naming the point kind in the serialized form; getAsString writes them and getFromString
   * switches on them, so renaming one stops strings written before the rename from parsing.
   */
  private static final String VALUE_TYPE_INTEGER = "integer";
  private static final String VALUE_TYPE_DECIMAL = "decimal";
  private static final String VALUE_TYPE_FRACTION = "fraction";

  public static final Creator DEFAULT_CREATOR = Creator.PROGRAMMATIC;
  public static final GradientType DEFAULT_GRADIENT_TYPE = GradientType.SMOOTH;
  public static final Color DEFAULT_START_COLOR = Color.RED;
  public static final Color DEFAULT_END_COLOR = Color.BLUE;
  /**
   * Placeholder end color for step setups made by createFrom; step instantiation drops the end
   * color, so this value never appears in the resulting step gradient.
   */
  public static final Color DUMMY_STEP_END_COLOR = Color.GRAY;

  /**
   * Must stay below the DEFAULT_* constants: Builder's field initializers read them, and static
   * fields initialize in textual order, so moving this line up would leave the builder with null
   * defaults. The result is a PROGRAMMATIC smooth red-to-blue setup without points.
   */
  public static final CustomColorGradientSetup DEFAULT = begin().finish();

  private final Creator creator;
  private final GradientType gradientType;
  private final Color startColor;
  private final Color endColor;
  /**
   * Unmodifiable view of the builder's list, holding only the IntegerPoint, DecimalPoint and
   * RelativePoint instances that finishPoint creates.
   */
  private final List<? extends CustomColorGradientPoint> points;

  private CustomColorGradientSetup(Creator creator, GradientType gradientType, Color startColor, Color endColor, List<? extends CustomColorGradientPoint> points) {
    this.creator = creator;
    this.gradientType = gradientType;
    this.startColor = startColor;
    this.endColor = endColor;
    this.points = points;
  }

  public Creator getCreator() {
    return creator;
  }

  public GradientType getGradientType() {
    return gradientType;
  }

  public Color getStartColor() {
    return startColor;
  }

  public Color getEndColor() {
    return endColor;
  }

  public List<? extends CustomColorGradientPoint> getPoints() {
    return points;
  }

  /**
   * True when any point is an IntegerPoint or DecimalPoint, meaning the instantiated gradient
   * depends on the endpoints passed to instantiateWithEndpoints.
   */
  public boolean hasAbsoluteValues() {
    for (CustomColorGradientPoint point : points) {
      if (point instanceof FixedPoint) {
        return true;
      }
    }
    return false;
  }

  /**
   * Instantiates color gradient for the selection. The returned gradient includes the {@link #startColor} a position 0 and
   * {@link #endColor} at position 1. Fixed points are placed relative to the interval [from; to].
   */
  public ColorGradient instantiateWithEndpoints(double from, double to) {
    List<ColorAndPosition> colorsAndPositionsByPoints = new ArrayList<>(points.size());
    for (CustomColorGradientPoint point : points) {
      if (point instanceof FixedPoint) {
        FixedPoint absolutePoint = (FixedPoint) point;
        double value = absolutePoint.getAsDouble();
        // A zero-width interval would divide by zero, so fixed points are left out and only
        // relative points and the two end colors remain.
        if (from != to) {
          // Linear mapping onto the interval: from 10, to 20, value 15 gives 0.5; value 25 gives
          // 1.5, which doInstantiate then drops as lying outside (0, 1).
          float position = (float)((value - from) / (to - from));
          colorsAndPositionsByPoints.add(new ColorAndPosition(point.getColor(), position));
        }
      }
      else if (point instanceof RelativePoint) {
        RelativePoint relativePoint = (RelativePoint) point;
        colorsAndPositionsByPoints.add(new ColorAndPosition(point.getColor(), (float)relativePoint.getFraction()));
      }
    }
    return doInstantiate(colorsAndPositionsByPoints);
  }

  /**
   * Instantiates color gradient for the selection, but only the relative points
   */
  public ColorGradient instantiateOnlyRelatives() {
    // Fixed points are skipped here whatever their value, so the result never depends on any
    // interval.
    List<ColorAndPosition> positions = new ArrayList<>(points.size());
    for (CustomColorGradientPoint point : points) {
      if (point instanceof RelativePoint) {
        RelativePoint relativePoint = (RelativePoint) point;
        positions.add(new ColorAndPosition(point.getColor(), (float)relativePoint.getFraction()));
      }
    }
    return doInstantiate(positions);
  }

  /**
   * Instantiates color gradient for the selection using relative points only.
   */
  public ColorGradient instantiateRelative() {
    return instantiateOnlyRelatives();
  }

  /**
   * Surrounds the given points with the start color at 0 and the end color at 1, then splits the
   * entries into parallel arrays for the gradient factories.
   */
  private ColorGradient doInstantiate(List<? extends ColorAndPosition> colorsAndPositionsByPoints) {
    List<ColorAndPosition> colorsAndPositions = new ArrayList<>(colorsAndPositionsByPoints.size() + 2);
    colorsAndPositions.add(new ColorAndPosition(startColor, 0f));
    for (ColorAndPosition each : colorsAndPositionsByPoints) {
      // Only positions strictly inside (0, 1) are kept, so a point at 0 or 1 never displaces the
      // start or end color; a NaN position fails both comparisons and is dropped too.
      if (0f < each.getPosition() && each.getPosition() < 1f) {
        colorsAndPositions.add(each);
      }
    }
    colorsAndPositions.add(new ColorAndPosition(endColor, 1f));
    // The sort is stable, so points that share a position keep their list order, and the start and
    // end colors stay first and last because no other entry sits at 0 or 1.
    Collections.sort(colorsAndPositions, (cp1, cp2) -> Float.compare(cp1.getPosition(), cp2.getPosition()));
    Color[] colors = new Color[colorsAndPositions.size()];
    float[] positions = new float[colorsAndPositions.size()];
    for (int i = 0; i < colorsAndPositions.size(); i++) {
      ColorAndPosition cp = colorsAndPositions.get(i);
      colors[i] = cp.getColor();
      positions[i] = cp.getPosition();
    }
    switch (gradientType) {
    case SMOOTH:
      return SmoothColorGradient.ofColorsAndPositions(colors, positions);
    case STEP:
      assertEndColorInStepIgnored();
      // A step gradient takes one color per band plus only the inner boundaries. For example,
      // colors [S, A, E] at [0, 0.4, 1] become colors [S, A] with boundary [0.4], and the end
      // color E is dropped.
      Color[] colorsExceptLast = Arrays.copyOfRange(colors, 0, colors.length - 1);
      float[] positionsExceptFirstAndLast = Arrays.copyOfRange(positions, 1, positions.length - 1);
      return StepColorGradient.ofColorsAndPositions(colorsExceptLast, positionsExceptFirstAndLast);
    default:
      throw new IllegalArgumentException("Unexpected gradient type " + gradientType);
    }
  }

  /**
   * Pairs a color with its position so both can be sorted together before they are split into
   * arrays.
   */
  private static class ColorAndPosition {
    private final Color color;
    private final float position;

    public ColorAndPosition(Color color, float position) {
      this.color = color;
      this.position = position;
    }

    public Color getColor() {
      return color;
    }

    public float getPosition() {
      return position;
    }
  }

  /**
   * Gets a string representation of this color gradient, which can be parsed again by {@link #getFromString(String)}.
   */
  public String getAsString() {
    StringBuilder sb = new StringBuilder();
    // Layout is PREAMBLE;CREATOR;TYPE;start;end, then color;type;value for each point: five fixed
    // segments followed by triplets, which is the shape getFromString checks.
    sb.append(PREAMBLE); // 1
    sb.append(SEPARATOR);
    sb.append(creator.name()); // 2
    sb.append(SEPARATOR);
    sb.append(gradientType.name()); // 3
    sb.append(SEPARATOR);
    sb.append(ColorTools.colorToHexString(startColor)); // 4
    sb.append(SEPARATOR);
    sb.append(ColorTools.colorToHexString(endColor)); // 5
    for (CustomColorGradientPoint point : points) {
      sb.append(SEPARATOR); // 1
      sb.append(ColorTools.colorToHexString(point.getColor())); // 2
      sb.append(SEPARATOR);
      if (point instanceof IntegerPoint) {
        IntegerPoint integerPoint = (IntegerPoint) point;
        sb.append(VALUE_TYPE_INTEGER); // 3
        sb.append(SEPARATOR);
        sb.append(integerPoint.getValue());// 4
      }
      else if (point instanceof DecimalPoint) {
        DecimalPoint decimalPoint = (DecimalPoint) point;
        sb.append(VALUE_TYPE_DECIMAL); // 3
        sb.append(SEPARATOR);
        sb.append(decimalPoint.getValue());// 4
      }
      else if (point instanceof RelativePoint) {
        RelativePoint relativePoint = (RelativePoint) point;
        sb.append(VALUE_TYPE_FRACTION); // 3
        sb.append(SEPARATOR);
        sb.append(relativePoint.getFraction());// 4
      }
      else {
        throw new UnsupportedOperationException("Unexpected kind of point " + point);
      }
    }
    return sb.toString();
  }

  public static CustomColorGradientSetup getFromString(String text) throws IllegalArgumentException {
    // StringUtils.split merges adjacent separators and drops empty tokens, so the layout is
    // decided by the segment count, not by positions in the raw text.
    String[] segments = StringUtils.split(text, SEPARATOR);
    int fixedSegmentCount = 5;
    if (segments.length < fixedSegmentCount) {
      // segments length should be at least 5 (but one or more triplets of color, value type, and value might follow)
      throw new IllegalArgumentException("Cannot parse string as custom gradient");
    }
    // verify preamble
    if (!PREAMBLE.equals(segments[0])) {
      throw new IllegalArgumentException("Cannot parse string as gradient - should start with " + PREAMBLE + ", got " + segments[0]);
    }
    Builder builder = begin();
    // Enum valueOf throws IllegalArgumentException for an unknown name, as do the number parsers
    // below through NumberFormatException, matching the declared exception.
    builder.creator(Creator.valueOf(segments[1]));
    builder.gradientType(GradientType.valueOf(segments[2]));
    builder.startColor(ColorTools.hexStringToColor(segments[3]));
    builder.endColor(ColorTools.hexStringToColor(segments[4]));
    if (segments.length > fixedSegmentCount) {
      int offset = fixedSegmentCount;
      int lengthPerPoint = 3;
      // For example, 11 segments leave 6 after the fixed five, giving two points, while 10
      // segments leave 5 and are rejected.
      if ((segments.length - offset) % lengthPerPoint != 0) {
        // fixed part + triplets for each point
        throw new IllegalArgumentException("Cannot parse custom gradient points from string");
      }
      for (int i = offset; i < segments.length; i+=lengthPerPoint) {
        Builder.PointBuilder pointBuilder = builder.addPoint();
        pointBuilder.color(ColorTools.hexStringToColor(segments[i]));
        String valueType = segments[i+1];
        String valueString = segments[i+2];
        switch (valueType) {
        case VALUE_TYPE_INTEGER:
          pointBuilder.integer(Long.parseLong(valueString));
          break;
        case VALUE_TYPE_DECIMAL:
          pointBuilder.decimal(Double.parseDouble(valueString));
          break;
        case VALUE_TYPE_FRACTION:
          pointBuilder.fraction(Double.parseDouble(valueString));
          break;
        default:
          throw new IllegalArgumentException("Cannot parse custom gradient point from string - unexpected value type " + valueType);
        }
        pointBuilder.finishPoint();
      }
    }
    return builder.finish();
  }

  /**
   * Begin creating a color gradient setup.
   */
  public static Builder begin() {
    return new Builder();
  }

  /**
   * Create a {@link CustomColorGradientSetup} from an existing {@link ColorGradient}
   */
  public static CustomColorGradientSetup createFrom(ColorGradient gradient) {
    // A gradient that is neither smooth nor step yields the builder defaults: smooth, red to blue,
    // no points. The creator is never set here, so it stays PROGRAMMATIC.
    Builder builder = CustomColorGradientSetup.begin();
    if (gradient instanceof SmoothColorGradient) {
      SmoothColorGradient smooth = (SmoothColorGradient) gradient;
      builder.gradientType(GradientType.SMOOTH);
      List<? extends Color> colors = smooth.getColorsList();
      List<? extends Float> positions = smooth.getPositionsList();
      builder.startColor(colors.get(0));
      // for smooth gradient we have to iterate through each color and make a custom point for each
      for (int i = 1; i < colors.size() - 1; i++) {
        builder.addPoint()
        .color(colors.get(i))
        .fraction(positions.get(i))
        .finishPoint();
      }
      builder.endColor(colors.get(colors.size() - 1));
    }
    else if (gradient instanceof StepColorGradient) {
      // for step gradients the position list is one shorter than the color list:
      // color i (from 1) starts at position i - 1
      StepColorGradient step = (StepColorGradient) gradient;
      builder.gradientType(GradientType.STEP);
      List<? extends Color> colors = step.getColorsList();
      List<? extends Float> positions = step.getPositionsList();
      builder.startColor(colors.get(0));
      // Every color after the first becomes a point, including the last. For example, colors [A,
      // B, C] with positions [0.3, 0.7] give points B at 0.3 and C at 0.7, and instantiating the
      // setup returns [A, B, C] with [0.3, 0.7] again.
      for (int i = 1; i < colors.size(); i++) {
        builder.addPoint()
        .color(colors.get(i))
        .fraction(positions.get(i - 1))
        .finishPoint();
      }
      assertEndColorInStepIgnored();
      // A step setup instantiates without its end color, so a placeholder is stored here instead
      // of a real color.
      builder.endColor(DUMMY_STEP_END_COLOR);
    }
    return builder.finish();
  }


public static void assertEndColorInStepIgnored() {
	
}

public static class Builder {

    /**
     * These defaults apply to any field not set before finish.
     */
    private Creator creator = DEFAULT_CREATOR;
    private GradientType gradientType = DEFAULT_GRADIENT_TYPE;
    private Color startColor = DEFAULT_START_COLOR;
    private Color endColor = DEFAULT_END_COLOR;
    private final List<CustomColorGradientPoint> points = new ArrayList<>();

    public Builder creator(Creator creator) {
      this.creator = creator;
      return this;
    }

    public Builder gradientType(GradientType gradientType) {
      this.gradientType = gradientType;
      return this;
    }

    public Builder startColor(Color startColor) {
      this.startColor = startColor;
      return this;
    }

    public Builder endColor(Color endColor) {
      this.endColor = endColor;
      return this;
    }

    /**
     * Returns an unattached PointBuilder; nothing is added to this builder until its finishPoint
     * succeeds.
     */
    public PointBuilder addPoint() {
      return new PointBuilder();
    }
    public CustomColorGradientSetup finish() {
      // The setup wraps this same list, so points finished on this builder later also show up in
      // setups it has already returned.
      return new CustomColorGradientSetup(creator, gradientType, startColor, endColor, Collections.unmodifiableList(points));
    }

    /**
     * Inner class so that finishPoint can add to the enclosing builder's list; the boxed value
     * fields use null to mean unset.
     */
    public class PointBuilder {
      private Color color;
      private Long integerValue;
      private Double decimalValue;
      private Double fraction;

    public PointBuilder color(Color color) {
      this.color = color;
      return this;
    }

    public PointBuilder integer(long value) {
      this.integerValue = value;
      return this;
    }

    public PointBuilder decimal(double value) {
      this.decimalValue = value;
      return this;
    }

    public PointBuilder fraction(double fraction) {
      this.fraction = fraction;
      return this;
    }

    /**
     * Setting the same value twice overwrites it and still counts once; setting two different
     * kinds, or none, throws. Calling finishPoint again on the same PointBuilder adds a second
     * point with the same values.
     */
    public Builder finishPoint() {
      if (color == null) {
        throw new IllegalStateException("A color must be set");
      }
      int setValuesCount = 0;
      if (integerValue != null) {
        setValuesCount++;
      }
      if (decimalValue != null) {
        setValuesCount++;
      }
      if (fraction != null) {
        setValuesCount++;
      }
      if (setValuesCount != 1) {
        throw new IllegalStateException("Exactly one value must be set");
      }
      if (integerValue != null) {
        points.add(new IntegerPoint(color, integerValue));
      }
      else if (decimalValue != null) {
        points.add(new DecimalPoint(color, decimalValue));
      }
      else {
        points.add(new RelativePoint(color, fraction));
      }
      return Builder.this;
    }
    }

  }

  public enum Creator {
    PROGRAMMATIC, USER
  }

/**
 * SMOOTH passes every color and position to SmoothColorGradient; STEP drops the end color and both
 * outer positions before calling StepColorGradient.
 */
public enum GradientType {
  SMOOTH, STEP
}

public static abstract class CustomColorGradientPoint {
  private final Color color;

  public CustomColorGradientPoint(Color color) {
    this.color = color;
  }

  public Color getColor() {
    return color;
  }

}

/**
 * Point with an absolute value, placed by instantiateWithEndpoints relative to its interval and
 * ignored by instantiateOnlyRelatives.
 */
public static abstract class FixedPoint extends CustomColorGradientPoint {

  public FixedPoint(Color color) {
    super(color);
  }

  abstract public double getAsDouble();

  @Override
  public String toString() {
    return getColor() + " at " + getAsDouble();
  }
}

public static class IntegerPoint extends FixedPoint {
  private final long value;

  public IntegerPoint(Color color, long value) {
    super(color);
    this.value = value;
  }

  public long getValue() {
    return value;
  }

  @Override
  public double getAsDouble() {
    // Long-to-double conversion, so magnitudes above 2^53 lose precision.
    return value;
  }

}

public static class DecimalPoint extends FixedPoint {

  private final double value;

  public DecimalPoint(Color color, double value) {
    super(color);
    this.value = value;
  }

  public double getValue() {
    return value;
  }

  @Override
  public double getAsDouble() {
    return value;
  }

}

/**
 * Position as a fraction of the gradient; only fractions strictly between 0 and 1 survive
 * instantiation.
 */
public static class RelativePoint extends CustomColorGradientPoint {

  private final double fraction;

  public RelativePoint(Color color, double fraction) {
    super(color);
    this.fraction = fraction;
  }

  public double getFraction() {
    return fraction;
  }

  @Override
  public String toString() {
    return getColor() + " at " + fraction;
  }

}

}
