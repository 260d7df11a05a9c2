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

/**
 * Component for assigning a category of the metadata (Settings to control
 * how the certain category of metadata should be displayed.)
 */
public abstract class CategoryAssigner extends JComponent implements SidePanelModelViewSynchronizer {
	private static final long serialVersionUID = 1L;
	private final MetadataLayoutView.SettingsPanelBuilder[] settingsPanelBuilders;
	private final JPanel settingsPanel;
	private final static int METADATA_SELECTION_WIDTH = 240;            //Width of comboboxes for attributes etc. 
	private final List<SidePanelModelViewSynchronizer> settingsPanelsSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();
	private SidePanelModelViewSynchronizer.ComboBox categorySelector; 
	private SidePanelModelViewSynchronizer.CheckBox showLegend; 
	/**
	 * While true, the next newCategorySelected call rebuilds the settings panels even if the
	 * category name is unchanged. It starts true so the first call always builds them.
	 */
	private boolean handleNewCategory = true;
	/**
	 * Category last handled by newCategorySelected. It is reset to null when the set of categories
	 * changes, so a stale name is never used for legend handling.
	 */
	private String oldCategory = null;
	/**
	 * Snapshot of the model's categories, used to detect categories being added or removed.
	 */
	private Set<String> oldCategories;
	/**
	 * Groups of the current category when its panels were built. A difference from the model
	 * forces a rebuild.
	 */
	private List<String> oldCategoryGroups;
	
	AbstractMetadataLayoutModel model;
	
	
	/**
	 * @param model The underlying model, from which to retrieve / set values
	 * @param settingsPanelBuilders Builders for create settings panels relevant to
	 * the category
	 */
	public CategoryAssigner(AbstractMetadataLayoutModel model, 
			MetadataLayoutView.SettingsPanelBuilder ... settingsPanelBuilders) {
		this.settingsPanelBuilders = settingsPanelBuilders;
		this.model = model;
		settingsPanel = new JPanel();
		settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
		this.oldCategories = model.getCategories();

		// createUI calls getCategorySelector and getUseDefaultName. Subclass overrides run here,
		// before the subclass's own fields are initialised.
		createUI();
	}
	
	protected abstract String getUseDefaultName();
	
	/**
	 * Assigns the given metadata category to the corner. 
	 * @param category Null or the name of one of the metadata 
	 * categories in the model. Invalid values (include null) shows 
	 * the default value.  
	 */
	protected abstract void setCategory(String category);
	
	public abstract String getCategory();
	
	/**
	 * Should the show legend be displayed? 
	 */
	protected boolean showShowLegend() { return getCategory()!=null; }
	
	/**
	 * Gets the selector for the metadata-category. 
	 * Redefine this method to obtain non-standard selection behavior. 
	 */
	protected ComboBox getCategorySelector() {
		ComboBoxMutableItems selector = new ComboBoxMutableItems(getUseDefaultName()) {
			private static final long serialVersionUID = 1L;
			@Override
			protected boolean shouldBeEnabled() {
					return true;
			}
			@Override
			protected void setSelectedMetadataToModel(String selectedMetadata) {
				// setCategory runs before newCategorySelected so that the attachment counts it
				// checks already include this assignment. The default entry is stored as null.
				setCategory(Null.equals(selectedMetadata, getUseDefaultName())?null:selectedMetadata);
				newCategorySelected(selectedMetadata);
				
			}
			@Override
			protected String getSelectedItemFromModel() {
				String selected = getCategory();
				return selected==null?getUseDefaultName():selected;
			}
			@Override
			protected Collection<Object> getItems() {
				return model.getCategoriesItems(getUseDefaultName());
			}
		};
		ListCellRenderer default1 = selector.getRenderer();
		selector.setRenderer(new JComboBoxSeparatorRendererWrapper(default1));
		return selector;
	}
	
	@Override
	public void componentChanged() {}

	@Override
	public void modelChanged() {
		// A category that no longer exists in the model is treated as null.
		final String validCategory = getValidCategory();
		
		if(validCategory!=null && oldCategoryGroups!=null && 
				!oldCategoryGroups.equals(model.getCategoryGroups(validCategory))) {
			handleNewCategory = true;
		}
		if(!oldCategories.equals(model.getCategories())) {
			oldCategories = model.getCategories();
			oldCategory = null;
			handleNewCategory = true;
		}
		// Selector and legend box refresh first. The settings panels may then be rebuilt, and
		// afterwards the current panel synchronizers refresh.
		categorySelector.modelChanged();		
		showLegend.modelChanged();
		
		// This call may replace settingsPanelsSynchronizers, so the loop below refreshes the new
		// panels.
		newCategorySelected(getValidCategory());
		
		for(SidePanelModelViewSynchronizer settingsSynchronizer : settingsPanelsSynchronizers) {
			settingsSynchronizer.modelChanged();
		}
	}
	
	
	protected boolean isValidCategory(String category) {
		return category!=null && model.getCategories().contains(category);
	}
	
	private String getValidCategory() {
		return isValidCategory(getCategory()) ? getCategory() : null;
	}
	
	private void createUI() {
		final AbstractMetadataLayoutModel layoutM = model;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		////////////////////////////////////////////
		// Category selector
		categorySelector = getCategorySelector();
		// Only the width is fixed, at 240 pixels. The height keeps the selector's own preferred
		// value.
		categorySelector.setPreferredSize(new Dimension(METADATA_SELECTION_WIDTH, categorySelector.getPreferredSize().height));
		add(categorySelector);
				
		//////////////////////////////////////////
		// Show legend
		showLegend = new SidePanelModelViewSynchronizer.CheckBox("Show legend") {
			private static final long serialVersionUID = 1L;
			public void modelChanged() {
				// Visible only when a category is set. The checkbox state follows the model for
				// the valid category, or null when the category is invalid.
				setVisible(showShowLegend());
				setSelected(layoutM.isLegendCornerVisible(getValidCategory()));
			}
			public void componentChanged() {
				layoutM.showLegendCorner(getValidCategory(), isSelected());
			}
		};
		Box nameBox = Box.createHorizontalBox();
		nameBox.add(showLegend);
		nameBox.add(Box.createHorizontalGlue());
		add(nameBox);
		
		/////////////////////////////////////////////
		// Add the settings panel
		add(settingsPanel);
		
	}
	
	/**
	 * Callback for when a new metadata has been selected. 
	 */
	protected void newCategorySelected(String newCategory) {
		// Nothing to do unless a rebuild is forced or the category really changed.
		if(!handleNewCategory && Null.equals(newCategory, oldCategory))
			return;
		handleNewCategory = false;
		// Hide the legend of the previous category once nothing uses it any more
		if(isValidCategory(oldCategory) && model.getCategoryAttachments(oldCategory).size()==0) {
			model.showLegendCorner(oldCategory, false);
		}
		// The legend is switched on only when this is the category's single attachment, so a
		// legend hidden by the user on a shared category stays hidden.
		if(isValidCategory(newCategory) && model.getCategoryAttachments(newCategory).size()==1) {
			model.showLegendCorner(newCategory, true);
		}
		oldCategory = newCategory;

		if(newCategory == null) {
			settingsPanel.removeAll();
			oldCategoryGroups = null;

		} else {
			
			
			this.oldCategoryGroups = model.getCategoryGroups(newCategory);
			settingsPanel.removeAll();
			settingsPanelsSynchronizers.clear();
			if(settingsPanelBuilders!=null) {
				for(MetadataLayoutView.SettingsPanelBuilder spb : settingsPanelBuilders) {
					SidePanelModelViewSynchronizer.Panel mvP = 
							spb.createPanel(newCategory);
					settingsPanel.add(mvP);
					settingsPanelsSynchronizers.add(mvP);
				}
			}
		}
	}
}
