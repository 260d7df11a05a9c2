/*
 * Keeps the report side panel's colour gradient settings in a ColorGradientModel and turns every
 * gradient change into a model-changed event. Changes can come through the setters or directly
 * from the gradient model's own listeners. The settings are saved to and loaded from a single
 * child State under one key.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

public class ReportSidePanelModel extends SidePanelModel
{
    private static final String UKEY_COLOR_GRADIENT = "colorGradient";
    
    private ColorGradientModel cgm = null;
    
    private boolean isLoaded = false;
    
    public ReportSidePanelModel(ColorGradient[] gradients) {
        super("Report");
        cgm = ColorGradientModel.begin().gradients(gradients).finish();
        // Forwards gradient and limit changes made directly on the shared gradient model as side
        // panel model events.
        cgm.addListener(new GradientModelAdapter(){
            
            
            @Override
            public void gradientChanged() {fireModelChanged();}
            
            @Override
            public void limitChanged() {fireModelChanged();}
        });
    }
        
    /**
     * Reads the gradient from the child state under the same key that saveModel writes, and marks
     * the model loaded before listeners are notified.
     */
    public void loadModel(State state) {
        cgm.setState(state.getChild(UKEY_COLOR_GRADIENT));
        isLoaded = true;
        fireModelChanged();
    }
    
    public State saveModel() {
        State state = new State();
        state.put(UKEY_COLOR_GRADIENT, cgm.getState());

        return state;
    }
    
    public ColorGradientModel getColorGradientModel() {
        return cgm; 
    }
   
    public float getColorGradientEnd() { return cgm.getEnd(); }
    
    public void setColorGradientEnd(float end)
    {
        // Exact float comparison: an identical value returns without firing an event, while any
        // different value is stored and announced.
        if (cgm.getEnd() == end) return;

        cgm.setEnd(end);
        fireModelChanged();
    }
    
    public int getColorGradientIndex() { return cgm.getSelectedIndex(); }
    
    public void setColorGradientIndex(int index)
    {
        // Re-selecting the current index fires no event.
        if (cgm.getSelectedIndex() == index) return;

        cgm.setSelected(index);
        fireModelChanged();
    }
    
    public float getColorGradientStart() { return cgm.getStart(); }
    
    public void setColorGradientStart(float start)
    {
        if (cgm.getStart() == start) return;

        cgm.setStart(start);
        fireModelChanged();
    }
    
    public boolean isLoaded(){
        return this.isLoaded;
    }

    @Override
    public String getId() {
        return "ReportSidePanelModel";
    }
}
