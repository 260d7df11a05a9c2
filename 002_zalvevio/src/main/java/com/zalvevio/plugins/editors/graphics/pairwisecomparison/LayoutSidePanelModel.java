/*
 * Holds the layout settings of the pairwise comparison editor: whether headers are locked, and
 * which default sequence name formatter labels the sequences. Both settings raise a model change;
 * the formatter does so through a listener on its pick model. The loading flag silences these
 * changes while loadModel or reset run. The State holds the lock flag and the formatter's name,
 * which loadModel matches back against the default formatters.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.util.model.ListPickModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatter;
import com.zalvevio.api.free.framework.projecttree.SequenceNameFormatterTools;

import java.util.Arrays;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A sidepanel model for the layout.
 */
public final class LayoutSidePanelModel extends SidePanelModel
{
    /**
     * Whether the headers are locked
     */
    private boolean lockHeaders = true;
    
    // Choice of sequence name formatter
    private final ComboBoxModel<SequenceNameFormatter> formatterModel;
    
    // Disables notification while loading or resetting
    private boolean loading = false;
    
    /**
     * @param editor is a reference to the {@link PairwiseComparisonEditor}
     */
    public LayoutSidePanelModel(final PairwiseComparisonEditor editor)
    {
        super("Layout");
        
        final SequenceNameFormatter[] defaultFormatters = SequenceNameFormatterTools.getDefaultFormatters();
        
        this.formatterModel = new ListPickModel<SequenceNameFormatter>(Arrays.asList(defaultFormatters));
        // Starts on the first default formatter; an empty formatter array would make this index
        // throw.
        this.formatterModel.setSelectedItem(defaultFormatters[0]);
        
        this.formatterModel.addListDataListener(new ListDataListener()
        {
            @Override
            public void contentsChanged(final ListDataEvent e)
            {
                // Any selection change in the pick model, including one made by setFormatter or by
                // the combo box, reaches model listeners through here.
                fireModelChanged();
            }
            
            @Override
            public void intervalAdded(final ListDataEvent e)
            {
            }
            
            @Override
            public void intervalRemoved(final ListDataEvent e)
            {
            }
        });
    }
    
    @Override
    protected void fireModelChanged()
    {
        if (!this.loading)
        {
            super.fireModelChanged();
        }
    }
    
    
    @Override
    protected void loadModel(final State state)
    {
        this.loading = true;
        
        // A missing lockHeaders entry keeps the current value as the default.
        this.lockHeaders = (Boolean)state.get("lockHeaders", Boolean.class, Boolean.valueOf(this.lockHeaders));
        
        
        final String index = (String)state.get("sequenceNameFormat", String.class);
        
        // With no stored name, the current formatter stays selected.
        if (index != null)
        {
            final SequenceNameFormatter[] defaultFormatters = SequenceNameFormatterTools.getDefaultFormatters();
            
            // Selects the first formatter before searching, so a name that matches no default
            // formatter ends on it. For example, an unknown name leaves defaultFormatters[0]
            // selected.
            this.formatterModel.setSelectedItem(defaultFormatters[0]);
            
            for (int i = 0; i < defaultFormatters.length; i++)
            {
                if (defaultFormatters[i].getFormatterName().equals(index))
                {
                    this.formatterModel.setSelectedItem(defaultFormatters[i]);
                    break;
                }
            }
        }
        
        this.loading = false;
    }
    
    
    @Override
    protected State saveModel()
    {
        final State state = new State();
        state.put("lockHeaders", this.lockHeaders);
        // The formatter is stored by name, not by index, and loadModel compares that name with
        // equals.
        state.put("sequenceNameFormat", getFormatter().getFormatterName());
        return state;
    }
    
    @Override
    public String getId()
    {
        return "PairwiseComparisonSidePanelModel";
    }
    
    public void setLockHeaders(final boolean lock)
    {
        if (this.lockHeaders == lock)
        {
            return;
        }
        
        this.lockHeaders = lock;
        
        fireModelChanged();
    }
    
    public boolean isLockHeaders()
    {
        return this.lockHeaders;
    }
    
    public ComboBoxModel<SequenceNameFormatter> getFormatterModel()
    {
        return this.formatterModel;
    }
    
    public void setFormatter(final SequenceNameFormatter formatter)
    {
        // Compares by identity, so selecting the formatter that is already selected does nothing.
        // Otherwise the pick listener fires the change.
        if (getFormatter() == formatter)
        {
            return;
        }
        
        this.formatterModel.setSelectedItem(formatter);
    }
    
    public SequenceNameFormatter getFormatter()
    {
        return (SequenceNameFormatter)this.formatterModel.getSelectedItem();
    }
    
    public void reset()
    {
        this.loading = true;
        // Restores lockHeaders to true and the first formatter with events silenced, then fires
        // one change.
        this.lockHeaders = true;
        
        final SequenceNameFormatter[] defaultFormatters = SequenceNameFormatterTools.getDefaultFormatters();
        
        this.formatterModel.setSelectedItem(defaultFormatters[0]);
        this.loading = false;
        
        fireModelChanged();
    }
}
