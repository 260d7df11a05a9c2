/*
 * Stacks labels into horizontal layers so that labels in one layer keep at least a set gap from
 * each other. doLayout measures each text and pulls left- or right-aligned labels back inside the
 * start and end bounds. It then puts each label in the first layer with room, and the result is
 * cached until add or clear. Every getter calls doLayout itself, so callers need no set order of
 * calls. A negative layer distance makes the layers run the other way by negating y throughout.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.layout;

import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;
import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public final class LayeredLabelLayouter implements LabelLayouter {
	
	/**
	 * Orders labels by left edge so each layer's TreeSet can find a label's neighbours through
	 * headSet and tailSet. Labels with equal minX compare equal and fail the tail check, so two
	 * such labels never share a layer.
	 */
	private final static Comparator<LabelDrawingInfo> MIN_COMPARATOR = new MinComparator();

	// settings
	private final double minimumLabelDistance;
	private final double layerDistance;
	private final double firstLayerOffset;
	private final double startX;
	private final double endX;
	
	// cache
	private final List<LabelInfo> labelInfos;
	private double textHeight = 0d;
	private double maxSourceY = 0d;
	private double minSourceX = Double.POSITIVE_INFINITY;
	private double maxSourceX = Double.NEGATIVE_INFINITY;
	private int invertFactor = 1;

	// calculated
	private List<LabelDrawingInfo> cachedDrawingInfos = null;
	private int cachedLayerCount;
	
	// rendering context to find out space of texts
	private FontRenderContext frc;

	
	/**
	 * The sign of layerDistance is taken off both distances through invertFactor: for example, -20
	 * and -10 are stored as 20 and 10, with invertFactor -1.
	 */
	public LayeredLabelLayouter(double minimumLabelDistance, double layerDistance, double firstLayerOffset, double startX, double endX) {
		this.minimumLabelDistance = minimumLabelDistance;
		
		if(layerDistance < 0d) {
			invertFactor = -1;
		}
		this.layerDistance = invertFactor * layerDistance;
		this.firstLayerOffset = invertFactor * firstLayerOffset;
		
		this.startX = startX;
		this.endX = endX;
		
		labelInfos = new ArrayList<LabelInfo>();

	}
	
	public void add(LabelInfo labelInfo) {
		// In inverted mode this holds the negated smallest source y, so the layers start past the
		// outermost anchor in either direction; because it starts at 0, it never drops below 0.
		maxSourceY = Math.max(maxSourceY, invertFactor * labelInfo.getSourceY());
		
		minSourceX = Math.min(minSourceX, labelInfo.getSourceX());
		maxSourceX = Math.max(maxSourceX, labelInfo.getSourceX());
		
		// A new label invalidates the cached layout, so the next getter recomputes it.
		cachedDrawingInfos = null;
		labelInfos.add(labelInfo);
	}
	
	public void doLayout() {
		if(cachedDrawingInfos == null) {
			cachedDrawingInfos = new ArrayList<LabelDrawingInfo>();

			// Reset here because textHeight must reflect only the current labels' fonts.
			textHeight = 0d;
			List<SortedSet<LayeredLabelDrawingInfo>> layers =
				new ArrayList<SortedSet<LayeredLabelDrawingInfo>>();

			LabelInfo labelInfo;
			LayeredLabelDrawingInfo drawingInfo;
			SortedSet<LayeredLabelDrawingInfo> layer, headSet, tailSet;
			int n = labelInfos.size();
			int m;
			
			double textWidth, leftExtent, rightExtent; 
			double minX, maxX, destinationX;
			
			for(int i = 0; i < n; i++) {
				labelInfo = labelInfos.get(i);
				
				textHeight = Math.max(textHeight, getTextHeight(labelInfo.getFont())) ;
				textWidth = getTextWidth(labelInfo.getLabel(), labelInfo.getFont());
				
				leftExtent = labelInfo.getJustificationMode().getLeftExtent(textWidth);
				rightExtent = labelInfo.getJustificationMode().getRightExtent(textWidth);
				
				minX = labelInfo.getSourceX() - leftExtent;
				maxX = labelInfo.getSourceX() + rightExtent;
				destinationX = labelInfo.getSourceX();
				
				// Only RIGHT and LEFT labels are moved back inside the bounds, keeping their width
				// and anchored at the edge they align to. For example, a RIGHT label with
				// leftExtent 40 and startX 0 gets the span 0 to 40 and a destination x of 40.
				if(minX < startX && labelInfo.getJustificationMode() == HorizontalAlignment.RIGHT) {
					// right alignment out at left border
					minX = startX; maxX = startX + leftExtent;
					destinationX = maxX;
				} else if(endX < maxX && labelInfo.getJustificationMode() == HorizontalAlignment.LEFT) {
					// left alignment out at right border
					minX = endX - rightExtent; maxX = endX;
					destinationX = minX;
				}
				
				drawingInfo = new LayeredLabelDrawingInfo(labelInfo, destinationX, minX, maxX);
				cachedDrawingInfos.add(drawingInfo);
				
				m = layers.size();
				// First fit: when j reaches m, no existing layer had room, so a new empty layer is
				// made, and it always accepts the label.
				for(int j = 0; j <= m; j++) {
					if(j < m) {
						layer = layers.get(j);
					} else {
						layer = new TreeSet<LayeredLabelDrawingInfo>(MIN_COMPARATOR);
						layers.add(layer);
					}
					
					headSet = layer.headSet(drawingInfo);
					tailSet = layer.tailSet(drawingInfo);
					
					// The label fits if the nearest label starting before it ends at least
					// minimumLabelDistance to its left, and the nearest one starting at or after
					// its minX begins at least that far to its right.
					if((headSet.isEmpty() || headSet.last().maxX <= minX - minimumLabelDistance) && 
						(tailSet.isEmpty() || maxX + minimumLabelDistance <= tailSet.first().minX)) {
						// With layerDistance 20, offset 10, maxSourceY 100 and j 2, y is 150; in
						// inverted mode the result is negated.
						drawingInfo.y = invertFactor * (j * layerDistance + firstLayerOffset + maxSourceY);
						
						layer.add(drawingInfo);
						break;
					}
				}
			

			} // for i < n
			
			cachedLayerCount = layers.size();
		}
	}
	
	public void clear() {
		labelInfos.clear();
		
		minSourceX = Double.POSITIVE_INFINITY;
		maxSourceX = Double.NEGATIVE_INFINITY;
		maxSourceY = 0d;

		cachedDrawingInfos = null;
	}
	
	/**
	 * Returns the cached list itself, which stays the same object until add or clear invalidates
	 * it.
	 */
	public List<LabelDrawingInfo> getDrawingInfo() {
		doLayout();
		
		return cachedDrawingInfos;
	}
	
	public List<LabelDrawingInfo> getDrawingInfo(double startX, double endX) {
		doLayout();
		
		List<LabelDrawingInfo> result = new ArrayList<LabelDrawingInfo>();
		int n = cachedDrawingInfos.size();
		LabelDrawingInfo info;
		for(int i = 0; i < n; i++) {
			info = cachedDrawingInfos.get(i);
			
			// Keeps labels whose span overlaps the range, ends included, using these parameters
			// rather than the constructor's bounds.
			if(startX <= info.getMaxX() && info.getMinX() <= endX) {
				result.add(info);
			}
		}
		
		return result;
	}
	
	public double getMinY() {
		doLayout();
		
		if(cachedLayerCount == 0) return 0d;
		
		// The range runs from layer 0 to the last layer plus half a text height. For example, 3
		// layers, distance 20, offset 10, maxSourceY 100 and textHeight 12 give 110 to 156; in
		// inverted mode the same values are negated and swapped.
		if(invertFactor == 1) {
			return maxSourceY + firstLayerOffset;
		} else {
			return invertFactor * ((cachedLayerCount - 1) * layerDistance + firstLayerOffset + maxSourceY + textHeight / 2d);
		}
	}
	
	public double getMaxY() {
		doLayout();
		
		if(cachedLayerCount == 0) return 0d;		

		if(invertFactor == 1) {
			return (cachedLayerCount - 1) * layerDistance + firstLayerOffset + maxSourceY + textHeight / 2d;
		} else {
			return invertFactor * (maxSourceY + firstLayerOffset);
		}
	}
	
	// === private helpers
	
	private double getTextWidth(String text, Font font) {
		if(frc == null) frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
		// Width comes from the font's logical bounds plus a fixed 5 units, so each measured span
		// is a little wider than its text.
		return font.createGlyphVector(frc, text).getLogicalBounds().getWidth() + 5;
	}
	
	private double getTextHeight(Font font) {
		if(frc == null) frc = GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
		// The height of a single "X" is used as the font's text height.
		return font.createGlyphVector(frc, "X").getLogicalBounds().getHeight();
	}
	
	// === ordering and data structure
	
	private static final class MinComparator implements Comparator<LabelDrawingInfo> {
		public int compare(LabelDrawingInfo info1, LabelDrawingInfo info2) {
			return Double.compare(info1.getMinX(), info2.getMinX());
		}
	}
	
	/**
	 * x, minX and maxX are fixed when the object is made; y is written by doLayout when the label
	 * is given its layer.
	 */
	private static final class LayeredLabelDrawingInfo implements LabelDrawingInfo {
		private final LabelInfo labelInfo;
		
		private final double minX, maxX;
		private final double x;
		private double y;
		
		public LayeredLabelDrawingInfo(LabelInfo labelInfo, double x, double minX, double maxX) {
			this.labelInfo = labelInfo;
			this.x = x;
			this.minX = minX;
			this.maxX = maxX;
		}

		public double getDestinationX() {
			return x;
		}

		public double getDestinationY() {
			return y;
		}

		public LabelInfo getLabelInfo() {
			return labelInfo;
		}
		
		public String toString() {
			return "LayeredLabelDrawingInfo[" + labelInfo + ": " + minX + "-" + maxX + ", " + y + "]";
		}

		public double getMaxX() {
			return maxX;
		}

		public double getMinX() {
			return minX;
		}
	}
}
