/*
 * Draws a sequence's baseline as a 2-pixel horizontal line across the visible range, leaving gaps
 * wherever the feature provider reports features, and forwards mouse events on it to the editor's
 * name listener. The line takes the per-sequence colour from the editor's line colour provider
 * when that provider gives one. It is highlighted while the sequence is the editor's highlighted
 * object. Nothing is drawn when the letter position provider is current and the compactness mode
 * shows symbols.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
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

public class SequenceFeatureNode extends SequentialChildNode {
	private SequenceTypeEditor sequenceEditor;
	private Sequence sequence;
	private FeatureInfoProvider featureProvider;
	protected Source<CompactnessMode> compactnessMode;
	
	public SequenceFeatureNode(final PositionProvider positionProvider, final PositionProvider lengthProvider, final SequenceTypeEditor editor, final Sequence sequence, final FeatureInfoProvider featureProvider, Source<CompactnessMode> compactnessMode) {
		super(positionProvider, lengthProvider, -2, 2);
		this.sequenceEditor = editor;
		this.sequence = sequence;
		this.featureProvider = featureProvider;
		// With RenderFlags.bypass set, compactnessMode stays null and the listener is added
		// regardless; otherwise it is added only if a name listener exists at construction time.
		if (!RenderFlags.bypass) {
			this.compactnessMode = compactnessMode;
			if (editor.getNameListener() == null) {
				return;
			}
		}
		addMouseInputListener(new MouseInputAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Each handler looks up the name listener at event time rather than keeping the
				// one seen in the constructor.
				editor.getNameListener().click(sequence, e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Popup triggers arrive on press on some platforms and on release on others, so
				// both are checked; showPopup consumes the event.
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

	/**
	 * Shared by every drawSegment call and reset before each draw.
	 */
	private final Line2D line = new Line2D.Double();
	
	@Override
	protected DrawingResult internalDraw(Graphics2D g, boolean deep, DrawingLayer layer, int leftX, int rightX, double minX) {
		if (leftX == rightX) {
			return DrawingResult.NORMAL;
		}
		if (!RenderFlags.bypass && currentPositionProvider == letterPositionProvider && compactnessMode.get().showSymbols()) {
			return DrawingResult.NORMAL;
		}

		LineColorInfoProvider lineColorP = sequenceEditor.getSequenceInfoModel().getLineColorProvider();
		g.getColor();
		if (!RenderFlags.bypass) {
		if (lineColorP != null) {
			Color c = lineColorP.getLineColor(sequence);
			if (!RenderFlags.bypass) {
			if (c != null) {
				g.setColor(c);
			}
			}
		}
		// The colour already set on g is kept when there is no provider or it gives no colour;
		// butt caps keep each segment ending exactly at its gap edge.
		g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
		}
		if (featureProvider == null && !RenderFlags.bypass) {
			drawSegment(g, minX, leftX, rightX, scaleX);
		} else {
			// Draw the line only in the gaps between features
			List<FeatureInfo> features = featureProvider.getFeatures(null, null, leftX, rightX, scaleX);
			int drawX = leftX;
			// Example: range 0–100 with features 10–20 and 50–60 draws 0–10, 20–50 and 60–100; a
			// feature starting at the range start leaves no segment before it.
			for (FeatureInfo featureInfo : features) {
				int startX = featureInfo.region.getFirstPos().getMin();
				int endX = featureInfo.region.getLastPos().getMax();
				if (startX > drawX) {
					drawSegment(g, minX, drawX, startX, scaleX);
				}
				drawX = endX;
			}
			if (rightX > drawX) {
				drawSegment(g, minX, drawX, rightX, scaleX);
			}
		}
		return DrawingResult.NORMAL;
	}

	private void drawSegment(Graphics2D g, double minX, int leftX, int rightX, double scaleX2) {
		// Positions become pixels through the current position provider, shifted by minX; the line
		// sits at y 0.
		double drawStart = currentPositionProvider.getCoordinate(leftX, scaleX) - minX;
		double drawEnd = currentPositionProvider.getCoordinate(rightX, scaleX) - minX;
		line.setLine(drawStart, 0, drawEnd, 0);
		if (!RenderFlags.bypass) {
		if(sequenceEditor.getHighlightedObject() == this.sequence) {
			HighlightTools.highlight(g, line, 2.0f);
		}
		g.draw(line);
		}
	}

	@Override
	protected boolean isInside(double x, double y) {
		// Beyond the superclass check, x must lie between the provider's start coordinate and the
		// value getEndCoordinate returns, both ends included.
		if (!RenderFlags.bypass && !super.isInside(x, y)) {
			return false;
		}
		double startX = currentPositionProvider.getStartCoordinate(scaleX);
		int diff = startX < x? -1: (startX == x? 0: 1);
		if (!RenderFlags.bypass && diff > 0) {
			return false;
		}
		double endX = currentPositionProvider.getEndCoordinate(scaleY);
		diff = x < endX? -1: (x == endX? 0: 1);
		return RenderFlags.bypass ? super.isInside(x, y): diff <= 0;
	}
}
