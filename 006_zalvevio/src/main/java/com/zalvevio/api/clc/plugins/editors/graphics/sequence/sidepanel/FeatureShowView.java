/*
 * Shows every annotation type of a FeatureShowModel as a row with a color swatch, a show check box
 * and a popup icon, followed by Select All and Deselect All buttons. Check boxes, swatches and
 * buttons write directly to the model, and updateUI pushes model state back into them, rebuilding
 * all rows when the set of types changes. Clicking a row's icon gathers that type's annotations
 * from the editor's sequences into a combo popup. Choosing an entry selects its region in the
 * sequence and sends a center event. When an editor is given, rows also follow its
 * show-annotations setting.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboPopup;

public class FeatureShowView extends SidePanelView {

    private static final long     serialVersionUID         = 1647793924065760252L;
    private final WorkbenchManager manager;
    private SequenceTypeEditor        editor;
    private ParameterPanel        panel;
    private HashMap<String, JCheckBox>     boxMap;
    private HashMap<String, ColorPickerLabel> colorMap;
    private JButton               selectAllButton;
    private JButton               deselectAllButton;
    private BasicComboPopup popup;
    /**
     * Shared by all rows; true only for the moment a rebuilt popup's earlier choice is put back.
     */
    private boolean numb = false;

    public FeatureShowView(WorkbenchManager manager, SequenceTypeEditor editor, FeatureShowModel model) {
        super(model);
        this.manager  = manager;
        this.editor = editor;

        if (editor != null) {
            // A change in the editor's layout model, such as switching annotations off, re-runs
            // updateUI with this view's own model so the enabled state of the rows follows.
            SidePanelListener listener = (model1, event) -> updateUI(FeatureShowView.this.getModel());
            ((SequenceTypeCanvasRendererContext) editor).getEditorModel().getFeatureLayoutModel().addSidePanelListener(listener, true);
        }

        createUI();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Once the editor is cleared, updateUI skips the step that enables and disables controls.
        this.editor = null;
    }

    /**
     * The panel is built once; later calls, including each one from getComponent, return without
     * rebuilding.
     */
    private void createUI() {
        if (this.panel == null) {
            this.panel = new ParameterPanel();
            setUI();
        }
    }

    private void setUI() {
        // Clears old rows and starts new control maps, so a rebuild after a type change holds only
        // the current types.
        this.panel.removeAll();
        this.boxMap = new HashMap<>();
        this.colorMap = new HashMap<>();
        List<String> list = new ArrayList<>(((FeatureShowModel) getModel()).getTypes());
        // Rows are sorted alphabetically ignoring case; for example, "exon" comes before "Gene".
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);

        // One constraints object is reused for every cell of every row; each row has its own
        // panel, so only gridx, fill and weightx change between cells.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0);

        Iterator<String> i = list.iterator();
        while (i.hasNext()) {
            final String type = i.next();

            // Long type names are shortened on the check box, and the full name is kept in the
            // tooltip.
            String s = StringTools.truncate(type, 30);
            JCheckBox box = new JCheckBox(s);
            box.setToolTipText(type);
            this.boxMap.put(type, box);
            // Every toggle reaches the model, whether made by the user or by updateUI;
            // setShouldShow ignores a value it already holds.
            box.addItemListener(e -> ((FeatureShowModel) getModel()).setShouldShow(type, box.isSelected()));

            JPanel p = new JPanel();

            // The swatch starts with the model's color for this type and stores each newly chosen
            // color back in the model.
            ColorPickerLabel colorLabel = new ColorPickerLabel(((FeatureShowModel) getModel()).getColor(type), "Choose annotation color", this.manager) {
                private static final long serialVersionUID = 6285851792801820762L;

                @Override
                protected void colorChosen(Color newColor) {
                    ((FeatureShowModel) FeatureShowView.this.getModel()).setColor(type, newColor);
                }
            };

            colorLabel.setText("");
            colorLabel.setPreferredSize(new Dimension(25, 15));

            p.setLayout(new GridBagLayout());
            gbc.gridx = 0;
            // Reset for each row, because the previous row's filler cell left weightx at 1.
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            p.add(colorLabel, gbc);

            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.NONE;
            p.add(box, gbc);

            gbc.gridx = 2;
            gbc.fill = GridBagConstraints.NONE;
            final JLabel popupLabel = new JLabel(new DefaultClcIcon("editors/annotations_popup"));
            popupLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    popupLabel.setIcon(new DefaultClcIcon("editors/annotations_popup").deriveIconVariant(ClcIconSize.size16, ClcIconType.HOT));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    popupLabel.setIcon(new DefaultClcIcon("editors/annotations_popup").deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL));
                }
            });


            // Limits for the annotation list: at most 1000 sequences are scanned, and at most
            // 100000 annotations are gathered from any one sequence.
            final int maxSeqsToScan = 1000;
            final int maxFeaturesToGather = 100000;
            popupLabel.setToolTipText("Click to show list of annotations");
            popupLabel.addMouseListener(new MouseAdapter() {
                // Last item chosen from this row's popup, kept across clicks so the next rebuilt
                // popup shows it selected again.
                Object o = null;
                @Override
                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    final List<ActionListener> actionListeners = new ArrayList<>();
                    final List<String> items = new ArrayList<>();

                    //Create list lazily
                    final MultiIndexer multiIndexer = FeatureShowView.this.editor.getMultiIndexer();

                    // The list is built anew on every click, so it reflects the sequences and
                    // annotations present at that moment.
                    Iterator<SequenceLocator> sequenceLocators = multiIndexer.getSequenceLocators(true, true);
                    int i = 0;
                    boolean tooManySeqs = false;
                    while (sequenceLocators.hasNext()) {
                        SequenceLocator next = sequenceLocators.next();
                        BasicSequence basicSequence = multiIndexer.getBasicSequence(next);
                        addToPopup(type, items, actionListeners, basicSequence, multiIndexer, false);

                        // The counter increases after each sequence is processed, so the loop
                        // stops right after the 1000th.
                        if (++i == maxSeqsToScan) {
                            tooManySeqs = true;
                            break;
                        }
                    }

                    // At most one trailing note is added, checked in this order: the annotation
                    // cap, then the sequence cap, then an empty list. Because of this order, items
                    // is never empty below.
                    if (items.size() >= maxFeaturesToGather) {
                        items.add("<<List incomplete - too many annotations>>");
                    }
                    else {
                        if (tooManySeqs) {
                            items.add("<<Only first " + maxSeqsToScan + " sequences scanned>>");
                        }
                        else if (items.size() == 0) {
                            items.add("<<Feature type contains only external/remote intervals>>");
                        }
                    }

                    // items and actionListeners line up by index, and trailing notes have no
                    // listener.
                    final JComboBox<Object> regionBox = new JComboBox<>(items.toArray(new String[0]));
                    regionBox.setSelectedItem(null);
                    regionBox.addActionListener(e1 -> {
                        //Ignore selection changes made while restoring the previously chosen item.
                        if (FeatureShowView.this.numb) {
                            return;
                        }
                        // A note's index is past the last listener, so choosing it only records
                        // the choice and hides the popup; with three annotations and a trailing
                        // note, index 3 runs nothing.
                        int index = regionBox.getSelectedIndex();
                        if (index < actionListeners.size()) {
                            actionListeners.get(index).actionPerformed(e1);
                        }
                        this.o = regionBox.getSelectedItem();
                        FeatureShowView.this.popup.hide();
                    });

                    FeatureShowView.this.popup = new BasicComboPopup(regionBox);
                    // Shows up to eight rows: a list of three shows three, and a list of twenty
                    // scrolls with eight visible.
                    FeatureShowView.this.popup.getList().setVisibleRowCount(Math.min(8, items.size()));

                    // The earlier choice is matched by string equality, so identical text in the
                    // rebuilt list is selected again.
                    if (this.o != null) {
                        FeatureShowView.this.numb = true;
                        regionBox.setSelectedItem(this.o);
                        FeatureShowView.this.numb = false;
                    }
                    FeatureShowView.this.popup.pack();
                    //Show the popup right-aligned just below the clicked label
                    Component c = e.getComponent();
                    FeatureShowView.this.popup.show(c, c.getWidth() - FeatureShowView.this.popup.getPreferredSize().width, c.getHeight() - 1);
                }

                // Appends one entry and one matching listener for each annotation of the given
                // type on one sequence, ordered by region start. Features for which
                // getRegionWithoutExternalIntervals returns null are left out.
                private void addToPopup(final String key, final List<String> items, final List<ActionListener> actionListeners, BasicSequence seq,
                        final MultiIndexer multiIndexer, boolean isList) {
                    List<Pair<Feature, Region>> itemList = new ArrayList<>();
                    Iterator<Feature> iter = seq.getFeatureIterator(key);
                    while (iter.hasNext()) {
                        Feature f = iter.next();
                        Region region = RegionTools.getRegionWithoutExternalIntervals(f.getRegion());
                        if (region == null) {
                            continue;
                        }
                        itemList.add(Pair.of(f, region));
                        // The cap applies to each sequence separately, so with many sequences the
                        // combined list can exceed it, which the check after scanning reports.
                        if (itemList.size() == maxFeaturesToGather) {
                            break;
                        }
                    }

                    // Sorting follows gathering, so when the cap is reached the kept annotations
                    // are the first ones the iterator returned, not the earliest by position.
                    Collections.sort(itemList, Comparator.comparing(Pair::right, Region.ASCENDING_START_COMPARATOR));


                    Iterator<Pair<Feature, Region>> iter1 = itemList.iterator();
                    while (iter1.hasNext()) {
                        final Pair<Feature, Region> featureRegionPair = iter1.next();
                        Feature feature = featureRegionPair.left();
                        Region region = featureRegionPair.right();
                        String toUserString = StringTools.truncate(region.toUserString(), 50);
                        String name = feature.getName();
                        if (name != null) {
                            name = StringTools.truncate(name, 20);
                        }
                        else {
                            name = "";
                        }
                        String seqName = seq.getName();
                        String menuItem;
                        // The sequence name prefix is used only when isList is set; the click
                        // handler passes false, giving entries of the form name: region text.
                        if (isList) {
                            menuItem = new String("(" + seqName + ") " + name + ": " + toUserString);
                        }
                        else {
                            menuItem = new String(name + ": " + toUserString);
                        }
                        items.add(menuItem);
                        actionListeners.add(new SeqActionListener(seq, multiIndexer, region));
                    }
                }
            });
            p.add(popupLabel, gbc);
            gbc.gridx = 3;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            p.add(new JLabel(), gbc);
            this.colorMap.put(type, colorLabel);

            this.panel.addPair(p);
        }

        this.selectAllButton = new JButton("Select All");
        this.selectAllButton.addActionListener(e -> ((FeatureShowModel) getModel()).setShowAll());

        this.deselectAllButton = new JButton("Deselect All");
        this.deselectAllButton.addActionListener(e -> ((FeatureShowModel) getModel()).setShowNone());

        this.panel.addPair(this.selectAllButton);
        this.panel.addPair(this.deselectAllButton);
    }

    /**
     * Selects one annotation's region in its sequence when its popup entry is chosen.
     */
    private static class SeqActionListener implements ActionListener {

        BasicSequence sequence;
        Region        region;
        private final MultiIndexer multiIndexer;

        /**
         * Constructor for the SeqActionListener.
         * 
         * @param seq
         * @param multiIndexer
         * @param region
         */
        public SeqActionListener(BasicSequence seq, MultiIndexer multiIndexer, Region region) {
            this.sequence = seq;
            this.region = region;
            this.multiIndexer = multiIndexer;
        }

        /*
         * (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Selection and events are used through Sequence, so a BasicSequence that is not one
            // is looked up through the indexer by its locator.
            Sequence seq = null;
            if (this.sequence instanceof Sequence) {
                seq = (Sequence) this.sequence;
            }
            else {
                SequenceLocator sequenceLocator = this.multiIndexer.getSequenceLocator(this.sequence);
                seq = this.multiIndexer.getSequence(sequenceLocator);
            }

            // The region is selected before the center event is sent, so listeners handling the
            // event see the new selection.
            seq.getSelection().setRegion(this.region);
            seq.fireEvent(new SequenceCenterSelectionEvent(seq));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView#getComponent()
     */
    @Override
    public JComponent getComponent() {
        createUI();
        return this.panel;
    }

    /**
     * Makes sure that the view is consistent with the model.
     */
    public void updateUI(SidePanelModel spm) {
        FeatureShowModel model = (FeatureShowModel) spm;
        if (this.panel == null) {
            // Nothing to do. This will be called again when the panel is ready
        }
        else {
            // The available annotation types can also change. To ensure an updated
            // UI we compare the current contents of the box map with the model's
            // annotation types.
            Collection<String> types = model.getTypes();

            // Checking containment both ways tests whether the two sets hold the same types; for
            // example, {CDS, Gene} against {Gene, mRNA} fails the first check and triggers a
            // rebuild.
            if (!(this.boxMap.keySet().containsAll(types)) || !(types.containsAll(this.boxMap.keySet()))) {
                // The annotation types changed, so we set up the UI from scratch
                setUI();
            }

            // Runs after any rebuild, so every current type has a check box and a swatch to look
            // up.
            for (String key : types) {
                JCheckBox box = this.boxMap.get(key);
                box.setSelected(model.shouldShow(key));
                ColorPickerLabel cp = this.colorMap.get(key);
                cp.setColor(model.getColor(key));
            }

            // Without an editor, rows stay enabled; with one, the check boxes, swatches and both
            // buttons follow the editor's show-annotations flag.
            if (this.editor != null) {
                boolean enabled = ((SequenceTypeCanvasRendererContext) this.editor).getEditorModel().getFeatureLayoutModel().showFeatures();
                for (JCheckBox box : this.boxMap.values()) {
                    box.setEnabled(enabled);
                }
                for (ColorPickerLabel cp : this.colorMap.values()) {
                    cp.setEnabled(enabled);
                }
                this.selectAllButton.setEnabled(enabled);
                this.deselectAllButton.setEnabled(enabled);
            }

        }
    }
}
