/*
 * When the model asks for counts, draws the number of elements of each single Venn area at the
 * center of mass of that area's shape, in the model's font. It scales and shifts the graphics to
 * the root node's offset. The original font and transform are restored in a finally block, so
 * later drawing is unaffected even if a label throws.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;
import com.zalvevio.api.clc.graphics.util.TextTools;
import com.zalvevio.api.clc.graphics.util.VerticalAlignment;
import com.zalvevio.api.clc.math.CenterOfMassTool;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

final class VennDiagramCountNode<T extends Named> extends VennDiagramChildNode<T>
{
	private final VennDiagramEditorModel<T> editorModel;

	VennDiagramCountNode( final VennDiagramEditorModel<T> editorModel )
	{
		this.editorModel = editorModel;
	}

	@Override
	protected DrawingResult internalDraw( final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer, final double minX, final double maxX, final double minY, final double maxY )
	{
		if ( editorModel.showCounts() )
		{
			Font orgFont = g2d.getFont();
			AffineTransform orgTransform = g2d.getTransform();
			try
			{
				g2d.setFont( editorModel.getFont() );
				g2d.scale( scaleX, scaleY );
				// The offset is divided by the scale because this translate applies after the
				// scale. An offset of 20 at scale 2 becomes 10 units, which the scale turns back
				// into 20 pixels.
				g2d.translate( getXOffset()/scaleX, getYOffset()/scaleY );

				final VennDiagram<T> vennDiagram = editorModel.getVennDiagram();
				for ( VennDiagramSingleArea<T> area : vennDiagram.getSingleAreas() )
				{
					drawSizeOnArea( g2d, area.getArea() );
				}
			}
			finally
			{
				g2d.setFont( orgFont );
				g2d.setTransform( orgTransform );
			}
		}

		return DrawingResult.NORMAL;
	}

	private void drawSizeOnArea( Graphics2D g2d, VennDiagramArea<T> area )
	{
		final int countToDraw = area.numberOfElements();
		final Area shapeToDrawOn = area.getShape();

		// An area with an empty shape gets no label, so its count is not drawn even when it is
		// nonzero.
		if ( !shapeToDrawOn.isEmpty() )
		{
			final Point2D centerOfLabel = CenterOfMassTool.calculateCenterOfMass( shapeToDrawOn );
			TextTools.draw( g2d, g2d.getFont(), String.valueOf( countToDraw ), centerOfLabel.getX(), centerOfLabel.getY(), HorizontalAlignment.CENTER, VerticalAlignment.MIDDLE, false );
		}
	}
}
