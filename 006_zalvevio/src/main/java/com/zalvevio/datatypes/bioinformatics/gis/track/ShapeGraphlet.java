/*
 * Supplies a fixed profile of values stretched evenly across a graphlet region. initialize must
 * run on a region before value, getMinMax or getTableRow are used, because it computes the
 * transient min/max, region size and per-interval offsets that those methods read. value maps a
 * position to a fractional profile index in getIndex, then bin floors and clamps that index.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.AbstractGraphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.GraphletParameter;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.GraphletResolution;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

public class ShapeGraphlet extends AbstractGraphlet {
  
  private static final float GRAPHLET_TRANSPARENCY = 0.5f;
  
  private final static Color DEFAULT_COLOR= ColorTools.getDarker(ColorTools.GRAPH);
  
  @GraphletParameter
  public String name; 

  @GraphletParameter
  public double[] profile;
  
  @GraphletParameter
  public int colorRGBA;
  
  private transient DoubleDouble minMax;
  private transient double regionSize; 
  /**
   * Maps each interval's first position to the summed lengths of the intervals before it; it is
   * null for a single-interval region.
   */
  private transient Map<Integer, Integer> intervalOffset; // Needed when region is multi-interval

  public ShapeGraphlet(){}
  
  public ShapeGraphlet(double[] profile, String name){
    this(profile, name, DEFAULT_COLOR);
  }
  
  public ShapeGraphlet(double[] profile, String name, Color color){
    this.profile= profile;
    this.name= name;
    // Stored as a packed ARGB int with the transparency already applied; getFillColor rebuilds the
    // colour with its alpha kept.
    this.colorRGBA= ColorTools.getAlphaAdjusted(color, GRAPHLET_TRANSPARENCY).getRGB();
  }
  
  public void initialize() {
    double min= Double.MAX_VALUE;
    double max= -Double.MAX_VALUE;
    
    // A profile of {2, 5, 1} gives min 1 and max 5. An empty or all-NaN profile leaves min above
    // max, which the next line rejects.
    for(double v : profile){
      if(v<min) min= v;
      if(v > max) max= v;
    }
    if(min> max) throw new IllegalArgumentException("min > max: " + min + " > " + max);
    minMax= new DoubleDouble(min,max);
    
    regionSize= getRegion().getSize();
    
    if(region.isSingleInterval()){
      intervalOffset= null;
    } else {
      intervalOffset= CreateMap.of();
      int offset= 0;
      // Offsets follow iteration order: intervals of lengths 100 and 50 starting at 1000 and 2000
      // map to offsets 0 and 100.
      for(Interval ii : region){
        intervalOffset.put(ii.getFirstPos().getMin(), offset);
        offset+= ii.getMaxLength(); 
      }
    }
  }
  
  public String getName() {
    return name;
  }

  public GraphletResolution getResolution() {
    return GraphletResolution.CONTINUOUS;
  }
  
  public DoubleDouble getMinMax() {
    return minMax;
  }
  
  public double value(Interval interval, double position){
    return bin(interval, position); 
  }

  public Color getFillColor(boolean isHighlighted) {
    return isHighlighted 
      ? null
      : new Color(colorRGBA, true)
      ;
  }

  public Map<String, Object> getTableRow(){
    Map<String, Object> row= new LinkedHashMap<String, Object>();
    row.put("Name", name);
    row.put("Min", minMax.d1);
    row.put("Max", minMax.d2);
    return row;
  }

  
  public String getToolTipText() {
    StringBuilder sb= new StringBuilder();
    sb.append(name).append(Platform.getLineSeparator());
    return sb.toString();
  }
  
  //////////////////////////////////////////////////////
  //
  // private helpers
  //
  //////////////////////////////////////////////////////

  private final double getIndex(Interval interval, double position) {
    // Position within the interval plus the interval's offset, scaled to the profile length: with
    // 10 entries and region size 150, position 2030 in the interval at 2000 with offset 100 gives
    // 10*130/150 = 8.67.
    double x= position - interval.getFirstPos().getMin();
    if(intervalOffset != null){
      x+= intervalOffset.get(interval.getFirstPos().getMin());
    }
    return profile.length* x / regionSize;
  }


  private final double bin(Interval interval, double position) {
    // Flooring and clamping keep out-of-range positions on the end entries: 8.67 reads profile[8],
    // -0.2 reads profile[0], and 10.0 reads profile[9].
    int idx= (int)Math.floor(getIndex(interval, position));
    if(idx<0) idx=0;
    if(idx>= profile.length) idx= profile.length-1;
    return profile[idx];
  }

}
