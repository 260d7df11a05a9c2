/*
 * Graphlet that draws a hotspot as a bump centred in its region, with half-width set by stddev.
 * Setting stddev rebuilds the region around the stored centre, so setRegion must run before
 * setStddev. Group numbers map to random translucent fill colours held in a static table shared by
 * all instances. The tooltip text is fixed when initialize runs.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.graphlet;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Color;
import java.util.HashMap;

public class HotSpotGraphlet extends AbstractGraphlet {

    /**
     * These annotated public fields feed the reflective table row, equals and hashCode inherited
     * from AbstractGraphlet.
     */
    @GraphletParameter
    public double height;

    @GraphletParameter
    public double stddev;

    @GraphletParameter
    public long id;

    @GraphletParameter
    public int group=0; //-- for grouping hotspots
    /**
     * Midpoint computed in setRegion, used as the bump's centre and when the region is rebuilt.
     */
    private int centre;

    private String description;

    /**
     * Static and never cleared, so a group keeps the same colour for every instance while the
     * class is loaded.
     */
    private static HashMap<Integer, Triple<Integer,Integer,Integer>> colourChart=new HashMap<>();

    public void setRegion(Region region) {
        // Both ends use getMin and integer division, so positions 100 and 201 give centre 150.
        // With a positive stddev the region becomes centre ± the truncated stddev, so stddev 10.7
        // gives 140 to 160.
        centre = region.getFirstPos().getMin() + (region.getLastPos().getMin() - region.getFirstPos().getMin())/2;
        if(stddev > 0) {
            this.region = new Region(centre - (int) stddev, centre + (int) stddev);
        }
        else {
            this.region = region;
        }
    }

    public Region getRegion() {
        return region;
    }

    public void setHeight(double h) { //sets the peak height
        this.height=h;
    }

    public void setStddev(double std) { //sets the standard deviation of the curve
        this.stddev=std;
        // Rebuilds the region only when its start no longer matches centre minus the truncated
        // stddev.
        if(region.getFirstPos().getMin() != centre - (int) stddev) {
            region = new Region(centre - (int) stddev, centre + (int) stddev);
        }
    }

    public void setID(long id) { //sets the ID of the hotspot
        this.id=id;
    }

    public Double getHeight() { //gets the peak height
        return this.height;
    }

    public Double getStddev() { //gets the standard deviation
        return this.stddev;

    }


    public long getID() { //gets the ID of the hotspot
        return this.id;

    }

    public void initialize() {
        // The text is built only here, so later setter calls do not change the tooltip until
        // initialize runs again.
        description = "centre= " + centre + " \nheight= " + height + " \nstd. dev.= " + stddev;
    }

    public static Triple<Integer, Integer, Integer> generateRandomColour(){
        return Triple.of((int) (Math.random() * 256), (int) (Math.random() * 256), (int) (Math.random() * 256));
    }

    /**
     * Assigns a colour to a group the first time it is seen, so later lookups reuse it.
     */
    public void setgroup(int g){ this.group=g; if(!colourChart.containsKey(g)){colourChart.put(g, generateRandomColour());}}
    private Triple<Integer,Integer,Integer> getcolour(){
        if(!colourChart.containsKey(this.group)){
            Triple<Integer, Integer, Integer> colour=generateRandomColour();
            colourChart.put(this.group, colour);
            return colour;
        }
        else { return colourChart.get(this.group);}

    }
    @Override
    public Color getLineColor(boolean isHighlighted) {
        return null;
    }

    public Color getFillColor(boolean isHighlighted) {
        Triple<Integer, Integer, Integer> colour = getcolour();
        // An alpha of 125 out of 255 makes the fill roughly half transparent, and highlighting
        // brightens it.
        Color color = new Color(colour.left(), colour.middle(), colour.right(), 125);
        if(isHighlighted) {
            color = color.brighter();
        }
        return color;
    }
    public GraphletResolution getResolution() {
        return GraphletResolution.AT_NUCLEOTIDES;
    }

    public DoubleDouble getMinMax() {
        // Both values are NaN, which would make the inherited priority NaN, so getPriority is
        // overridden.
        return new DoubleDouble(Double.NaN, Double.NaN);
    }

    @Override
    public double getPriority() {
        // Higher peaks give lower values, so height 4 gives 0.25 and height 0 gives infinity.
        return 1.0/height;
    }

    public double value(Interval interval, double position) {
        // Returns 0 outside centre ± stddev. Inside, it traces the upper half of a circle of
        // radius stddev and ignores height. With centre 150, stddev 10 and position 156, the
        // result is sqrt(100 - 36) = 8.
        if((position < (centre - stddev)) || position > (centre + stddev)){
            return 0;
        }
        else {

            double  xminbsqr = (position - centre) * (position - centre), ssqr=stddev * stddev;
            return Math.sqrt(ssqr-xminbsqr);
        }
    }

    public String getToolTipText() {

        // Null until initialize has run.
        return description;
    }
}
