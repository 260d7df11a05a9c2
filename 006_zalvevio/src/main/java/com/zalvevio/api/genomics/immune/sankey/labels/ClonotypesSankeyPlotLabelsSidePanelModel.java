/*
 * Side-panel model for the caption format of Sankey plot boxes, together with the allowed formats
 * and a factory default. Changing the format notifies registered listeners, such as the view and
 * the editor listener, only when the value actually changes. The format is persisted under its own
 * child of the editor state, and captions for clonotype plot elements are computed from the
 * current format.
 */
package com.zalvevio.api.genomics.immune.sankey.labels;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.genomics.base.immune.sankey.ClonotypesSankeyPlotElement;
import com.zalvevio.api.genomics.base.immune.sankey.ClonotypesSankeyPlotElementCaptionFormat;
import com.zalvevio.api.genomics.base.immune.sankey.ClonotypesSankeyPlotTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClonotypesSankeyPlotLabelsSidePanelModel extends SidePanelModel {
    

    public static final String TITLE = "Labels";
    
    public static final String ID = "ClonotypesSankeyPlotLabelsSidePanelModel";

    
    

    /**
     * Has the same text as ID. getId returns this constant, and loadFrom and saveTo both use it as
     * the child key, so saved and restored state line up.
     */
    private static final String UKEY = "ClonotypesSankeyPlotLabelsSidePanelModel";

    private static final String ELEMENT_FORMAT_UKEY = "elementFormat";



 // factory setting
    private ClonotypesSankeyPlotElementCaptionFormat defaultFormat;

    // possible values 
    private List<? extends ClonotypesSankeyPlotElementCaptionFormat> available;

    // current setting
    private ClonotypesSankeyPlotElementCaptionFormat format;

    
    public ClonotypesSankeyPlotLabelsSidePanelModel() 
    {
        super(TITLE);
        this.defaultFormat = ClonotypesSankeyPlotElementCaptionFormat.getDefault();
        this.available = ClonotypesSankeyPlotElementCaptionFormat.getAll();
        // The starting format is BASE, not defaultFormat. Only setToFactory applies the default.
        this.format = ClonotypesSankeyPlotElementCaptionFormat.BASE;
        
    }
    

    public void setDefaultFormat(ClonotypesSankeyPlotElementCaptionFormat defaultFormat)
    {
        this.defaultFormat = defaultFormat;
    }
    
    
    public void setAvailable(List<? extends ClonotypesSankeyPlotElementCaptionFormat> available)
    {
        // The view's combo box reads this list on each size and element query, so a replacement
        // list shows up the next time the box asks.
        this.available = available;
    }


    public ClonotypesSankeyPlotElementCaptionFormat getFormat() {
        return format;
    }

    public List<? extends ClonotypesSankeyPlotElementCaptionFormat> getAvailable() {
        return available;
    }

    public void setFormat(ClonotypesSankeyPlotElementCaptionFormat format) {
        // This is an enum identity comparison. Setting the current value again fires nothing,
        // which stops the view's combo box update from looping back into another notification.
        if (this.format != format) {
            this.format = format;
            for (Listener l : listeners) {
                l.onFormatChanged(format);
            }
        }   
        
    }


    
    
    public void setToFactory() {
        setFormat(defaultFormat);
    }


    
    public void loadFrom(State editorState) 
    {
        State state = editorState.getChild(UKEY);
        load(state);
    }


    protected void loadModel(State state) 
    {
        // A state without the format key yields null here and leaves the current format in place.
        ClonotypesSankeyPlotElementCaptionFormat formatByState = (ClonotypesSankeyPlotElementCaptionFormat) state.get(ELEMENT_FORMAT_UKEY, ClonotypesSankeyPlotElementCaptionFormat.class);
        if (formatByState != null) 
        {
            this.setFormat(formatByState);
        }
    }


    public void saveTo(State editorState) 
    {
        State state = save();
        editorState.putChild(UKEY, state);
    }


    protected State saveModel() 
    {
        State state = new State();
        state.put(ELEMENT_FORMAT_UKEY, this.format);
        return state;
    }


    @Override
    public String getId() 
    {
        return UKEY;
    }


    public String getElementCaptionForPlot(SankeyPlotElement element) 
    {
        if (element instanceof ClonotypesSankeyPlotElement clonotypeElement) {
            return ClonotypesSankeyPlotTools.getCaptionForPlot(clonotypeElement, format);
        } else {
            // Only clonotype elements are supported. Any other SankeyPlotElement, and null,
            // throws.
            throw new IllegalArgumentException("Unexpected element " + element);
        }
    }


    public static interface Listener 
    {

        public void onFormatChanged(ClonotypesSankeyPlotElementCaptionFormat format);
    }



    /**
     * This is an ArrayList, so a listener added twice is notified twice, and remove drops one
     * occurrence.
     */
    private final Collection<Listener> listeners = new ArrayList<>();

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }


    public void setDefaultExpansion() 
    {
        setExpanded(true);
    }



    
    
    
}
