/*
 * Root drawing node that hosts one RnaFusionNode and sizes itself from that child's extent.
 */
package com.zalvevio.genomics.base.algo.fusion.report;

import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;

public class RnaFusionRootNode extends RootDrawingNode
{
	private RnaFusionNode rfn;

	public RnaFusionRootNode(FusionPlotDataProvider rfp)
	{
		// Scale is bounded to 1 through 25 on both axes and the ratio is fixed at 1, so zooming
		// never stretches one axis against the other.
		setMaxScaleX(25);
		setMinScaleX(1);
		setMaxScaleY(25);
		setMinScaleY(1);
		setMinScaleRatio(1);
		setMaxScaleRatio(1);
		rfn = new RnaFusionNode(rfp);
		addChild(rfn);
	}

	@Override
	protected void setSize()
	{
		// With a canvas, the full width is used with a 40-unit left margin. Without one, width is
		// capped at 1.5 times scaleX and height shrinks by the same factor; for example maxX 300
		// and scaleX 100 give width 150 and scale 0.5, so height is half of maxY.
		if (getCanvas() != null)
		{
			rfn.setShouldLimitWidth(false);
			setSize(-40, rfn.getMaxX(), 0, rfn.getMaxY());
			rfn.setInnerWidth(rfn.getMaxX());
		}
		else
		{
			rfn.setShouldLimitWidth(true);
			double textWidth = scaleX * 1.5f;
			if (rfn.getMaxX() > textWidth)
			{
				double scale = textWidth / (double) rfn.getMaxX();
				double height = scale * rfn.getMaxY();
				rfn.setInnerWidth(textWidth);
				setSize(0, textWidth, 0, height);
			}
			else
			{
				rfn.setInnerWidth(rfn.getMaxX());
				setSize(0, rfn.getMaxX(), 0, rfn.getMaxY());
			}
		}
	}
}
