/*
 * Places labels as horizontal text rows beside the circle, with the y axis cut into rows one text
 * line high. Each label takes the row its angle hits at radius r plus radialGap. It is pushed
 * sideways past labels already in that row, or moved outward to the next row when the row is full.
 * Labels are handled quadrant by quadrant, each from the horizontal axis toward the vertical, and
 * each row keeps separate free ends for the left and right sides. Results are cached until a label
 * is added, the layout is cleared, or a different radius is requested.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadialLabelLayout implements LabelLayout {

	private class PlacedLabel implements LabelLayout.LabelPlacement,
			Comparable<RadialLabelLayout.PlacedLabel> {
		private final LabelInfo label;
		/**
		 * Holds the x coordinate of the text anchor, not a distance from the centre.
		 */
		private final double radius;
		/**
		 * start is the negated y of the row, end the negated y of the label's ray at the anchor x.
		 */
		private final double start;
		private final double end;

		private PlacedLabel(LabelInfo label, double r, double a, double b) {
			this.label = label;
			this.radius = r;
			start = a;
			end = b;
		}

		public LabelInfo getLabel() {
			return label;
		}

		public double getRadius() {
			return radius;
		}

		public double getStart() {
			return start;
		}

		public double getEnd() {
			return end;
		}

		public boolean isLeftSide() {
			return isLeftHalf(label);
		}

		public int compareTo(RadialLabelLayout.PlacedLabel a) {
			return label.getAngle() < a.label.getAngle() ? -1 : 1;
		}
	}

	private static enum Quadrant {
		TOP_RIGHT, TOP_LEFT, BOTTOM_LEFT, BOTTOM_RIGHT;
	}

	private final FontRenderContext fontRenderContext = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
	private final List<LabelInfo> labels = new ArrayList();

	/**
	 * lastRadius and cachedLabels form the cache; a null list forces recomputation.
	 */
	private double lastRadius;
	private List<LabelLayout.LabelPlacement> cachedLabels;
	private final double padding;
	private final double gap;
	private final double radialGap;

	public RadialLabelLayout(double padding, double gap, double radialGap) {
		this.padding = padding;
		this.gap = gap;
		this.radialGap = radialGap;
	}

	public void addLabel(LabelInfo labelInfo) {
		labels.add(labelInfo);
		cachedLabels = null;
	}

	public void clear() {
		labels.clear();
		cachedLabels = null;
	}

	public List<LabelLayout.LabelPlacement> layout(double r) {
		if (cachedLabels == null || lastRadius != r) {
			// Glue to the text ends

			Map<RadialLabelLayout.Quadrant, List<LabelInfo>> regions = groupByQuadrant(labels);
			// Every row uses the first label's font height plus padding, truncated to an int.
			int slotHeight = slotHeight();
			// Per row, d1 is the leftmost x still free on the left side and d2 the rightmost used
			// x on the right; both start at 0, the vertical axis.
			Map<Long, DoubleDouble> endPoints = new HashMap();
			List placedLabels = new ArrayList();

			// Quadrants run in enum order and rows are shared between them, so labels of earlier
			// quadrants take room first.
			for (RadialLabelLayout.Quadrant region : RadialLabelLayout.Quadrant.values()) {
				for (LabelInfo label : regions.get(region)) {
					double slope = Math.tan(label.getAngle());
					// Row index of the label's y at the padded radius, counting upward. Example:
					// sine 0.707 at radius 100 with rows of 10 gives row 7.
					Long slot = Long.valueOf(Math.round(Math.sin(label
							.getAngle()) * (r + radialGap) / slotHeight));
					double x0 = Math.cos(label.getAngle()) * (r + radialGap);
					double x1;
					if (Math.abs(slope) > 0.01D) {
						if (label.getAngle() <= 3.141592653589793D) {
							// x1 is where the label's ray leaves the row at its outer edge, half a
							// row up in the top half and half a row down in the bottom; continuing
							// the example with slope 1, x1 is 7.5 × 10 = 75.
							x1 = (0.5D + slot.longValue()) * slotHeight / slope;
						} else {
							x1 = (-0.5D + slot.longValue()) * slotHeight / slope;
						}
					} else {
						// Nearly horizontal rays get an x1 a hundred rows away on the slope's side
						// instead of dividing by a tiny slope.
						x1 = 100 * slotHeight * Math.signum(slope);
					}

					double y;
					while (true) {
						if (!endPoints.containsKey(slot)) {
							endPoints.put(slot, new DoubleDouble(0.0D, 0.0D));
						}

						if (isLeftHalf(label)) {
							// A row still fits while its free end has not passed x1; the label
							// then starts at the nearer of its own x and the free end, and the
							// free end moves past the text and gap.
							if (((DoubleDouble) endPoints.get(slot)).d1 >= x1) {
								x0 = Math.min(x0, ((DoubleDouble) endPoints
										.get(slot)).d1);
								y = x0;
								((DoubleDouble) endPoints.get(slot)).d1 = x0
										- textWidth(label.getText(), label.getFont())
										- gap;
								break;
							}
						} else if (((DoubleDouble) endPoints.get(slot)).d2 <= x1) {
							// Example: x0 70.7 and x1 75 on an empty row give an anchor of 70.7;
							// with text width 40 and gap 5 the free end becomes 115.7, so the next
							// label at that angle moves to row 8.
							x0 = Math.max(x0, ((DoubleDouble) endPoints.get(slot)).d2);
							y = x0;
							((DoubleDouble) endPoints.get(slot)).d2 = x0
									+ textWidth(label.getText(), label.getFont()) + gap;
							break;
						}

						// The slot has no room left; try the next one
						if (label.getAngle() <= 3.141592653589793D) {
							slot = Long.valueOf(slot.longValue() + 1L);
						} else {
							slot = Long.valueOf(slot.longValue() - 1L);
						}

						// Clamping x0 to x1 keeps the label beyond the point where its ray left
						// the row just abandoned.
						if (isLeftHalf(label))
							x0 = Math.min(x0, x1);
						else {
							x0 = Math.max(x0, x1);
						}
						// Rows after the first try use the ray's crossing of the row's centre line
						// rather than its edge.
						x1 = slot.longValue() * slotHeight / slope;
					}

					placedLabels.add(new RadialLabelLayout.PlacedLabel(label, y,
							-slot.longValue()
									* slotHeight, -y * slope));
				}
			}

			cachedLabels = CollectionTools.upcastUnmodifiableList(placedLabels);

			lastRadius = r;
		}

		return cachedLabels;
	}

	/**
	 * With no labels the row height is 1.
	 */
	private int slotHeight() {
		if ((labels == null) || (labels.size() == 0)) {
			return 1;
		}
		return (int) (textHeight(((LabelInfo) labels.get(0)).getFont()) + this.padding);
	}

	/**
	 * Adds a fixed 5 units of width to each label's measured logical bounds.
	 */
	private double textWidth(String text, Font font) {
		return font.createGlyphVector(fontRenderContext, text).getLogicalBounds()
				.getWidth()
				+ 5.0D;
	}

	/**
	 * Height is measured on a single capital letter with the layout's approximate render context.
	 */
	private double textHeight(Font font) {
		return font.createGlyphVector(fontRenderContext, "X").getLogicalBounds()
				.getHeight();
	}

	/**
	 * Quadrants split at π/2, π and 3π/2 with inclusive upper bounds; any angle at or below π/2,
	 * negative ones included, falls in TOP_RIGHT, and anything above 3π/2 in BOTTOM_RIGHT.
	 */
	private Map<RadialLabelLayout.Quadrant, List<LabelInfo>> groupByQuadrant(
			List<LabelInfo> labels) {
		Map<RadialLabelLayout.Quadrant, List<LabelInfo>> map = new HashMap();

		List<LabelInfo> q0 = new ArrayList();
		List<LabelInfo> q1 = new ArrayList();
		List<LabelInfo> q2 = new ArrayList();
		List<LabelInfo> q3 = new ArrayList();

		map.put(RadialLabelLayout.Quadrant.TOP_RIGHT, q0);
		map.put(RadialLabelLayout.Quadrant.TOP_LEFT, q1);
		map.put(RadialLabelLayout.Quadrant.BOTTOM_LEFT, q2);
		map.put(RadialLabelLayout.Quadrant.BOTTOM_RIGHT, q3);

		for (LabelInfo label : labels) {
			double a = label.getAngle();
			if (a <= 1.5707963267948966D) {
				q0.add(label);
			} else if ((1.5707963267948966D < a) && (a <= 3.141592653589793D)) {
				q1.add(label);
			} else if ((3.141592653589793D < a) && (a <= 4.71238898038469D)) {
				q2.add(label);
			} else {
				q3.add(label);
			}
		}

		// Ascending for TOP_RIGHT and BOTTOM_LEFT and descending for the others, so each quadrant
		// is processed starting next to the horizontal axis and claims rows near it first.
		Collections.sort(q0, angleComparator(true));
		Collections.sort(q1, angleComparator(false));
		Collections.sort(q2, angleComparator(true));
		Collections.sort(q3, angleComparator(false));

		return map;
	}

	private Comparator<LabelInfo> angleComparator(boolean asc) {
		if (asc) {
			return new AngleAscending(this);
		}
		return new AngleDescending(this);
	}

	/**
	 * Open at π/2 and closed at 3π/2, unlike LabelInfo.isLeftSide, so a label at exactly 3π/2
	 * counts as left here but as right in stacked layouts.
	 */
	private boolean isLeftHalf(LabelInfo label) {
		return (1.5707963267948966D < label.getAngle())
				&& (label.getAngle() <= 4.71238898038469D);
	}
}
