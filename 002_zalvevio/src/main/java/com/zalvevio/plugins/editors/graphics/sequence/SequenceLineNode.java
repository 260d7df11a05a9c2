/*
 * Draws a sequence as a horizontal 2-pixel line and forwards mouse events on it to the editor's
 * name listener. When a feature provider is given, the line is drawn only in the gaps between the
 * returned features. It is skipped entirely when letters are drawn instead. The hit area is
 * limited horizontally to the node's start and end coordinates.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

public class SequenceLineNode extends SequentialChildNode {

	private final SequenceTypeEditor editor;
	private final Sequence sequence;
	private final FeatureProvider featureProvider;
	private final Source<CompactnessMode> compactnessSource;
	/**
	 * One Line2D is reused by every drawSegment call instead of allocating a new one per segment.
	 */
	private final Line2D line = new Line2D.Double();

	public SequenceLineNode(final PositionProvider start, final PositionProvider end,
			final SequenceTypeEditor editor, final Sequence sequence, final FeatureProvider featureProvider,
			Source<CompactnessMode> compactnessSource) {
		super(start, end, -2, 2);
		this.editor = editor;
		this.sequence = sequence;
		this.featureProvider = featureProvider;
		this.compactnessSource = compactnessSource;
		// The name listener is looked up only here; if there is none at construction, no mouse
		// handling is attached.
		if (editor.getNameListener() != null)
			addMouseInputListener(new MouseInputAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					editor.getNameListener().click(sequence, e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					// Checked on both press and release because AWT reports the popup trigger on
					// press on some platforms and on release on others.
					if (e.isPopupTrigger()) {
						showPopup(e);
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					if (e.isPopupTrigger()) {
						showPopup(e);
					}
				}

				private void showPopup(MouseEvent e) {
					editor.getNameListener().popup(sequence, e);
					// Consumed so that the popup event is not handled further.
					e.consume();
				}

				@Override
				public void mouseMoved(MouseEvent e) {
					editor.getNameListener().mouseMoved(sequence, e);
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					editor.getNameListener().mouseEntered(sequence, e);
				}

				@Override
				public void mouseExited(MouseEvent e) {
					editor.getNameListener().mouseExited(sequence, e);
				}
			});
	}

	@Override
	protected DrawingResult internalDraw(Graphics2D g, boolean interactive, DrawingLayer currentLayer, int left, int right, final double currentLeftX) {
		if (left == right) { // nothing to draw for an empty range
			return DrawingResult.NORMAL;
		}

		// the line is not drawn when the letters themselves are shown
		if (currentPositionProvider == letterPositionProvider && compactnessSource.get().showSymbols()) {
			return DrawingResult.NORMAL;
		}

		LineColorInfoProviderModel lineColorProvider = editor.getEditorModel().getSequenceInfoModel().getLineColorProvider();
		Color oldColor = g.getColor();
		// Without a provider, or without a color for this sequence, the graphics' current color is
		// used.
		if (lineColorProvider != null)  {
			Color lineColor = lineColorProvider.getLineColor(sequence);
			if (lineColor != null)
				g.setColor(lineColor);
		}

		g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));

		if (featureProvider == null) {
			drawSegment(g, currentLeftX, left, right, scaleX);
		} else {
			// draw the line only in the gaps between the features
			int start = left;
			// start moves to each feature's end, so features must come in ascending order; with
			// left 0, right 100 and features 10..20 and 50..60, the segments are 0..10, 20..50 and
			// 60..100.
			for (FeatureInfo feature : featureProvider.getFeatures(null, null, left, right, scaleX)) {
				int featureStart = (int) feature.region.getFirstPos().getMin();
				int featureEnd = (int) feature.region.getLastPos().getMax();
				if (featureStart > start)
					drawSegment(g, currentLeftX, start, featureStart, scaleX);
				start = featureEnd;
			}
			if (right > start)
				drawSegment(g, currentLeftX, start, right, scaleX);
		}
		return DrawingResult.NORMAL;
	}

	private void drawSegment(Graphics2D g, double currentLeftX, int left, int right, double scaleX) {
		final double x1 = currentPositionProvider.getCoordinate(left, scaleX) - currentLeftX;
		final double x2 = currentPositionProvider.getCoordinate(right, scaleX) - currentLeftX;
		line.setLine(x1, 0, x2, 0);
		// The highlight is painted first so that the line is drawn over it.
		if (editor.getHighlightedObject() == sequence) {
			HighlightTools.highlight(g, line, 2f);
		}
		g.draw(line);
	}

	@Override
	protected boolean isInside(double x, double y) {
		// Adds to the inherited test the condition that x lies between the node's start and end
		// coordinates.
		return super.isInside(x, y) && (currentPositionProvider.getStartCoordinate(scaleX) <= x) && (x <= currentPositionProvider.getEndCoordinate(scaleX));
	}


}
