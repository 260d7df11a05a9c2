package com.zalvevio.api.free.datatypes.bioinformatics.graphlet;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Color;
import java.util.Map;

/**
 * An element of an abstract figure.
 */
public interface Graphlet {

    /**
     * Sets the region which the graphlet will occupy.
     *
     * @param region The region which the graphlet will occupy.
     */
    public void setRegion( Region region );

    /**
     * The region which the graphlet occupies.
     *
     * @return The region which the graphlet occupies.
     */
    public Region getRegion();

    /**
     * Initializes the graphlet.  Should be called after all parameters have been set.
     */
    public void initialize();


    /**
     * The resolution at which the graphlet will be drawn.
     *
     * @return The resolution at which the graphlet will be drawn.
     */
    public GraphletResolution getResolution();

    /**
     * A DoubleDouble containing the minimum and maximum value of the graphlet.
     */
    public DoubleDouble getMinMax();

    /**
     * The priority of the graphlet; the higher the priority, the more likely the graphlet is to be drawn.
     */
    public double getPriority();

    /**
     * The y-value of the graphlet at a given x-value.  Return Double.NaN if the drawn value is discontinuous.
     *
     * @param point The x-value.
     *
     * @return The y-value, or Double.NaN.
     */
    public double value( Interval region, double point );

    /**
     * For each column that we wish to display in the tool tip, we add an entry into this table, so
     * that a graphlet may specify its row of information in a table.
     *
     * @return the table row, as a map
     */
    public Map<String, Object> getTableRow();

    /**
     * The string to be shown as the tool tip.
     * Do not use a trailing "\n".
     *
     * @return The string to be shown as the tool tip.
     */
    public String getToolTipText();

    /**
     * The color of the boundary line of the graphlet, or null for no line.
     *
     * @param highlighted If true, then the graphlet should be displayed with a highlighted color.
     *
     * @return The color of the boundary line of the graphlet, or null for no line.
     */
    public Color getLineColor( boolean highlighted );

    /**
     * The color of the inside of the graphlet, or null for no colour.
     *
     * @param highlighted If true, then the graphlet should be displayed with a highlighted color.
     *
     * @return The color of the inside of the graphlet, or null for no colour.
     */
    public Color getFillColor( boolean highlighted );
}
