/*
 * Builds and refreshes a side panel that binds tree-layout metadata settings to a
 * TreeMetadataLayoutModel. The panel is built lazily on the first getComponent call, and updateUI
 * then refreshes it on the Swing event thread. Every control that mirrors a model property is
 * registered as a SidePanelModelViewSynchronizer, so one pass over the synchronizers list brings
 * the whole view up to date. Each category picker writes straight to the model, using a
 * SettingsPanelBuilder to make the per-category settings panel. The metadata layer pickers are a
 * growing list that updateLayers trims and extends as categories are set or cleared.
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
 * Every field below except metadataLayoutModel stays null until createUI runs, so updateUI depends
 * on getComponent having been called first.
 */
public class MetadataLayoutView extends SidePanelView {

    private static final long serialVersionUID = 1L;

    /**
     * Preferred pixel size of the scrollable per-group panels. The width is also forced onto the
     * enclosing settings panels so they line up.
     */
    private static final int METADATA_SELECTION_WIDTH = 240;
    private static final int METADATA_GROUP_VALUES_PANE_HEIGHT = 100;

    public static final String EMPTY_CATEGORY_GROUP_NAME = "Unknown";
    /**
     * HTML form of the "Unknown" label, shown in italics wherever a category group is null.
     */
    public static final String EMPTY_CATEGORY_GROUP_NAME_HTML = "<html><i>" + EMPTY_CATEGORY_GROUP_NAME + "</i></html>";

    private final TreeMetadataLayoutModel metadataLayoutModel;

    private JComponent panel = null;
    /**
     * Every control whose display must follow the model. updateUI calls modelChanged on each one,
     * and updateLayers removes a layer's entry when that layer is dropped.
     */
    private final List<SidePanelModelViewSynchronizer> synchronizers = new ArrayList<SidePanelModelViewSynchronizer>();
    /**
     * Layer pickers in display order; index i holds the picker shown for layer i + 1, kept so by
     * updateLayers.
     */
    private final List<LayerCategoryAssigner> metadataLayers = new ArrayList<LayerCategoryAssigner>();
    private FontView fontViewer;
    private JPanel metadataLayersPanel;
    private FlippingTitleComponent metadataLayersFlippingTitle;
    private JCheckBox hideUnknownGroups;
    /**
     * Lets updateUI set the open or closed state of the flipping titles only once, so later
     * updates leave the user's choice alone.
     */
    private boolean firstUpdateUI = true;

    public MetadataLayoutView(TreeMetadataLayoutModel metadataLayoutModel) {
        super(metadataLayoutModel);
        this.metadataLayoutModel = metadataLayoutModel;
    }

    /**
     * Returns the view component that is associated with this view Subclasses
     * should create the component in this method if it has not already been
     * created
     *
     * @return the view component
     */
    @Override
    public JComponent getComponent() {
        // The UI is built at most once; later calls return the same panel.
        if (panel == null) {
            createUI();
        }
        return panel;
    }

    /**
     * Update the UI to conform to the model
     */
    public void updateUI(final SidePanelModel model) {
        // The refresh runs later on the event dispatch thread, so updateUI can be called from any
        // thread. It reads panel, fontViewer and hideUnknownGroups, which must already exist.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Layers are rebuilt first, so the pickers they add are in synchronizers before
                // the refresh loop below.
                updateLayers();

                if (firstUpdateUI) {
                    firstUpdateUI = false;
                    // Only the top-level flipping titles whose direct children include a
                    // CategoryAssigner are opened or closed here. A title is open when its
                    // assigner's category is non-null and known to the model.
                    for (Component component : panel.getComponents()) {
                        if (component instanceof FlippingTitleComponent) {
                            FlippingTitleComponent flippingTitle = ((FlippingTitleComponent) component);
                            for (Component child : flippingTitle.getComponents()) {
                                if (child instanceof CategoryAssigner) {
                                    CategoryAssigner assigner = (CategoryAssigner) child;
                                    flippingTitle.setOpen(isValidCategory(assigner.getCategory()));
                                }
                            }

                        }
                    }
                    // The layers section opens only if the model already has at least one layer
                    // category.
                    metadataLayersFlippingTitle.setOpen(metadataLayoutModel.getLayerCategories().size() > 0);
                }

                fontViewer.updateUI();

                // Pushes the model state into every registered control, layer pickers included.
                for (SidePanelModelViewSynchronizer synchronizer : synchronizers) {
                    synchronizer.modelChanged();
                }

                hideUnknownGroups.setSelected(metadataLayoutModel.getHideUnknownGroups());
            }
        });
    }

    private void createUI() {

        // The local variable shadows the field so that ParameterPanel methods are available while
        // building; the field gets the same object.
        ParameterPanel panel = new ParameterPanel();
        this.panel = panel;

        GridBagConstraints gbc = new GridBagConstraints();

        // With these constraints each added component fills its own full-width row, one under
        // another.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;



        hideUnknownGroups = new JCheckBox("Hide Unknown");
        // The checkbox writes to the model right away. updateUI copies the model value back, so
        // the two stay in step.
        hideUnknownGroups.addActionListener(e-> metadataLayoutModel.setHideUnknownGroups(hideUnknownGroups.isSelected()));
        panel.add(hideUnknownGroups, gbc);



        fontViewer = new FontView(metadataLayoutModel, "Legend font settings");
        panel.add(fontViewer, gbc);

        // Each picker below binds one model property in three ways: setCategory writes it,
        // getCategory reads it, and getUseDefaultName names the entry that stands for no category.
        // The builder makes the settings panel for the category chosen.
        CategoryAssigner shapePicker =
                new CategoryAssigner(metadataLayoutModel, getSettingsPanelShapePickerBuilder()) {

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
        // Registered so updateUI can refresh this picker; the other pickers are registered the
        // same way.
        synchronizers.add(shapePicker);
        // The flag passed here is given to setOpen, so the section starts open only when the
        // current category is valid.
        panel.add(getFlippingTitle("Node shape", shapePicker,
                isValidCategory(shapePicker.getCategory())), gbc);

        CategoryAssigner symbolSizePicker =
                new CategoryAssigner(metadataLayoutModel, getSettingsPanelSymbolSizePickerBuilder()) {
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
        synchronizers.add(symbolSizePicker);
        panel.add(getFlippingTitle("Node symbol size", symbolSizePicker,
                isValidCategory(symbolSizePicker.getCategory())), gbc);

        CategoryAssigner nodeColorPicker =
                new CategoryAssigner(metadataLayoutModel, getSettingsPanelColorPickerBuilder()) {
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
        synchronizers.add(nodeColorPicker);
        panel.add(getFlippingTitle("Node color", nodeColorPicker,
                isValidCategory(nodeColorPicker.getCategory())), gbc);

        // Label text takes its choices from getLabelTextItems instead of the metadata categories.
        // It passes no settings builders, and its no-category entry is "Name".
        CategoryAssigner labelTextCategoryPicker =
                new LabelTextCategoryAssigner(metadataLayoutModel, null) {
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
        synchronizers.add(labelTextCategoryPicker);
        // Validity here is checked against the label text items, not the general category list
        // used by the other pickers.
        panel.add(getFlippingTitle("Label text", labelTextCategoryPicker,
                isValidLabelTextCategory(labelTextCategoryPicker.getCategory())), gbc);

        CategoryAssigner textColorPicker =
                new CategoryAssigner(metadataLayoutModel, getSettingsPanelColorPickerBuilder()) {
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
        synchronizers.add(textColorPicker);
        panel.add(getFlippingTitle("Label text color", textColorPicker,
                isValidCategory(textColorPicker.getCategory())), gbc);

        CategoryAssigner labelBackgroundColorPicker =
                new CategoryAssigner(metadataLayoutModel, getSettingsPanelColorPickerBuilder()) {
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
        synchronizers.add(labelBackgroundColorPicker);
        panel.add(getFlippingTitle("Label background color", labelBackgroundColorPicker,
                isValidCategory(labelBackgroundColorPicker.getCategory())), gbc);

        CategoryAssigner branchColorPicker =
                new CategoryAssigner(metadataLayoutModel, getSettingsPanelColorPickerBuilder()) {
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
        synchronizers.add(branchColorPicker);
        panel.add(getFlippingTitle("Branch color", branchColorPicker,
                isValidCategory(branchColorPicker.getCategory())), gbc);

        // Layer pickers are added to this panel by updateLayers, not here. The section starts
        // closed, and updateUI opens it later if layer categories exist.
        metadataLayersPanel = new ParameterPanel();
        metadataLayersFlippingTitle = getFlippingTitle("Metadata layers", metadataLayersPanel, false);
        this.panel.add(metadataLayersFlippingTitle, gbc);

    }

    /**
     * The boolean is handed to setOpen unchanged, so true gives an open section and false a closed
     * one.
     */
    private FlippingTitleComponent getFlippingTitle(String title, JComponent component, boolean startClosed) {
        FlippingTitleComponent flippingTitle =
                new FlippingTitleComponent(title, component,
                5, true, true);

        flippingTitle.setOpen(startClosed);

        return flippingTitle;
    }

    /**
     * Keeps a compact list of layer pickers. Any picker other than the last whose category is null
     * is removed, and the pickers after it are renumbered down. Pickers are then appended until
     * the first layer with no model category, with at most ten layers. The result is that only the
     * last picker can be empty, unless all ten layers are set.
     */
    private void updateLayers() {

        // With one picker or none, nothing can be removed, since the last picker is always kept.
        if (metadataLayers.size() > 1) {
            int removed = 0;
            for (int i = 0; i < metadataLayers.size(); i++) {
                // The last picker is never removed, because it is the empty slot for adding the
                // next layer.
                boolean isLastItem = i == metadataLayers.size() - 1;
                LayerCategoryAssigner layerCategoryAssigner = metadataLayers.get(i);
                // Example: pickers numbered 1 to 4 where picker 2 has no category. Picker 2 is
                // removed and removed becomes 1, so picker 3 becomes 2 and picker 4 becomes 3.
                // Only the picker numbers change; this code writes nothing to the model.
                if (!isLastItem && layerCategoryAssigner.getCategory() == null) {
                    ++removed;
                    
                    // The removed picker's number is set to -1 before it is detached from the
                    // panel, from metadataLayers and from synchronizers.
                    layerCategoryAssigner.setLayerNumber(-1);
                    metadataLayersPanel.remove(layerCategoryAssigner.getFlippingTitleComponent());
                    metadataLayers.remove(i);
                    synchronizers.remove(layerCategoryAssigner);

                    // The next picker has shifted into index i, so the index steps back to check
                    // it.
                    --i; // Else it would skip a layer
                } else {
                    // Each picker after a removed one moves down by the total count removed so
                    // far, which keeps numbers equal to index + 1.
                    if (removed > 0) {
                        layerCategoryAssigner.setLayerNumber(layerCategoryAssigner.getLayerNumber() - removed);
                    }
                }
            }
        }

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        // Layer numbers run from 1 up to this cap; once ten pickers exist, no more are created.
        final int MAX_LAYERS = 10;
        for (int layerNo = 1; layerNo <= MAX_LAYERS; layerNo++) {
            // A picker is created only for a layer number that has none yet. Example: three
            // pickers exist and layers 1 to 3 have model categories, so layer 4 gets a new picker
            // and, having no category, ends the loop.
            if (layerNo > metadataLayers.size()) {
                LayerCategoryAssigner layerCategoryAssigner =
                        new LayerCategoryAssigner(
                        metadataLayoutModel, layerNo, getSettingsPanelLayerDepthBuilder(), getSettingsPanelColorPickerBuilder()) {
                    private static final long serialVersionUID = 1L;

                    // The write uses the picker's current layer number, which may have changed
                    // through renumbering since it was created.
                    @Override
                    protected void setCategory(String category) {
                        metadataLayoutModel.setLayerColorCategory(getLayerNumber(), category);

                        modelChanged();
                        // Calling updateLayers again right away drops a layer that was just
                        // cleared, or adds the next empty slot after one that was just set. This
                        // call runs inside the same view that may already be in updateLayers.
                        MetadataLayoutView.this.updateLayers();
                    }
                };
                synchronizers.add(layerCategoryAssigner);
                metadataLayers.add(layerCategoryAssigner);
                metadataLayersPanel.add(layerCategoryAssigner.getFlippingTitleComponent(), gbc);
            }

            // Only add another layer once this one has a category
            if (metadataLayoutModel.getLayerColorCategory(layerNo) == null) {
                break;
            }
        }
    }

    /**
     * A category is valid only if it is non-null and listed in the model's categories, so a stored
     * category the model no longer holds counts as invalid.
     */
    private boolean isValidCategory(String category) {
        return category != null && metadataLayoutModel.getCategories().contains(category);
    }

    /**
     * The same check as isValidCategory, but against the model's label text items.
     */
    private boolean isValidLabelTextCategory(String category) {
        return category != null && metadataLayoutModel.getLabelTextItems().contains(category);
    }

    /**
     * Picker for label text, whose choices come from the model's label text items, not its
     * metadata categories. Subclasses still supply the get and set methods for the model property.
     */
    private abstract class LabelTextCategoryAssigner extends CategoryAssigner {

        private static final long serialVersionUID = 1L;

        public LabelTextCategoryAssigner(AbstractMetadataLayoutModel metadataLayoutModel, SettingsPanelBuilder[] settingsPanelBuilders) {
            super(metadataLayoutModel, settingsPanelBuilders);
        }

        @Override
        protected boolean isValidCategory(String category) {
            return MetadataLayoutView.this.isValidLabelTextCategory(category);
        }

        /**
         * Builds the combo box that lists the label text items and keeps the picker's selection
         * and the model in step.
         */
        @Override
        protected SidePanelModelViewSynchronizer.ComboBox getCategorySelector() {
            SidePanelModelViewSynchronizer.ComboBoxMutableItems metadataComboBox =
                    new SidePanelModelViewSynchronizer.ComboBoxMutableItems(getUseDefaultName()) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean shouldBeEnabled() {
                    return true;
                }

                @Override
                protected void setSelectedMetadataToModel(String metadataGroup) {
                    // The model is updated first, then the assigner is told about the new choice,
                    // so its reaction sees the stored value.
                    LabelTextCategoryAssigner.this.setCategory(metadataGroup);
                    LabelTextCategoryAssigner.this.newCategorySelected(metadataGroup);
                }

                @Override
                protected String getSelectedItemFromModel() {
                    String category = LabelTextCategoryAssigner.this.getCategory();
                    // A null category is shown as the no-category entry ("Name" for the label text
                    // picker) so the combo box always has a selection.
                    return category == null ? LabelTextCategoryAssigner.this.getUseDefaultName() : category;
                }

                @Override
                protected Collection<Object> getItems() {
                    return metadataLayoutModel.getLabelTextItems();
                }
            };
            // The existing renderer is wrapped rather than replaced, so items still draw as
            // before, now with the wrapper's separator handling.
            ListCellRenderer originalRenderer = metadataComboBox.getRenderer();
            metadataComboBox.setRenderer(new SidePanelModelViewSynchronizer.JComboBoxSeparatorRendererWrapper(originalRenderer));
            return metadataComboBox;
        }
    };

    /**
     * Each of these factory methods returns a new builder bound to the shared model, which the
     * pickers call to make a settings panel for a chosen category.
     */
    private SettingsPanelBuilder getSettingsPanelColorPickerBuilder() {
        return new SettingsPanelBuilder() {
            @Override
            public SidePanelModelViewSynchronizer.Panel createPanel(String category) {
                return new SettingsPanelColorPicker(metadataLayoutModel, category);
            }
        };
    }

    private SettingsPanelBuilder getSettingsPanelLayerDepthBuilder() {
        return new SettingsPanelBuilder() {
            @Override
            public SidePanelModelViewSynchronizer.Panel createPanel(String category) {
                return new SettingsPanelLayerDepth(metadataLayoutModel, category);
            }
        };
    }

    private SettingsPanelBuilder getSettingsPanelShapePickerBuilder() {
        return new SettingsPanelBuilder() {
            @Override
            public SidePanelModelViewSynchronizer.Panel createPanel(String category) {
                return new SettingsPanelShapePicker(category);
            }
        };
    }

    private SettingsPanelBuilder getSettingsPanelSymbolSizePickerBuilder() {
        return new SettingsPanelBuilder() {
            @Override
            public SidePanelModelViewSynchronizer.Panel createPanel(String category) {
                return new SettingsPanelSymbolSizePickerBuilder(category);
            }
        };
    }

    /**
     * Makes the settings panel shown under a picker for the given category.
     */
    public interface SettingsPanelBuilder {

        public SidePanelModelViewSynchronizer.Panel createPanel(String category);
    }

    /**
     * Lets the user pick a node shape for each group of the given category. One combo box per
     * group reads and writes the model's shape name for that (category, group) pair.
     */
    public class SettingsPanelShapePicker extends SidePanelModelViewSynchronizer.Panel {

        private static final long serialVersionUID = 1L;

        private final String category;
        private final List<SidePanelModelViewSynchronizer> shapePickerSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();

        public SettingsPanelShapePicker(String category) {
            this.category = category;
            createUI();
        }

        /**
         * The groups are read once, at construction, so groups the model gains later do not appear
         * in this panel.
         */
        private void createUI() {
            List<String> categoryGroups = metadataLayoutModel.getCategoryGroups(category);

            JPanel categoryGroupComponentList = new JPanel();

            categoryGroupComponentList.setLayout(new GridLayout(0, 1));
            for (String group : categoryGroups) {
                // Each combo box reads the shape names from ShapesTools when asked for its items,
                // and writes the chosen name straight to the model.
                SidePanelModelViewSynchronizer.ComboBoxMutableItems shapePicker =
                        new SidePanelModelViewSynchronizer.ComboBoxMutableItems("") {
                    private static final long serialVersionUID = 1L;

                    @Override
                    protected boolean shouldBeEnabled() {
                        return true;
                    }

                    @Override
                    protected void setSelectedMetadataToModel(String metadataGroup) {
                        metadataLayoutModel.setShapeName(category, group, metadataGroup);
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
                categoryGroupComponentList.add(NodeSettingsView.createComponentAndLabel(shapePicker,
                        new JLabel(group == null ? EMPTY_CATEGORY_GROUP_NAME_HTML : group)));
            }

            JScrollPane scrollPane = new JScrollPane(categoryGroupComponentList);

            // Fixed at 240 by 100 pixels so that long group lists scroll instead of growing the
            // side panel.
            scrollPane.setPreferredSize(new Dimension(METADATA_SELECTION_WIDTH, METADATA_GROUP_VALUES_PANE_HEIGHT));
            scrollPane.getVerticalScrollBar().setUnitIncrement(16);// Scroll faster using mouse
            add(scrollPane);
            MetadataLayoutView.this.setPreferredWidth(this, MetadataLayoutView.METADATA_SELECTION_WIDTH);
        }

        /**
         * This function should update the view with the current data of the
         * model.
         */
        @Override
        public void modelChanged() {
            // Forwards the refresh to each per-group combo box. componentChanged has nothing to do
            // because each combo box writes to the model as soon as it changes.
            for (SidePanelModelViewSynchronizer shapePickerSynchronizer : shapePickerSynchronizers) {
                shapePickerSynchronizer.modelChanged();
            }
        }

        /**
         * This function should update the model with the current data of the
         * view.
         */
        @Override
        public void componentChanged() {
        }
    }

    /**
     * Same layout as SettingsPanelShapePicker, but each group gets a slider for the node symbol
     * size, stored in the model as a double.
     */
    public class SettingsPanelSymbolSizePickerBuilder
            extends SidePanelModelViewSynchronizer.Panel {

        private static final long serialVersionUID = 1L;
        private final String category;
        private final List<SidePanelModelViewSynchronizer> shapePickerSynchronizers = new ArrayList<SidePanelModelViewSynchronizer>();

        public SettingsPanelSymbolSizePickerBuilder(String category) {
            this.category = category;
            createUI();
        }

        private void createUI() {
            List<String> categoryGroups = metadataLayoutModel.getCategoryGroups(category);

            JPanel categoryGroupComponentList = new JPanel();

            categoryGroupComponentList.setLayout(new GridLayout(0, 1));
            for (final String group : categoryGroups) {
                final SidePanelModelViewSynchronizer.Slider symbolSizeSlider =
                        new SidePanelModelViewSynchronizer.Slider(0, 500, 100) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void modelChanged() {
                        // The model value is scaled by 100 to give the slider's int, and a tiny
                        // epsilon is added before the cast truncates. Example: 0.29 * 100 is
                        // 28.999999999999996 in double arithmetic and would truncate to 28, while
                        // (0.29 + 0.000001) * 100 gives 29.0001, which becomes 29.
                        setValue((int) ((Null.cond(metadataLayoutModel.getNodeSymbolSize(category, group), 0.0) + 0.000001) * 100.0));
                    }

                    @Override
                    public void componentChanged() {
                        // This is the inverse of the scaling in modelChanged: a slider value of
                        // 150 stores 1.5.
                        metadataLayoutModel.setNodeSymbolSize(category, group, getValue() / 100.0);
                    }
                };
                shapePickerSynchronizers.add(symbolSizeSlider);

                // Only the width of each slider is narrowed to 60 pixels; its preferred height is
                // kept.
                MetadataLayoutView.this.setPreferredWidth(symbolSizeSlider, 60);

                categoryGroupComponentList.add(NodeSettingsView.createComponentAndLabel(symbolSizeSlider,
                        new JLabel(group == null ? EMPTY_CATEGORY_GROUP_NAME_HTML : group)));
            }

            JScrollPane scrollPane = new JScrollPane(categoryGroupComponentList);

            scrollPane.setPreferredSize(new Dimension(METADATA_SELECTION_WIDTH, METADATA_GROUP_VALUES_PANE_HEIGHT));
            scrollPane.getVerticalScrollBar().setUnitIncrement(16); // Scroll faster using mouse
            add(scrollPane);
            MetadataLayoutView.this.setPreferredWidth(this, METADATA_SELECTION_WIDTH);
        }

        /**
         * This function should update the view with the current data of the
         * model.
         */
        @Override
        public void modelChanged() {
            for (SidePanelModelViewSynchronizer shapePickerSynchronizer : shapePickerSynchronizers) {
                shapePickerSynchronizer.modelChanged();
            }
        }

        /**
         * This function should update the model with the current data of the
         * view.
         */
        @Override
        public void componentChanged() {
        }
    }

    /**
     * Replaces only the preferred width and keeps the component's current preferred height, so the
     * call must come after the component's contents are in place.
     */
    public void setPreferredWidth(JComponent component, int width) {
        component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
    }
}
