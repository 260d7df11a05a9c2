/*
 * Adds sequence coordinate lookup to the non-interactive canvas. A position is first mapped
 * through the insertion position provider and then turned into a coordinate at the given scale by
 * the position provider.
 */
package com.zalvevio.api.clc.graphics.framework;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;

/**
 * NonInteractiveTrackCanvas is a NonInteractiveCanvas that also implements
 * SequentialNonInteractiveCanvas.
 */
public class NonInteractiveTrackCanvas extends NonInteractiveCanvas implements SequentialNonInteractiveCanvas {
	/**
	 * Both providers are set once in the constructor and read only by getCoordinate.
	 */
	private PositionProvider positionProvider;
	private InsertionPositionProvider insertionPositionProvider;
	
    public NonInteractiveTrackCanvas(NonInteractiveCanvasRendererContext canvasRenderingContext, PositionProvider positionProvider,InsertionPositionProvider insertionPositionProvider) {
        super(canvasRenderingContext);
        this.positionProvider = positionProvider;
        this.insertionPositionProvider = insertionPositionProvider;
	}

	@Override
	public double getCoordinate(int position, double scale, double defaultValue) {
		// The insertion mapping is applied first, so the position provider sees the mapped
		// position rather than the raw one.
		return positionProvider.getCoordinate(insertionPositionProvider.getInsertionPosition(position),scale);
	}
}
