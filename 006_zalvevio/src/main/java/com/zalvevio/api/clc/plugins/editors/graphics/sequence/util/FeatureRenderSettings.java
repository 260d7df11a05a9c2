/*
 * Mutable set of drawing options for features: body half width, end shape, transparency, spread,
 * labels and selection lines. Callers read and write the public fields directly and clone an
 * instance to derive variants.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.util;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeaturePositionMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureSpreadMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.drawing.SelectionLinesOverlayNode;

import java.awt.Font;

public class FeatureRenderSettings implements Cloneable {
	public static final float DEFAULT_ARROW_DIST = 4;
	
	public float halfWidth = 6;
	public float topDist = 5;
	public float arrowDist = DEFAULT_ARROW_DIST; 
	public boolean pale = false;
	public EndType frontEndType = ARROW_END;
	public float transparency = 1;
        public boolean connect = true;
        public boolean drawFrame = true;
        public boolean drawLabel = false;
        public boolean gradient = false;
        public boolean allowSubPixelRendering = true;
        /**
         * Computed once from the initial halfWidth, giving 3; later changes to halfWidth do not
         * update it.
         */
        public float uncertainHalfWidth = halfWidth / 2;

	/**
	 * EndType carries no data, so the two constants are told apart only by identity.
	 */
	public static final EndType BLUNT_END = new EndType();
	public static final EndType ARROW_END = new EndType();
        public boolean isSelection = false;
	
	public static class EndType {

	}
	
	
	public FeatureSpreadMode spread = FeatureSpreadMode.PILED;
	public double fixedSpread;
        public FeaturePositionMode position = FeaturePositionMode.ON_SEQUENCE;
        public FeatureNameMode nameMode = FeatureNameMode.NONE;
        public SelectionLines selectionLines = SelectionLines.NONE;
        public SelectionLinesOverlayNode selectionLinesOverlayNode = null;
        public float lineTop = 0;
        public float lineBottom = 0;
        public Font font = new Font(Font.SANS_SERIF, Font.BOLD, 12);

    /**
     * Object.clone copies the fields shallowly, so the clone shares the same Font and
     * SelectionLinesOverlayNode instances as the source.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
