/*
 * A Swing combo-box widget over immune chains. Each of the generic ComboBoxWidget item hooks
 * forwards to an abstract chain-specific method, so a subclass supplies the choices and stores the
 * selection, and the list shows each chain by its name.
 */
package com.zalvevio.api.genomics.immune.common;

import com.zalvevio.api.clc.gui.components.combobox.ComboBoxWidget;
import com.zalvevio.api.genomics.base.immune.references.Chain;

import java.util.List;

import javax.swing.JLabel;

/**
 * Provides a GUI for selecting among immune chains
 */
public abstract class ChainSelectorWidget extends ComboBoxWidget<Chain> {

    
    
    /**
     * Each widget gets one label, which getLabel returns so callers can lay it out beside the
     * combo box.
     */
    private final JLabel label = new JLabel("Chain:");

    
    
    @Override
    protected List<? extends Chain> getAvailableItems() 
    {
        return getAvailableChains();
    }

    
    @Override
    protected Chain getSelectedItem() 
    {
        return getSelectedChain();
    }

    
    @Override
    protected void setSelectedItem(Chain item) 
    {
        setSelectedChain(item);
    }

    
    @Override
    protected String getForDisplay(Chain entity) 
    {
        return entity.getName();
    }

    protected abstract List<? extends Chain> getAvailableChains();

    protected abstract Chain getSelectedChain();

    protected abstract void setSelectedChain(Chain type);


    public JLabel getLabel() {
        return label;
    }
  
    
    
    
}
