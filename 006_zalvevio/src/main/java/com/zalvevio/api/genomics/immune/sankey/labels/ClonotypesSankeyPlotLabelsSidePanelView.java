/*
 * Swing side-panel view with one combo box for choosing the caption format of Sankey boxes. The
 * combo box's contents are read live from the labels model's available list, and choosing an entry
 * writes the format back to the model. The view also listens to the model, so format changes made
 * elsewhere, such as a factory reset or loaded state, move the combo box selection. cleanup
 * unregisters that listener.
 */
package com.zalvevio.api.genomics.immune.sankey.labels;

import com.zalvevio.api.clc.editors.sidepanel.SidePanelTools;
import com.zalvevio.api.clc.util.model.AbstractComboBoxModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.genomics.base.immune.sankey.ClonotypesSankeyPlotElementCaptionFormat;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ClonotypesSankeyPlotLabelsSidePanelView extends SidePanelView 
{

    private static final long serialVersionUID = 1L;


    private final JPanel component = new JPanel(new GridBagLayout());

    private final JComboBox<ElementCaptionFormatItem> elementCaptionFormatComboBox;
    
    

    
    public ClonotypesSankeyPlotLabelsSidePanelView(ClonotypesSankeyPlotLabelsSidePanelModel model) 
    {
        super(model);

        this.elementCaptionFormatComboBox = new JComboBox<ElementCaptionFormatItem>(new ElementCaptionFormatComboBoxModel());
        // Both user choices and programmatic setSelectedItem calls reach this listener. Because
        // setFormat ignores an unchanged value, the call made while syncing from the model does
        // not notify listeners again.
        elementCaptionFormatComboBox.addItemListener(e -> {
            ElementCaptionFormatItem item = (ElementCaptionFormatItem) elementCaptionFormatComboBox.getSelectedItem();
            model.setFormat(item.getFormat());
        });


        
        // Add elements to panel 
        final GridBagConstraints constraints = SidePanelTools.newGridBagConstraints();
        
        constraints.weightx = 1;
        component.add(new JLabel("Label on boxes:"), constraints);
        constraints.gridy++;
        component.add(elementCaptionFormatComboBox, constraints);
        
        // Registered last, after the combo box exists, because the callback writes to it. cleanup
        // removes it again so the model stops referencing this view.
        model.addListener(viewListener);
    }

    @Override
    public void cleanup() {
        getLabelsModel().removeListener(viewListener);
        super.cleanup();
    }

    private ClonotypesSankeyPlotLabelsSidePanelModel getLabelsModel() {
        return (ClonotypesSankeyPlotLabelsSidePanelModel) this.getModel();
    }


    @Override
    public JComponent getComponent() {
        return component;
    }

    /**
     * Ignores its argument and reloads the selection from this view's own labels model.
     */
    public void updateUI(SidePanelModel model) {
        updateElementCaptionFormat();
    }

    private void updateElementCaptionFormat() {
        ClonotypesSankeyPlotLabelsSidePanelModel labelsModel = getLabelsModel();
        ClonotypesSankeyPlotElementCaptionFormat format = labelsModel.getFormat();
        // A new wrapper is built here. It equals the combo model's own entries because equality is
        // decided by format alone.
        ElementCaptionFormatItem formatItem = new ElementCaptionFormatItem(format);
        this.elementCaptionFormatComboBox.setSelectedItem(formatItem);
    }


    protected String getCaption(ClonotypesSankeyPlotElementCaptionFormat format) 
    {
        // Only the four known formats have captions. Any other format makes toString throw
        // IllegalArgumentException.
        switch (format) {
            case BASE      : return "Name only";
            case COUNT     : return "Name and count";
            case FREQUENCY : return "Name and frequency";
            case NONE      : return "No label";
            
            default : throw new IllegalArgumentException("Unexpected format " + format);
        }
    }


    /**
     * Holds no list of its own. The size and the entries are read from the labels model on each
     * call, and every getElementAt returns a new wrapper.
     */
    private class ElementCaptionFormatComboBoxModel extends AbstractComboBoxModel<ElementCaptionFormatItem> 
    {

        private static final long serialVersionUID = 1L;

        @Override
        public int getSize() 
        {
            return getLabelsModel().getAvailable().size();
        }

        
        @Override
        public ElementCaptionFormatItem getElementAt(int index) 
        {
            ClonotypesSankeyPlotElementCaptionFormat format = getLabelsModel().getAvailable().get(index);
            return new ElementCaptionFormatItem(format);
        }

    }


    private class ElementCaptionFormatItem
    {
        
        final private ClonotypesSankeyPlotElementCaptionFormat format;


        public ElementCaptionFormatItem(ClonotypesSankeyPlotElementCaptionFormat format)
        {
            this.format = format;
        }


        public ClonotypesSankeyPlotElementCaptionFormat getFormat() {
            return format;
        }
        
        
        @Override
        public int hashCode() 
        {
            // Hash and equality both use the format alone, so wrappers built separately for one
            // format are interchangeable.
            return format.hashCode();
        }


        @Override
        public boolean equals(Object obj) 
        {
            if (obj instanceof ElementCaptionFormatItem that) {
                return this.format == that.getFormat();
            } else {
                return false;
            }
        }
        

        @Override
        public  String toString()
        {
            return getCaption(format);
        }
        
        
    }


    private class ViewListener implements ClonotypesSankeyPlotLabelsSidePanelModel.Listener {

        @Override
        public void onFormatChanged(ClonotypesSankeyPlotElementCaptionFormat format) {
            updateElementCaptionFormat();
        }

        
    }


    /**
     * A single instance, so the object passed to addListener is the same one removeListener later
     * finds.
     */
    private final ViewListener viewListener = new ViewListener();

    
}
