/*
 * Follows the same pattern as the chain selector, but over segment types. The generic item hooks
 * forward to abstract segment-type methods that a subclass implements, and each type is shown by
 * its symbol rather than by a name.
 */
package com.zalvevio.api.genomics.immune.common;

import com.zalvevio.api.clc.gui.components.combobox.ComboBoxWidget;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;

import java.util.List;

import javax.swing.JLabel;

/**
 * Provides a GUI for selecting among segment types
 */
public abstract class SegmentTypeSelectorWidget extends ComboBoxWidget<SegmentType> {

    
    
    /**
     * Created once with the widget, and getLabel hands out this same instance each time.
     */
    private final JLabel label = new JLabel("Segment type:");

    @Override
    protected List<? extends SegmentType> getAvailableItems() 
    {
        return getAvailableSegmentTypes();
    }

    
    @Override
    protected SegmentType getSelectedItem() 
    {
        return getSelectedSegmentType();
    }

    
    @Override
    protected void setSelectedItem(SegmentType item) 
    {
        setSelectedSegmentType(item);
    }

    
    
    protected abstract List<? extends SegmentType> getAvailableSegmentTypes();

    protected abstract SegmentType getSelectedSegmentType();

    protected abstract void setSelectedSegmentType(SegmentType type);

    

    public JLabel getLabel() {
        return label;
    }
  
    
    
    @Override
    protected String getForDisplay(SegmentType entity) 
    {
        // The symbol is the text the user sees in the list.
        return entity.getSymbol();
    }

    
}
