/*
 * Binds a category selector to one numbered metadata layer: the layer number is the key used to
 * read and write that layer's colour category in the model, and choosing "Hide this layer" stores
 * null. The component sits under a title component reading "Metadata layer #n", and adds a "Show
 * layer names" checkbox beside the inherited legend checkbox. setLayerNumber keeps the title text
 * and the model's layer assignments in step when the layer is renumbered.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.AbstractMetadataLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.MetadataLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.SidePanelModelViewSynchronizer;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LayerCategoryAssigner extends CategoryAssigner {

    private static final long serialVersionUID = 1L;
    
    /**
     * Field initializers run only after this superclass constructor returns, so while
     * CategoryAssigner builds its UI, layerNumber is still 0 and showLayerNames is null.
     */
    private LayerCategoryAssigner(AbstractMetadataLayoutModel model,
            MetadataLayoutView.SettingsPanelBuilder[] settingsPanelBuilders) {
        super(model, settingsPanelBuilders);
    }

    private int layerNumber = -1;
    private FlippingTitleComponent flippingTitleComponent;
    private SidePanelModelViewSynchronizer.CheckBox showLayerNames;
    
    public LayerCategoryAssigner(AbstractMetadataLayoutModel model, int layerNumber, MetadataLayoutView.SettingsPanelBuilder... panels) {
        this(model, panels);
        // The title must start with "Metadata layer" because findTitleComponent finds its label by
        // that prefix.
        flippingTitleComponent = new FlippingTitleComponent(String.format("Metadata layer #%d", layerNumber), this, 5, true, true);
        this.layerNumber = layerNumber;
        // Runs after the superclass has built its children, because it searches them for the Box
        // holding the legend checkbox.
        addShowLayerNamesUI();
    }
    
    public int getLayerNumber() {
        return layerNumber;
    }
    
    /**
     * Copies the current category to the new number before clearing the old one; for example,
     * moving layer 3 showing Host to 2 sets layer 2 to Host and then layer 3 to null, while
     * numbers of zero or below are not written.
     */
    public void setLayerNumber(int newNumber) {
        String category = getCategory();
        int oldLayerNumber = layerNumber;
        
        layerNumber = newNumber;
        findTitleComponent().setText(String.format("Metadata layer #%d", newNumber));
        if (newNumber > 0) {
            model.setLayerColorCategory(newNumber, category);
        }
        if (oldLayerNumber > 0) {
            model.setLayerColorCategory(oldLayerNumber, null);
        }
    }
    
    public JComponent getFlippingTitleComponent() {
        return flippingTitleComponent;
    }
    
    @Override
    protected String getUseDefaultName() {
        return "Hide this layer";
    }
    
    @Override
    protected void setCategory(String category) {
        // Writes the model and then refreshes this whole component, which also passes the category
        // on to newCategorySelected.
        model.setLayerColorCategory(getLayerNumber(), category);
        modelChanged();
    }
    
    @Override
    public String getCategory() {
        return model.getLayerColorCategory(getLayerNumber());
    }
    
    @Override
    public void modelChanged() {
        super.modelChanged();
        // The layer-names checkbox is refreshed after the inherited selector, legend checkbox and
        // settings panels.
        showLayerNames.modelChanged();
    }
    
    /**
     * Looks one level into the JPanel children of the title component for a label starting with
     * "Metadata layer", and throws IllegalStateException if there is none.
     */
    private JLabel findTitleComponent() {
        for (Component comp : flippingTitleComponent.getComponents()) {
            if (comp instanceof JPanel) {
                for (Component comp2 : ((JPanel) comp).getComponents()) {
                    if (comp2 instanceof JLabel && ((JLabel) comp2).getText().startsWith("Metadata layer")) {
                        return (JLabel) comp2;
                    }
                }
            }
        }
        
        throw new IllegalStateException("An error occured while updateing the user interface.");
    }

    private void addShowLayerNamesUI() {
        // Only the first Box child is examined: it must contain the "Show legend" checkbox or an
        // IllegalStateException is thrown, and the new checkbox is appended to that same Box.
        for (Component comp : getComponents()) {
            if (comp instanceof Box) {
                boolean isCorrectBox = false;
                for (Component comp2 : ((Box) comp).getComponents()) {
                    if (comp2 instanceof JCheckBox && ((JCheckBox) comp2).getText().equals("Show legend")) {
                        isCorrectBox = true;
                        break;
                    }
                }
                if (!isCorrectBox) {
                    throw new IllegalStateException("Couldn't find show legend panel to add 'show layer names' to.");
                }
                final AbstractMetadataLayoutModel m = model;
                showLayerNames = new SidePanelModelViewSynchronizer.CheckBox("Show layer names") {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void modelChanged() {
                        setSelected(m.getShowLayerNames());
                        // Visible only while this layer has a category, although the setting it
                        // reflects is read from the model without a layer number.
                        setVisible(LayerCategoryAssigner.this.getCategory() != null);
                    }
                    
                    @Override
                    public void componentChanged() {
                        m.setShowLayerNames(isSelected());
                    }
                };
                ((Box) comp).add(showLayerNames);
                return;
            }
        }
        
        throw new IllegalStateException("An error occured while updateing the user interface.");
    }

}
