/*
 * Turns the spacing between heat map elements into a label layout for one axis, and tracks which
 * label is under the mouse. The Environment is read on each call for labels, font, orientation and
 * shown sides. Spacing starts at 0, so doLayout(spacing) must run before drawing. It sets the
 * protrusion and the drawing mode, and fires a change event only when these change. Mouse moves
 * set the highlighted index and a tooltip, and each change notifies listeners such as LabelNode.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.graph.GraphicNodeCommons;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/***
 * Presentation model for a row of labels along one side of a heat map.
 * The spacing between elements is supplied from outside through doLayout,
 * and from it the model decides whether labels are drawn flat, rotated,
 * or only for the highlighted element.
 *
 */
public class LabelNodePresentationModel {
    
    private static final int NONE_INDEX = -1;

    public interface Environment {

        DrawingContext getDrawingContext();
        List<String> getLabels();
        boolean isHorizontal();
        boolean isShowLeading();
        boolean isShowTrailing();
        String getExtraDetails(String label);
        Font getFont();
        
    }

    /**
     * Padding used by the layout: flat labels need the widest label plus 2*3 to fit in the
     * spacing, and rotated labels need the text height plus 2*1.
     */
    private static final double WIDTH_INSET = 3.0;
    private static final double HEIGHT_INSET = 1.0;

    private final Environment environment;
    private final List<ChangeListener> listeners;
    private final ChangeEvent changeEvent;

    private double spacing;
    private double protrusion;

    private boolean drawFlat;
    private boolean drawHighlightedOnly;

    private int highlighted = NONE_INDEX;

    private Font cachedFont;
    private double cachedMaxWidth;


    public LabelNodePresentationModel(Environment environment) {
        this.environment = environment;
        // A copy-on-write list lets a listener add or remove listeners while an event is being
        // fired without disturbing the loop.
        listeners = new CopyOnWriteArrayList<ChangeListener>();
        changeEvent = new ChangeEvent(this);
    }


    /**
     * Recomputes the layout with the last spacing, for example after the font or the shown sides
     * change.
     */
    public void doLayout() {
        doLayout(spacing);
    }

    public void doLayout(double spacing){
        this.spacing = spacing;
        // Text is measured with the shared GraphicNodeCommons render context, not with a live
        // Graphics2D.
        doLayout(GraphicNodeCommons.FONT_RENDERING_CONTEXT_APPROXIMATIVE);
    }


    /**
     * Zero for a hidden side, which shrinks that LabelNode's hit area to its inner part.
     */
    public double getProtrusion(boolean leading) {
        return isShown(leading)?protrusion:0;
    }

    public boolean isShown(boolean leading) {
        if(leading) {
            return environment.isShowLeading();
        } else {
            return environment.isShowTrailing();
        }
    }

    public boolean isTrailing(){
        return environment.isShowTrailing();
    }

    public boolean isLeading(){
        return environment.isShowLeading();
    }

    /**
     * Chooses the mode from the spacing. With a label height of 8 and a widest label of 40, a
     * horizontal spacing of 50 fits 40+6, so labels are flat with protrusion 8. A spacing of 20
     * fails that test but fits 8+2, so labels are rotated with protrusion 40. A spacing of 9 fits
     * neither, so only the highlighted label is drawn. Vertical axes skip the flat test.
     */
    void doLayout(FontRenderContext frc) {
        double oldProtrusion = protrusion;
        boolean oldDrawCentered = drawFlat;
        boolean oldDrawHighlightedOnly = drawHighlightedOnly;
        if(!environment.isShowLeading() && !environment.isShowTrailing()) {
            protrusion = 0;
            drawFlat = false;
            drawHighlightedOnly = false;
        } else {
            Font font = environment.getFont();
            // The height of the glyph X is used as the label height.
            double height = font.createGlyphVector(frc, "X").getVisualBounds().getHeight();
            double maxWidth = getMaxWidth(frc, font);
            if(environment.isHorizontal()
                && maxWidth + 2*WIDTH_INSET <= spacing) {
                protrusion = height;
                drawFlat = true;
                drawHighlightedOnly = false;
            } else if(height + 2*HEIGHT_INSET <= spacing) {
                protrusion = maxWidth;
                drawFlat = false;
                drawHighlightedOnly = false;
            } else {
                protrusion = maxWidth;
                drawFlat = false;
                drawHighlightedOnly = true;
            }
        }
        // Listeners hear only of a change in protrusion or mode; a new spacing on its own fires
        // nothing.
        if(oldProtrusion != protrusion
            || oldDrawCentered != drawFlat
            || oldDrawHighlightedOnly != drawHighlightedOnly) {
            fireChangeEvent();
        }
    }

    /**
     * Reuses the cached width while the font equals the cached font. Otherwise it measures each
     * label's logical width and keeps the widest, which is 0 when there are no labels.
     */
    private double getMaxWidth(FontRenderContext frc, Font font) {
        if(font.equals(cachedFont)) {
            return cachedMaxWidth;
        } else {
            double maxWidth = 0;
            List<String> labels = environment.getLabels();
            for(String label : labels) {
                GlyphVector gv = font.createGlyphVector(frc, label);
                maxWidth = Math.max(maxWidth, gv.getLogicalBounds().getWidth());
            }
            cachedFont = font;
            cachedMaxWidth = maxWidth;
            return maxWidth;
        }
    }

    public List<String> getLabels() {
        return environment.getLabels();
    }

    public Font getFont() {
        return environment.getFont();
    }

    public boolean isHorizontal() {
        return environment.isHorizontal();
    }

    public boolean drawFlat() {
        return drawFlat;
    }

    public boolean drawHighlightedOnly() {
        return drawHighlightedOnly;
    }

    public void fireChangeEvent() {
        for(ChangeListener listener : listeners) {
            listener.stateChanged(changeEvent);
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }


    /***
     * @return the spacing that separates each element, as set by doLayout.
     */
    public double getSpacing() {
        return spacing;
    }

    /***
     * @return the index of the highlighted label, or -1 if none is highlighted.
     */
    public int getHighlighted() {
        return highlighted;
    }

    /***
     * Updated from mouse interaction; fires a change event when the index changes.
     */
    private void setHighlighted(int highlighted) {
        if(this.highlighted != highlighted) {
            this.highlighted = highlighted;
            fireChangeEvent();
        }
    }

    /**
     * Events must be ClcMouseEvent, since coordinates are read through that cast. The highlight is
     * set first. A tooltip of the label plus any extra details appears only for horizontal labels
     * when y lies in the protrusion band on the given side, offset 15 from the pointer. With no
     * label under the pointer the tooltip is removed; over a label but outside the band it is left
     * as it was.
     */
    public void mouseOver(boolean isLeading, MouseEvent e) {
        setHighlighted(labelIndexAt(e));
        double y = ((ClcMouseEvent)e).getDoubleY();
        int index = getHighlighted();
        DrawingContext drawingContext = environment.getDrawingContext();
        if(index > -1) {
            StringBuffer tooltip = new StringBuffer();
            List<String> labels = environment.getLabels();
            String label = labels.get(index);
            tooltip.append(label);
            String extraDetails = environment.getExtraDetails(label);
            if(extraDetails != null) {
                tooltip.append(" " + extraDetails); 
            }
            boolean correctArea = isLeading
                ? -protrusion <= y && y <= 0
                : 0 <= y && y <= protrusion;
            if(isHorizontal() && correctArea) {
                drawingContext.setToolTip(this, e.getX()+15.0, e.getY()+15.0, tooltip.toString());
            }
        } else {
            drawingContext.removeToolTip(this);
        }
    }

	private int labelIndexAt(MouseEvent e) {
        double x = ((ClcMouseEvent)e).getDoubleX();
        double y = ((ClcMouseEvent)e).getDoubleY();
        int labelIndex;
        if(isHorizontal()) {
            // Rounds to the nearest label: with spacing 10, x 14 gives 1.9 and index 1, while x 16
            // gives 2.1 and index 2.
            labelIndex = (int)(x / spacing + 0.5);
        } else {
            labelIndex = (int)(y / spacing + 0.5);
        }
        List<String> labels = environment.getLabels();
        // Out-of-range indexes, including any index on an empty list, become -1.
        if(labelIndex < 0 || labels.size() <= labelIndex) {
            labelIndex = -1;
        }    
		return labelIndex;
	}

	/**
	 * Clears the highlight, firing a change if one was set; the tooltip is not touched here.
	 */
	public void mouseExited(MouseEvent e) {
		setHighlighted(-1);
	}



}
