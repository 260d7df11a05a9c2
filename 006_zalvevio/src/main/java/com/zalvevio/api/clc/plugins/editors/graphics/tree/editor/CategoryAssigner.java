/*
 * Builds a vertical side-panel component that lets the user pick a metadata category from the
 * model, toggle its legend, and edit category-specific settings in panels made by the supplied
 * builders. Subclasses decide where the category is stored through getCategory and setCategory,
 * and name the selector entry that means no category. A choice in the selector goes through
 * setCategory and then newCategorySelected. modelChanged compares snapshots of the model's
 * categories and of the selected category's groups to decide whether newCategorySelected must
 * rebuild the settings panel, then refreshes the selector, the legend checkbox and the settings
 * panels.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.AbstractMetadataLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.MetadataLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.SidePanelModelViewSynchronizer;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public abstract class CategoryAssigner extends JComponent implements SidePanelModelViewSynchronizer {
    private static final long serialVersionUID = 1L;
    
    /**
     * May be null, in which case the settings panel gets no children.
     */
    private final MetadataLayoutView.SettingsPanelBuilder[] settingsPanelBuilders;
    private final JPanel settingsPanel;
    private final static int METADATA_SELECTION_WIDTH = 240;
    /**
     * Holds the panels built for the current category so that modelChanged can forward to them; it
     * is cleared and refilled each time the panel is rebuilt for a non-null category.
     */
    private final List<SidePanelModelViewSynchronizer> settingsPanelsSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();
    private ComboBox categorySelector;
    private CheckBox showLegend;
    private boolean handleNewCategory = true; // true if new category should be handled even if it's the same as oldCategory.
    private String oldCategory = null;
    /**
     * Snapshot of model.getCategories(), taken at construction and again whenever modelChanged
     * sees that the set differs.
     */
    private Set<String> oldCategories;
    /**
     * Groups of the category the settings panel was last built for, or null once the panel was
     * emptied for no category.
     */
    private List<String> oldCategoryGroups;
    AbstractMetadataLayoutModel model;
    
    public CategoryAssigner(AbstractMetadataLayoutModel model, MetadataLayoutView.SettingsPanelBuilder... settingsPanelBuilders) {
        this.settingsPanelBuilders = settingsPanelBuilders;
        this.model = model;
        settingsPanel = new JPanel();
        settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
        oldCategories = model.getCategories();
        // createUI runs last because it adds settingsPanel, which must already exist, as the final
        // child.
        createUI();
    }
    
    /**
     * @return The name of the selector item that means "don't use a category"
     */
    protected abstract String getUseDefaultName();
    
    /**
     * Sets the model category state.
     */
    protected abstract void setCategory(String category);
    
    /**
     * Gets the category selected in the selector, or null.
     */
    public abstract String getCategory();
    
    /**
     * Controls whether the "show legend" checkbox is shown.
     */
    protected boolean showShowLegend() {
        return getCategory() != null;
    }
    
    protected ComboBox getCategorySelector() {
        // getUseDefaultName() is the selector entry that stands for null: choosing it stores null
        // through setCategory, and a null category in the model shows it as selected.
        ComboBoxMutableItems categorySelector = new ComboBoxMutableItems(getUseDefaultName()) {
            private static final long serialVersionUID = 1L;
            
            @Override
            protected boolean shouldBeEnabled() {
                return true;
            }
            
            @Override
            protected void setSelectedMetadataToModel(String metadata) {
                setCategory(Null.equals(metadata, getUseDefaultName()) ? null : metadata);
                newCategorySelected(metadata);
            }

            @Override
            protected String getSelectedItemFromModel() {
                String category = getCategory();
                return category == null ? getUseDefaultName() : category;
            }
            
            @Override
            protected Collection<Object> getItems() {
                return model.getCategoriesItems(getUseDefaultName());
            }
        };
        
        // The existing renderer is wrapped rather than replaced, so drawing the items is still
        // delegated to it.
        ListCellRenderer<? super Object> originalRenderer = categorySelector.getRenderer();
        JComboBoxSeparatorRendererWrapper wrappedRenderer = new JComboBoxSeparatorRendererWrapper(originalRenderer);
        
        categorySelector.setRenderer(wrappedRenderer);
        return categorySelector;
    }

    @Override
    public void componentChanged() {}

    @Override
    public void modelChanged() {
        String category = getValidCategory();
        // Only a category that still exists is checked; a change in its groups against the
        // snapshot forces the settings panel, whose attachment checkboxes depend on them, to be
        // rebuilt.
        if (category != null && oldCategoryGroups != null) {
            if (!oldCategoryGroups.equals(model.getCategoryGroups(category))) { // If the groups inside the currently selected category have changed
                // (we have to know that, because the attachment checkboxes depend on them)
                handleNewCategory = true; // Then we'll rebuild the settings panel.
            }
        }
        
        if (!oldCategories.equals(model.getCategories())) { // If the possible categories have changed
            oldCategories = model.getCategories();
            oldCategory = null; // Then we'll rebuild everything (we don't know if the current category still exists).
            handleNewCategory = true;
        }
        
        categorySelector.modelChanged();
        showLegend.modelChanged();
        
        // Runs before the synchronizer loop below, so any panels built afresh here also receive
        // modelChanged.
        newCategorySelected(getValidCategory());
        
        for (SidePanelModelViewSynchronizer syncer : settingsPanelsSynchronizers) {
            syncer.modelChanged();
        }
    }
    
    /**
     * True only for a non-null name that is among the model's current categories, so a name left
     * over from a removed category counts as no category.
     */
    protected boolean isValidCategory(String category) {
        return category != null && model.getCategories().contains(category);
    }
    
    private String getValidCategory() {
        return isValidCategory(getCategory()) ? getCategory() : null;
    }
    
    
    
    private void createUI() {
        final AbstractMetadataLayoutModel m = model;
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        categorySelector = getCategorySelector();
        // Fixes the preferred width at 240 pixels and keeps the selector's own preferred height.
        categorySelector.setPreferredSize(new Dimension(METADATA_SELECTION_WIDTH, categorySelector.getPreferredSize().height));
        add(categorySelector);

        showLegend = new CheckBox("Show legend") {
            private static final long serialVersionUID = 1L;

            @Override
            public void modelChanged() {
                setVisible(showShowLegend());
                // Legend state is read and written for the valid category only, so a category that
                // no longer exists is passed as null.
                setSelected(m.isLegendCornerVisible(getValidCategory()));
            }
            
            @Override
            public void componentChanged() {
                m.showLegendCorner(getValidCategory(), isSelected());
            }
        };
        
        // The trailing glue keeps the checkbox left-aligned; LayerCategoryAssigner locates this
        // Box by the checkbox text.
        Box showLegendBox = Box.createHorizontalBox();
        showLegendBox.add(showLegend);
        showLegendBox.add(Box.createHorizontalGlue());
        add(showLegendBox);
        
        add(settingsPanel);    
    }
    
    /**
     * Things that happen when a new category is selected.
     */
    protected void newCategorySelected(String category) {
        // Unless modelChanged forced a rebuild, a category equal to the one already handled
        // returns here, so repeated refreshes don't recreate the settings panels.
        if (!handleNewCategory && Null.equals(category, oldCategory)) {
            return; // Then we have already handled that category.
        }
        handleNewCategory = false;
        
        // Remove legend for old category if nothing is attaches to it.
        if(isValidCategory(oldCategory) && model.getCategoryAttachments(oldCategory).size() == 0){
            // No attachments left on the previously handled category, so its legend corner is
            // hidden.
            model.showLegendCorner(oldCategory,false);
        }
        
        // Add legend for new category when the first thing is attached to it.
       if(isValidCategory(category) && model.getCategoryAttachments(category).size() == 1){
    	   // Exactly one attachment means this is the first thing attached, so the legend corner
    	   // is turned on; with more attachments the legend setting is left as it is.
    	   model.showLegendCorner(category,true);
       }
        
        // Rebuild settings panel
        oldCategory = category;
        // For no category the panel is only emptied and the group snapshot dropped.
        if (category == null) {
            settingsPanel.removeAll();
            oldCategoryGroups = null;
        } else {
            oldCategoryGroups = model.getCategoryGroups(category);
            settingsPanel.removeAll();
            settingsPanelsSynchronizers.clear();
            if (settingsPanelBuilders != null) {
                for (MetadataLayoutView.SettingsPanelBuilder settingsPanelBuilder :settingsPanelBuilders) {
                    // Each builder makes one panel for the category, and the same object is added
                    // both to the view and to the synchronizer list that modelChanged walks.
                    Panel settingsPanelComponent = settingsPanelBuilder.createPanel(category);
                    settingsPanel.add(settingsPanelComponent);
                    settingsPanelsSynchronizers.add(settingsPanelComponent);
                }
            }
        }
    }
}
