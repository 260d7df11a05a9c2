/*
 * Lays out one tick per series along a box plot's horizontal axis, mapping each series index to a
 * 0 to 1 position and to the series name as its label. calc must run before positions are read,
 * because it sets the tick count and minDataDistance that getPosition and getZeroTickPosition use.
 * getUnitStepSize may change the tick count and interval when only one series is shown.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.Plot;

/**
 * Used by the BoxPlot to calculate the correct way to draw the axis.
 *
 */
public class BoxPlotHorizontalAxisLayout extends AxisLayout {

   private Plot plot;
   private double interval;
   private double minDataDistance;


   public BoxPlotHorizontalAxisLayout(Plot plot) {
      this.plot = plot;
      this.title = this.plot.getSeries(0).getXTitle();
      // With n series, min 0.5 and max n + 0.5 make the interval equal n.
      this.min = 0.5;
      this.max = this.plot.getSeriesCount() + 0.5;
      this.interval = this.max-this.min;
   }


   public boolean supportSubRanges() {
      return false;
   }


    @Override
   protected void calc() {
      tickCount = plot.getSeriesCount();
      if (tickCount == 1) {
         minDataDistance = 0.75;
      } else {
         minDataDistance = 1;
      }
   }


   public double getMaximumPosition() {
      return getPosition(tickCount - 1);
   }


   public double getMinimumPosition() {
      return getPosition(0);
   }


    @Override
   public String getString(int num) {
      return plot.getSeries(num).getName();
   }

    @Override
   public double getUnitStepSize() {
      if(this.tickCount == 1) {
         // This has a side effect: a single series is treated as two ticks with a doubled
         // interval, which also shifts later getPosition and getZeroTickPosition results. calc
         // resets tickCount but not interval.
         this.tickCount = 2;
         this.interval *= 2;
      }
      // For example, 2 series give an interval of 2, so the result is (1 - 1/2)/2 = 0.25.
      return (1 - (1d/tickCount)) / this.interval;
   }

    @Override
   public double getZeroTickPosition() {    
      double zeroOffsetPosition = -this.min/this.interval;
      return (minDataDistance/2 + zeroOffsetPosition*(this.interval-minDataDistance)) / this.interval;
   }

   @Override
   public boolean isMajor(int index) {
      return false;
   }

   public boolean isZero(int tick) {
      return false;
   }

   @Override
   public double getPosition(int i) {      
      double tickPos = (i-this.min + 1)/this.interval;
      // For example, with 3 series and minDataDistance 1, indices 0, 1 and 2 map to about 0.278,
      // 0.5 and 0.722, which are centred with a margin at each end.
      return minDataDistance/2/this.interval + tickPos*(this.interval-minDataDistance)/this.interval;
   }
      
   public double getZeroOffsetPosition(int i) {
      return this.plot.getSeries(0).getX(i)/this.interval;
   }


   
}
