/*
 * Base type for composite plot series settings that carry a color, persisted by swapping each
 * instance for a value object. writeReplace hands out the subclass's toValueObject result,
 * populateBase fills the plot type and color fields every value object shares, and fromValueObject
 * reads the stored plot-type string to pick the subclass factory that rebuilds the setting.
 * getReplacers supplies one replacer per series kind, and sameContentsAs compares two settings by
 * class, styling fields and a subclass hook.
 */
package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.graph.composite.CompositePlotSeriesSettingValue;
import com.zalvevio.data.bioinformatics.graph.composite.HistogramSeriesSettingValue;
import com.zalvevio.data.bioinformatics.graph.composite.HorizontalLineSeriesSettingValue;
import com.zalvevio.data.bioinformatics.graph.composite.LineSeriesSettingValue;
import com.zalvevio.data.bioinformatics.graph.composite.VerticalLineSeriesSettingValue;
import com.zalvevio.data.bioinformatics.graph.composite.XYScatterSeriesSettingValue;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

public abstract class CompositePlotSeriesSetting implements SeriesSettingWithColor, Replaceable {

  private static final long serialVersionUID = 1L;

  private final Color color;

  public CompositePlotSeriesSetting(Color color) {
    this.color = color;
  }

  @Override
  public boolean isColorSet() {
    // Compares by identity, so only the UNSET_COLOR instance itself reads as unset; an equal but
    // distinct Color counts as set.
    return color != UNSET_COLOR;
  }

  @Override
  public Color getColor() {
    return color;
  }

  public abstract CompositePlotType getPlotType();

  /**
   * that must not be null, since getClass is called on it. Settings of different concrete classes
   * never match.
   */
  public final boolean sameContentsAs(CompositePlotSeriesSetting that) {
    if (this.getClass() != that.getClass()) {
      return false;
    }
    // Every instance implements SeriesSettingWithColor, so color is always compared. Because both
    // classes are equal past the first check, the casts on that below succeed whenever the cast on
    // this does.
    if (this instanceof SeriesSettingWithColor) {
      Color thisColor = this.color;
      Color thatColor = that.color;
      if (!Objects.equals(thisColor, thatColor)) {
        return false;
      }
    }
    if (this instanceof SeriesSettingWithDot) {
      DotType thisDotType = ((SeriesSettingWithDot) this).getDotType();
      DotType thatDotType = ((SeriesSettingWithDot) that).getDotType();
      if (!Objects.equals(thisDotType, thatDotType)) {
        return false;
      }
    }
    if (this instanceof SeriesSettingWithLine) {
      SeriesSettingWithLine thisWithLine = (SeriesSettingWithLine) this;
      SeriesSettingWithLine thatWithLine = (SeriesSettingWithLine) that;
      if (!Objects.equals(thisWithLine.getLineType(), thatWithLine.getLineType())) {
        return false;
      }
      if (!Objects.equals(thisWithLine.getLineWidth(), thatWithLine.getLineWidth())) {
        return false;
      }
    }

    // Runs only after all shared fields match, so subclasses compare just their own fields.
    return sameContentsAsInner(that);
  }

  /**
   * The default adds no conditions, so a subclass without extra fields matches on shared fields
   * alone.
   */
  protected boolean sameContentsAsInner(CompositePlotSeriesSetting that) {
    return true;
  }

  /**
   * Fills only the fields common to all value objects; subclass fields are left to the caller.
   */
  protected void populateBase(CompositePlotSeriesSettingValue out) {
    out.plotType = getPlotType().toValueObject();
    out.color = color;
  }

  @Override
  public Object writeReplace() {
    return toValueObject();
  }

  @Override
  public void restoreState(Object value) {
    // Restoring from a value object goes through the replacers and fromValueObject instead, so
    // this path is rejected outright.
    throw new UnsupportedOperationException("Did not expect this to be called, a replacer should have been used");
  }

  public abstract CompositePlotSeriesSettingValue toValueObject();

  /**
   * Each cast assumes the value object's runtime type matches its plot-type string; a mismatch
   * fails with ClassCastException.
   */
  public static CompositePlotSeriesSetting fromValueObject(CompositePlotSeriesSettingValue valueObject) {
    String plotTypeString = valueObject.plotType;
    CompositePlotType plotType = CompositePlotType.fromValueObject(plotTypeString);
    switch (plotType) {
      case LINE:
        return LineSeriesSetting.fromLineValueObject((LineSeriesSettingValue) valueObject);
      case HISTOGRAM:
        return HistogramSeriesSetting.fromHistogramValueObject((HistogramSeriesSettingValue) valueObject);
      case XY_SCATTER:
        return XYScatterSeriesSetting.fromXYScatterValueObject((XYScatterSeriesSettingValue) valueObject);
      case HORIZONTAL_LINE:
        return HorizontalLineSeriesSetting.fromHorizontalLineValueObject((HorizontalLineSeriesSettingValue) valueObject);
      case VERTICAL_LINE:
        return VerticalLineSeriesSetting.fromVerticalLineValueObject((VerticalLineSeriesSettingValue) valueObject);
      // Reached for any CompositePlotType constant not listed above.
      default:
        throw new IllegalArgumentException("Unexpected plot-type");
    }
  }

  public static Collection<Replacer<? extends CompositePlotSeriesSettingValue>> getReplacers() {
    // Builds a fixed-size list of new replacer instances on each call, one per series kind handled
    // in fromValueObject.
    return Arrays.asList(
        new LineSeriesSetting.LineSeriesSettingReplacer(),
        new HistogramSeriesSetting.HistogramSeriesSettingReplacer(),
        new XYScatterSeriesSetting.XYScatterSeriesSettingReplacer(),
        new HorizontalLineSeriesSetting.HorizontalLineSeriesSettingReplacer(),
        new VerticalLineSeriesSetting.VerticalLineSeriesSettingReplacer()
    );
  }
}
