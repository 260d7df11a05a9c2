/*
 * Builds a Swing side panel that binds tree metadata categories to node shape, node symbol size,
 * node color, label text, label colors, branch color and a growing list of layer colors. The panel
 * is built lazily by the first getComponent call. Each CategoryAssigner reads and writes one
 * category through the TreeMetadataLayoutModel and is registered in synchronizers, so updateUI can
 * push model changes back into it. updateUI dereferences the built components, so it needs
 * getComponent to have run first. Per-group editors for shapes and symbol sizes come from
 * SettingsPanelBuilder factories, with one row per category group inside a fixed-size scroll pane.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.CategoryAssigner;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.LayerCategoryAssigner;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.ShapesTools;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;
import com.zalvevio.api.free.gui.components.ScrollPaneTools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

/**
 * Side panel view for assigning metadata categories to node, label, branch and layer settings of a tree.
 */
public class MetadataLayoutView extends SidePanelView {

	private static final long serialVersionUID = 1L;

	/**
	 * Width shared by the group scroll panes and by the preferred width of the per-group settings
	 * panels.
	 */
	private static final int METADATA_SELECTION_WIDTH = 240;
	/**
	 * Height of each group scroll pane; a group list taller than this scrolls.
	 */
	private static final int METADATA_GROUP_VALUES_PANE_HEIGHT = 100;

	/**
	 * Label shown for a null category group; the HTML variant makes a JLabel render it in italics.
	 */
	public static final String EMPTY_CATEGORY_GROUP_NAME = "Unknown";
	public static final String EMPTY_CATEGORY_GROUP_NAME_HTML = "<html><i>" + EMPTY_CATEGORY_GROUP_NAME + "</i></html>";

	private final TreeMetadataLayoutModel metadataLayoutModel;

	/**
	 * Every assigner, including the layer assigners, that updateUI refreshes through modelChanged.
	 * A layer assigner is removed from here when its layer is removed.
	 */
	private final List<SidePanelModelViewSynchronizer> synchronizers = new ArrayList<>();

	/**
	 * Layer assigners in layer order. After updateLayers the list ends with the first layer that
	 * has no category in the model, which gives the user an empty slot for the next layer.
	 */
	private final List<LayerCategoryAssigner> metadataLayers = new ArrayList<>();

	/**
	 * Sections are opened or closed automatically only on the first refresh, so later refreshes
	 * keep the open state the user chose.
	 */
	private boolean firstUpdateUI = true;

	/**
	 * Stays null until createUI runs.
	 */
	private JComponent panel = null;
	private FontView fontViewer;
	private JPanel metadataLayersPanel;
	private FlippingTitleComponent metadataLayersFlippingTitle;
	private JCheckBox hideUnknownGroups;

	public MetadataLayoutView(TreeMetadataLayoutModel model) {
		super(model);
		metadataLayoutModel = model;
	}

	@Override
	public JComponent getComponent() {
		if (panel == null) {
			createUI();
		}
		return panel;
	}

	/**
	 * Work is deferred with invokeLater so it runs on the Swing event thread.
	 */
	public void updateUI(SidePanelModel model) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Layers are updated first so that any newly created layer assigner also receives
				// modelChanged in the loop below.
				updateLayers();
				if (firstUpdateUI) {
					firstUpdateUI = false;

					// Only direct children of the panel are checked, and only sections whose
					// direct child is a CategoryAssigner; the layers section holds a
					// ParameterPanel and is opened separately below.
					for (Component comp : panel.getComponents()) {
						if (comp instanceof FlippingTitleComponent) {
							FlippingTitleComponent flippingTitleComponent = (FlippingTitleComponent) comp;
							for (Component comp2 : flippingTitleComponent.getComponents()) {
								if (comp2 instanceof CategoryAssigner) {
									CategoryAssigner categoryAssigner = (CategoryAssigner) comp2;
									// A section opens only when its category is non-null and
									// present in the model's categories.
									flippingTitleComponent.setOpen(isValidCategory(categoryAssigner.getCategory()));
								}
							}
						}
					}

					metadataLayersFlippingTitle.setOpen(metadataLayoutModel.getLayerCategories().size() > 0);
				}
				fontViewer.updateUI();
				for (SidePanelModelViewSynchronizer synchronizer : synchronizers) {
					synchronizer.modelChanged();
				}

				// setSelected does not fire an ActionEvent, so this does not call back into
				// setHideUnknownGroups.
				hideUnknownGroups.setSelected(metadataLayoutModel.getHideUnknownGroups());
			}
		});
	}

	private void createUI() {
		// The local variable shadows the field; the assignment below lets getComponent return it.
		ParameterPanel panel = new ParameterPanel();

		this.panel = panel;

		// Shared constraints: each component fills the full row width, and REMAINDER ends the row,
		// so the components stack vertically.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		hideUnknownGroups = new JCheckBox("Hide Unknown");
		// Writes to the model on every click.
		hideUnknownGroups.addActionListener(e -> metadataLayoutModel.setHideUnknownGroups(hideUnknownGroups.isSelected()));
		panel.add(hideUnknownGroups, c);

		fontViewer = new FontView(metadataLayoutModel, "Legend font settings");
		panel.add(fontViewer, c);

		// Each assigner below follows the same pattern: getCategory and setCategory map to one
		// model property, a builder supplies the per-group editor, and the section starts open
		// only when the current category is valid.
		CategoryAssigner nodeShape = new CategoryAssigner(metadataLayoutModel, getSettingsPanelShapePickerBuilder()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected String getUseDefaultName() {
				return "Use default";
			}

			@Override
			protected void setCategory(String category) {
				metadataLayoutModel.setNodeShapeCategory(category);
			}

			@Override
			public String getCategory() {
				return metadataLayoutModel.getNodeShapeCategory();
			}
		};
		synchronizers.add(nodeShape);
		panel.add(getFlippingTitle("Node shape", nodeShape, isValidCategory(nodeShape.getCategory())), c);

		CategoryAssigner nodeSymbolSize = new CategoryAssigner(metadataLayoutModel, getSettingsPanelSymbolSizePickerBuilder()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected String getUseDefaultName() {
				return "Use default";
			}

			@Override
			protected void setCategory(String category) {
				metadataLayoutModel.setNodeSymbolSizeCategory(category);
			}

			@Override
			public String getCategory() {
				return metadataLayoutModel.getNodeSymbolSizeCategory();
			}
		};
		synchronizers.add(nodeSymbolSize);
		panel.add(getFlippingTitle("Node symbol size", nodeSymbolSize, isValidCategory(nodeSymbolSize.getCategory())), c);

		CategoryAssigner nodeColor = new CategoryAssigner(metadataLayoutModel, getSettingsPanelColorPickerBuilder()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected String getUseDefaultName() {
				return "Use default";
			}

			@Override
			protected void setCategory(String category) {
				metadataLayoutModel.setNodeColorCategory(category);
			}

			@Override
			public String getCategory() {
				return metadataLayoutModel.getNodeColorCategory();
			}
		};
		synchronizers.add(nodeColor);
		panel.add(getFlippingTitle("Node color", nodeColor, isValidCategory(nodeColor.getCategory())), c);

		// Passes no settings panel builders and shows "Name" as its default choice.
		CategoryAssigner labelText = new LabelTextCategoryAssigner(metadataLayoutModel, null) {
			private static final long serialVersionUID = 1L;

			@Override
			protected String getUseDefaultName() {
				return "Name";
			}

			@Override
			protected void setCategory(String category) {
				metadataLayoutModel.setLabelTextCategory(category);
			}

			@Override
			public String getCategory() {
				return metadataLayoutModel.getLabelTextCategory();
			}
		};
		synchronizers.add(labelText);
		// Uses the label text check, because label text choices come from getLabelTextItems rather
		// than getCategories.
		panel.add(getFlippingTitle("Label text", labelText, isValidLabelTextCategory(labelText.getCategory())), c);

		CategoryAssigner labelTextColor = new CategoryAssigner(metadataLayoutModel, getSettingsPanelColorPickerBuilder()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected String getUseDefaultName() {
				return "Use default";
			}

			@Override
			protected void setCategory(String category) {
				metadataLayoutModel.setLabelTextColorCategory(category);
			}

			@Override
			public String getCategory() {
				return metadataLayoutModel.getLabelTextColorCategory();
			}
		};
		synchronizers.add(labelTextColor);
		panel.add(getFlippingTitle("Label text color", labelTextColor, isValidCategory(labelTextColor.getCategory())), c);

		CategoryAssigner labelBackgroundColor = new CategoryAssigner(metadataLayoutModel, getSettingsPanelColorPickerBuilder()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected String getUseDefaultName() {
				return "Use default";
			}

			@Override
			protected void setCategory(String category) {
				metadataLayoutModel.setLabelBackgroundColorCategory(category);
			}

			@Override
			public String getCategory() {
				return metadataLayoutModel.getLabelBackgroundColorCategory();
			}
		};
		synchronizers.add(labelBackgroundColor);
		panel.add(getFlippingTitle("Label background color", labelBackgroundColor, isValidCategory(labelBackgroundColor.getCategory())), c);

		CategoryAssigner branchColor = new CategoryAssigner(metadataLayoutModel, getSettingsPanelColorPickerBuilder()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected String getUseDefaultName() {
				return "Use default";
			}

			@Override
			protected void setCategory(String category) {
				metadataLayoutModel.setBranchColorCategory(category);
			}

			@Override
			public String getCategory() {
				return metadataLayoutModel.getBranchColorCategory();
			}
		};
		synchronizers.add(branchColor);
		panel.add(getFlippingTitle("Branch color", branchColor, isValidCategory(branchColor.getCategory())), c);

		// Starts empty and closed; updateLayers fills it with layer assigners.
		metadataLayersPanel = new ParameterPanel();
		metadataLayersFlippingTitle = getFlippingTitle("Metadata layers", metadataLayersPanel, false);
		panel.add(metadataLayersFlippingTitle, c);
	}

	private FlippingTitleComponent getFlippingTitle(String title, JComponent comp, boolean isOpen) {
		FlippingTitleComponent flippingTitleComponent = new FlippingTitleComponent(title, comp, 5, true, true);
		flippingTitleComponent.setOpen(isOpen);
		return flippingTitleComponent;
	}

	/**
	 * Removes emptied layers and renumbers the remaining ones, then extends the list up to the
	 * first layer without a category. Example: layers [A(1), empty(2), C(3), empty(4)] become
	 * [A(1), C(2), empty(3)].
	 */
	private void updateLayers() {
		// Cleanup first
		if (metadataLayers.size() > 1) {
			int layerNumberDecrementer = 0;
			for (int i = 0; i < metadataLayers.size(); ++i) {
				boolean isLast = i == metadataLayers.size() - 1;

				LayerCategoryAssigner layerFlippingTitle = metadataLayers.get(i);

				if (!isLast && layerFlippingTitle.getCategory() == null) {
					// We should remove this layer as it has been emptied.
					++layerNumberDecrementer;

					layerFlippingTitle.setLayerNumber(-1); // Super hacky.
					metadataLayersPanel.remove(layerFlippingTitle.getFlippingTitleComponent());
					metadataLayers.remove(i);
					synchronizers.remove(layerFlippingTitle);

					// Steps back because remove(i) moved the next entry into index i.
					--i;
				} else if (layerNumberDecrementer > 0) {
					// Each entry after a removed one moves down by the number removed so far.
					layerFlippingTitle.setLayerNumber(layerFlippingTitle.getLayerNumber() - layerNumberDecrementer);
				}
			}
		}

		// Update UI
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;

		// Creates an assigner for each layer from the current list size up to the first layer with
		// no model category, capped at 100. Example: with an empty list and categories for layers
		// 1 and 2, layers 1, 2 and 3 are created, and the loop breaks at 3.
		for (int layerNumber = 1; layerNumber <= 100; ++layerNumber) {
			if (layerNumber > metadataLayers.size()) {
				LayerCategoryAssigner newLayerColor = new LayerCategoryAssigner(metadataLayoutModel, layerNumber, getSettingsPanelLayerDepthBuilder(), getSettingsPanelColorPickerBuilder()) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void setCategory(String category) {
						// Uses getLayerNumber so a layer renumbered by cleanup writes to its
						// current slot. The model is updated first, then this assigner is
						// refreshed, and updateLayers then adds a successor or removes this layer
						// if it was cleared.
						metadataLayoutModel.setLayerColorCategory(getLayerNumber(), category);
						modelChanged(); // We must update the UI.
						updateLayers();
					}
				};
				synchronizers.add(newLayerColor);
				metadataLayers.add(newLayerColor);
				metadataLayersPanel.add(newLayerColor.getFlippingTitleComponent(), c);
			}

			if (metadataLayoutModel.getLayerColorCategory(layerNumber) == null) {
				break;
			}
		}
	}

	/**
	 * A category is valid only if it is non-null and the model lists it among its categories.
	 */
	private boolean isValidCategory(String category) {
		return category != null && metadataLayoutModel.getCategories().contains(category);
	}

	private boolean isValidLabelTextCategory(String category) {
		return category != null && metadataLayoutModel.getLabelTextItems().contains(category);
	}

	/**
	 * Assigner whose choices come from the model's label text items rather than its categories.
	 * Its selector is always enabled.
	 */
	private abstract class LabelTextCategoryAssigner extends CategoryAssigner {
		private static final long serialVersionUID = 1L;

		public LabelTextCategoryAssigner(AbstractMetadataLayoutModel model, SettingsPanelBuilder[] settingsPanelBuilders) {
			super(model, settingsPanelBuilders);
		}

		@Override
		protected boolean isValidCategory(String category) {
			return isValidLabelTextCategory(category);
		}

		@Override
		protected SidePanelModelViewSynchronizer.ComboBox getCategorySelector() {
			final SidePanelModelViewSynchronizer.ComboBoxMutableItems categorySelector = new SidePanelModelViewSynchronizer.ComboBoxMutableItems(getUseDefaultName()) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean shouldBeEnabled() {
					return true;
				}

				@Override
				protected void setSelectedMetadataToModel(String metadata) {
					// The model is updated before newCategorySelected runs, so that step sees the
					// new category.
					setCategory(metadata);
					newCategorySelected(metadata);
				}

				@Override
				protected String getSelectedItemFromModel() {
					String category = getCategory();
					// A null category is displayed as the default name, so the combo box always
					// has a selection to show.
					return category == null ? getUseDefaultName() : category;
				}

				@Override
				protected Collection<Object> getItems() {
					return metadataLayoutModel.getLabelTextItems();
				}
			};

			// Keeps the original renderer and lets the separator wrapper delegate to it.
			ListCellRenderer<? super Object> originalRenderer = categorySelector.getRenderer();
			SidePanelModelViewSynchronizer.JComboBoxSeparatorRendererWrapper wrappedRenderer = new SidePanelModelViewSynchronizer.JComboBoxSeparatorRendererWrapper(originalRenderer);
			categorySelector.setRenderer(wrappedRenderer);
			return categorySelector;
		}
	}

	/**
	 * Factory that builds a synchronized settings panel for one chosen category, so an assigner
	 * can rebuild its editor whenever the selection changes.
	 */
	public static interface SettingsPanelBuilder {
		public SidePanelModelViewSynchronizer.Panel createPanel(String metadataLayoutItem);
	}

	/**
	 * Each call returns a new builder, and every panel it creates works on the shared
	 * metadataLayoutModel.
	 */
	private SettingsPanelBuilder getSettingsPanelColorPickerBuilder() {
		return new SettingsPanelBuilder() {
			@Override
			public SidePanelModelViewSynchronizer.Panel createPanel(String metadataLayoutItem) {
				return new SettingsPanelColorPicker(metadataLayoutModel, metadataLayoutItem);
			}
		};
	}

	private SettingsPanelBuilder getSettingsPanelLayerDepthBuilder() {
		return new SettingsPanelBuilder() {
			@Override
			public SidePanelModelViewSynchronizer.Panel createPanel(String metadataLayoutItem) {
				return new SettingsPanelLayerDepth(metadataLayoutModel, metadataLayoutItem);
			}
		};
	}

	private SettingsPanelBuilder getSettingsPanelShapePickerBuilder() {
		return new SettingsPanelBuilder() {
			@Override
			public SidePanelModelViewSynchronizer.Panel createPanel(String metadataLayoutItem) {
				return new SettingsPanelShapePicker(metadataLayoutItem);
			}
		};
	}

	/**
	 * Panel with one shape combo box per group of a category. The groups are read once, at
	 * construction.
	 */
	public class SettingsPanelShapePicker extends SidePanelModelViewSynchronizer.Panel {
		private static final long serialVersionUID = 1L;

		private final String category;

		private final List<SidePanelModelViewSynchronizer> shapePickerSynchronizers = new ArrayList<>();

		public SettingsPanelShapePicker(String category) {
			this.category = category;
			createUI();
		}

		private void createUI() {
			// A snapshot: groups added to the model later do not show up in this panel.
			final List<String> categories = metadataLayoutModel.getCategoryGroups(category);

			JPanel p = new JPanel();
			p.setLayout(new GridLayout(0, 1));

			for (final String group : categories) {
				SidePanelModelViewSynchronizer.ComboBoxMutableItems shapePicker = new SidePanelModelViewSynchronizer.ComboBoxMutableItems("") {
					private static final long serialVersionUID = 1L;

					@Override
					protected boolean shouldBeEnabled() {
						return true;
					}

					@Override
					protected void setSelectedMetadataToModel(String metadata) {
						// Shapes are stored per (category, group) pair, so the same group name
						// under another category keeps its own shape.
						metadataLayoutModel.setShapeName(category, group, metadata);
					}

					@Override
					protected String getSelectedItemFromModel() {
						return metadataLayoutModel.getShapeName(category, group);
					}

					@Override
					protected Collection<Object> getItems() {
						return CollectionTools.upcastUnmodifiableList(ShapesTools.getShapeNames());
					}
				};

				shapePickerSynchronizers.add(shapePicker);

				// A null group is labelled with the italic "Unknown" text.
				p.add(NodeSettingsView.createComponentAndLabel(shapePicker, new JLabel(group == null ? EMPTY_CATEGORY_GROUP_NAME_HTML : group)));
			}

			// Wrap p in a scrolling regime allowing more groups than we can view
			JScrollPane pane = new JScrollPane(p);
			// One-column rows inside a fixed-size viewport; any extra groups scroll vertically.
			pane.setPreferredSize(new Dimension(METADATA_SELECTION_WIDTH, METADATA_GROUP_VALUES_PANE_HEIGHT));
			ScrollPaneTools.speedUpVerticalScrolling(pane);
			add(pane);
		}

		@Override
		public Dimension getPreferredSize() {
			// Prevent horizontal scrolling
			return new Dimension(METADATA_SELECTION_WIDTH, super.getPreferredSize().height);
		}

		@Override
		public void modelChanged() {
			for (SidePanelModelViewSynchronizer synchronizer : shapePickerSynchronizers) {
				synchronizer.modelChanged();
			}
		}

		/**
		 * Empty, because each picker writes to the model itself.
		 */
		@Override
		public void componentChanged() {
		}
	}

	private SettingsPanelBuilder getSettingsPanelSymbolSizePickerBuilder() {
		return new SettingsPanelBuilder() {
			@Override
			public SidePanelModelViewSynchronizer.Panel createPanel(String metadataLayoutItem) {
				return new SettingsPanelSymbolSizePickerBuilder(metadataLayoutItem);
			}
		};
	}

	/**
	 * Panel with one symbol size slider per category group; the slider value is the size
	 * multiplied by 100.
	 */
	public class SettingsPanelSymbolSizePickerBuilder extends SidePanelModelViewSynchronizer.Panel {
		private static final long serialVersionUID = 1L;

		private final String category;

		private final List<SidePanelModelViewSynchronizer> shapePickerSynchronizers = new ArrayList<>();

		public SettingsPanelSymbolSizePickerBuilder(String category) {
			this.category = category;
			createUI();
		}

		private void createUI() {
			final List<String> categories = metadataLayoutModel.getCategoryGroups(category);

			JPanel p = new JPanel();
			p.setLayout(new GridLayout(0, 1));

			for (final String group : categories) {
				// Range 0 to 500 with an initial value of 100, which stands for sizes 0.0 to 5.0
				// with 1.0 as the start.
				SidePanelModelViewSynchronizer.Slider symbolSizeSlider = new SidePanelModelViewSynchronizer.Slider(0, 500, 100) {
					private static final long serialVersionUID = 1L;

					@Override
					public void modelChanged() {
						// A missing size shows as 0. The 1e-6 guards against truncation. For
						// example, 0.29 * 100 gives 28.999999999999996, which the cast would turn
						// into 28; with the offset the result is 29.
						setValue((int) (100 * (Null.cond(metadataLayoutModel.getNodeSymbolSize(category, group), 0.0) + 1e-6)));
					}

					@Override
					public void componentChanged() {
						// Reverses the scaling, so slider value 125 stores 1.25.
						metadataLayoutModel.setNodeSymbolSize(category, group, getValue() / 100.0);
					}

					@Override
					public Dimension getPreferredSize() {
						// Narrows the slider to 60 pixels so the label fits beside it.
						return new Dimension(60, super.getPreferredSize().height);
					}
				};

				shapePickerSynchronizers.add(symbolSizeSlider);

				p.add(NodeSettingsView.createComponentAndLabel(symbolSizeSlider, new JLabel(group == null ? EMPTY_CATEGORY_GROUP_NAME_HTML : group)));
			}

			// Wrap p in a scrolling regime allowing more groups than we can view
			JScrollPane pane = new JScrollPane(p);
			pane.setPreferredSize(new Dimension(METADATA_SELECTION_WIDTH, METADATA_GROUP_VALUES_PANE_HEIGHT));
			ScrollPaneTools.speedUpVerticalScrolling(pane);
			add(pane);
		}

		@Override
		public Dimension getPreferredSize() {
			// Prevent horizontal scrolling
			return new Dimension(METADATA_SELECTION_WIDTH, super.getPreferredSize().height);
		}

		@Override
		public void modelChanged() {
			for (SidePanelModelViewSynchronizer synchronizer : shapePickerSynchronizers) {
				synchronizer.modelChanged();
			}
		}

		@Override
		public void componentChanged() {
		}
	}
}
