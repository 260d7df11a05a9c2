/*
 * Holds one column's entries, one per sample, and turns them into parallel arrays of numbers,
 * problem flags and patterns. Each array has the list's length, so index i in every array refers
 * to the same entry, and callers can pair the values with the patterns used to display them.
 */
package com.zalvevio.api.clc.report.combine.transpose;

import com.zalvevio.api.clc.report.combine.ElementDataEntry;

import java.util.List;

public class TransposedColumnData {

  private final List<? extends ElementDataEntry> perSample;

  public TransposedColumnData(List<? extends ElementDataEntry> perSample) {
    this.perSample = perSample;
  }

  /**
   * Each entry whose value is a Number is widened to double, and anything else, including null,
   * becomes NaN. For example, entries holding 3, "x" and 2.5 give [3.0, NaN, 2.5].
   */
  public double[] getAsNumbers(){
    double[] re = new double[perSample.size()];
    for (int i = 0; i < perSample.size(); i++) {
      ElementDataEntry elementDataEntry = perSample.get(i);
      Object value = elementDataEntry.getValue();
      if(value instanceof Number){
        Number n = (Number) value;
        re[i] = n.doubleValue();
      }else{
        re[i] = Double.NaN;
      }
    }
    return re;
  }

  public boolean[] getProblems(){
    boolean[] re = new boolean[perSample.size()];
    for (int i = 0; i < perSample.size(); i++) {
      ElementDataEntry elementDataEntry = perSample.get(i);
      re[i] = elementDataEntry.isProblem();
    }
    return re;
  }

  public String[] getPatterns(){
    String[] re = new String[perSample.size()];
    for (int i = 0; i < perSample.size(); i++) {
      ElementDataEntry elementDataEntry = perSample.get(i);
      re[i] = elementDataEntry.getPattern();
    }
    return re;
  }

  /**
   * Only a finite number counts, so a column holding only NaN, infinities or non-numeric values
   * returns false. An empty list also returns false.
   */
  public boolean hasAnyProperNumericValues() {
    for(ElementDataEntry elementDataEntry : perSample){
      Object value = elementDataEntry.getValue();
      if(value instanceof Number){
        Number n = (Number) value;
        double d = n.doubleValue();
        if(Double.isFinite(d)){
          return true;
        }
      }
    }
    return false;
  }

}
