package com.zalvevio.plugins.editors.graphics.sequence.info;

/**
 * An object that encapsulates all information concerning the layout of
 * the sequence, the number of nucleotides and such. Each instance of 
 * this class contains the necessary information to draw two rows of a 
 * sequence.
 * 
 * @hide 
 */
public interface DrawingInfo {
    /**
     * Is the graphical representation of this database location within 
     * the two rows that this DrawingInfo object represents
     * 
     * @param tick  the database location
     * @return  whether or not it is within this DrawingInfo object's 
     *          drawing area.
     */
    public boolean isWithinDrawing(double tick);
    /**
     * Return the database location where this DrawingInfo object stops
     * showing content.
     * 
     * @return  the last shown database location.
     */
    public int getEndShow();
    /**
     * Return the database location where this DrawingInfo object starts 
     * showing content.
     * 
     * @return  start of shown area
     */
    public int getStartShow();
    /**
     * Are we showing the content of this DrawingInfo object at all. If 
     * the sequence ends on the upper row, then the lower shown row will 
     * be empty.
     * 
     * @return  If false, we are showing it otherwise we are not.
     */
    public boolean showFlag();
    /**
     * Return the vertical distance between the lower and upper row of the
     * two rows comprising the drawing area of this DrawingInfo object.
     *    
     * @return  The vertical distance within the drawing.
     */
    public float getTDist();
    /**
     * Return the vertical position for the lower row of the two rows
     * comprising the drawing of this DrawingInfo object. The position 
     * returned is the &quot;drawing space&quot; position rather than any 
     * position on the screen.
     * 
     * @return  The vertical position of the lower row.
     */
    public float getBottomLine();
    /**
     * Return the vertical position for the middle of the two rows
     * comprising the drawing of this DrawingInfo object. The position 
     * returned is the &quot;drawing space&quot; position rather than any 
     * position on the screen.
     * 
     * @return  The vertical position of the middle row.
     */
    public float getMidLine();
    /**
     * Return the vertical position for the upper row of the two rows
     * comprising the drawing of this DrawingInfo object. The position 
     * returned is the &quot;drawing space&quot; position rather than 
     * any position on the screen.
     * 
     * @return  The vertical position of the upper row.
     */
    public float getTopLine();
}
