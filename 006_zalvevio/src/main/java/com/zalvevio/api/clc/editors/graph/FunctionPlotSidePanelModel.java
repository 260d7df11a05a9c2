/*
 * Holds the plot-level side panel state for a function plot and adds a show-as-histogram option to
 * DefaultPlotSidePanelModel. The option can only be on when the plot accessor reports a histogram.
 * While it is on, the range setters clamp horizontal ranges to the index span of the first series
 * and make vertical ranges start at zero. The flag is saved and loaded under its own state key,
 * and a factory reset sets it back to whether the plot is a histogram.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.graphics.function.FunctionPlotAccessor;

public final class FunctionPlotSidePanelModel extends DefaultPlotSidePanelModel {

    
    
    private boolean showAsHistogram = false;
    private int dataSeriesLength;
    private final boolean canShowAsHistogram;

    
    private final static String UKEY_SHOW_AS_HISTOGRAM = "showAsHistogram";
    
    
    public FunctionPlotSidePanelModel(FunctionPlotAccessor plotAccessor) {
        super( null, plotAccessor, true, true );
        this.canShowAsHistogram = plotAccessor.isHistogram();
        // The last index of the first series. A length of 11 gives 10, an empty series gives 0
        // through Math.max, and no series at all gives 0.
        this.dataSeriesLength = Math.max( 0, plotAccessor.getSeriesCount() == 0 ? 0 : plotAccessor.getSeries(0).getLength() -1 );
        // Histogram display starts on exactly when the plot is a histogram.
        reset();
    }
    
    
    private void reset() {
        this.showAsHistogram = canShowAsHistogram;
    }

    
    @Override
    protected void loadModelInternal(State model) {
        super.loadModelInternal(model);
        // The current value serves as the default, so a state without the key keeps the value set
        // by reset.
        showAsHistogram = (Boolean) model.get( UKEY_SHOW_AS_HISTOGRAM, Boolean.class, Boolean.valueOf( showAsHistogram ) );
    }

    @Override
    public State saveModel() {
        State map = super.saveModel();
        map.put(UKEY_SHOW_AS_HISTOGRAM, showAsHistogram);
        return map;
    }

    

    
    @Override
    public void setHorRange(AxisRange horRange) {
        if(showAsHistogram) {
            
            // For example, a requested range of -2 to 15 with dataSeriesLength 10 becomes 0 to 10.
            double min = Math.max( 0, horRange.getMin() );
            double max = Math.min( dataSeriesLength , horRange.getMax() );
            
            super.setHorRange( AxisRange.createRange( min , max ) );
            
        } else {
            super.setHorRange( AxisRange.createNonEmptyRange( horRange ) );
        }
    }

    @Override
    public void setVerRange(AxisRange verRange) {
        
        if(showAsHistogram) {
            
            // The requested minimum is dropped; only the maximum is passed on to build a range
            // that starts at zero.
            super.setVerRange( AxisRange.createZeroStartNonEmptyRange( verRange.getMax() ) );
            
        } else {
            super.setVerRange( verRange );
        }
        
    }


    public boolean isShowAsHistogram() {
        // Both flags are checked, so a saved true still reads false for a plot that is not a
        // histogram.
        return canShowAsHistogram && showAsHistogram;
    }


    public void setShowAsHistogram(boolean showAsHistogram) {
        this.showAsHistogram = showAsHistogram && canShowAsHistogram;
        
        // When the option is switched on, the current ranges are re-applied through the overridden
        // setters so they get the histogram clamping before listeners are notified.
        if(showAsHistogram) {
            setHorRange( getHorRange() );
            setVerRange( getVerRange() );
        }
        
        fireModelChanged();
    }

    public boolean isCanShowAsHistogram() {
        return canShowAsHistogram;
    }
    

    @Override
    public void setToFactoryInner() {
        super.setToFactoryInner();
        
        reset();
    }

}
