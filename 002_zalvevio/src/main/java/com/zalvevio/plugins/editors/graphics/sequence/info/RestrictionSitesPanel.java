/*
 * Drives the restriction-site side panel of a sequence editor. It holds the cutter list together
 * with each cutter's check box, colour picker and count label, and tells the drawing layers which
 * cutters to show and in what colour. createClone makes one panel per editor, creating its
 * RestrictionSiteCache before building the UI. scheduleUpdate posts a RestrictionSiteUpdate;
 * showCalculating clears the list while a calculation runs, and restoreFrom applies a finished
 * CutSiteCache and rebuilds the labels and grouped list. Bulk selection changes set suppressEvents
 * so the item listeners stay quiet, then fire one graph change. State is saved to and loaded from
 * a State tree keyed by cutter name.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterDB;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ChildSizeTracker;
import com.zalvevio.api.clc.gui.framework.update.UpdateManagerFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.CloningEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.clc.util.bioinformatics.restriction.RestrictionSiteTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.ClcThemeColor;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.LineBorder;

/**
 * Panel used in the sidebar to define the set of restriction enzymes to show and control various rendering options.
 */
public class RestrictionSitesPanel extends AbstractInfoProvider 
        implements Cleanupable, RestrictionSiteInfoProvider {
    /**
     * Shared by all panels and keyed by icon path plus variant, so each variant is derived only
     * once (see getIcon).
     */
    private static final Map<IconKey, Icon> iconCache = new HashMap<IconKey, Icon>();

    /**
     * Static fields are initialised in textual order, so iconCache above must come first;
     * otherwise getIcon would find a null map.
     */
    static final Icon hotIcon = getIcon("editors/annotations_popup", ClcIconType.HOT);
    static final Icon normalIcon = getIcon("editors/annotations_popup", ClcIconType.NORMAL);
    private static final Icon disabledIcon = getIcon("editors/annotations_popup", ClcIconType.DISABLED);

    /**
     * Chooses how rebuildList arranges rows: one flat list, groups by hit count, or groups by
     * overhang type.
     */
    enum SortType {
        ALPHABETICAL,
        CUT_SITES,
        OVERHANG_TYPE
    }
    
    /**
     * Holds the cutter list, hits and counts. Index i in its getCutters2 array is the same index
     * used by shouldShow, getColor and the cutPositions of a computed result.
     */
    protected RestrictionSiteCache cutterModel;
    protected SequenceTypeEditor editor;

    private StandardLayout layout;
    private JPanel listPanel;
    private SortType sortType;
    /**
     * Per-cutter widgets keyed by cutter. setCutters2 replaces the check boxes and colour labels
     * wholesale, and updateCutCountLabels replaces the count labels. Every row reuses these same
     * components.
     */
    private Map<SequenceCutter, JCheckBox> checkBoxes;
    private Map<SequenceCutter, ColorPickerLabel> colorLabels;
    private Map<SequenceCutter, JLabel> countLabels;
    
    private FlippingTitleComponent nonCuttersTitle;
    private FlippingTitleComponent singleCuttersTitle;
    private FlippingTitleComponent doubleCuttersTitle;
    private FlippingTitleComponent multipleCuttersTitle;
    private FlippingTitleComponent bluntTitle;
    private FlippingTitleComponent threePrimeTitle;
    private FlippingTitleComponent fivePrimeTitle;
    private JCheckBox nonCuttersBox;
    private JCheckBox singleCuttersBox;
    private JCheckBox doubleCuttersBox;
    private JCheckBox multipleCuttersBox;
    private JCheckBox bluntBox;
    private JCheckBox threePrimeBox;
    private JCheckBox fivePrimeBox;
    private JPanel nonCuttersPanel;
    private JPanel singleCuttersPanel;
    private JPanel doubleCuttersPanel;
    private JPanel multipleCuttersPanel;
    private JPanel bluntPanel;
    private JPanel threePrimePanel;
    private JPanel fivePrimePanel;
    /**
     * Members of each group. fillGroup refills them on every rebuild, so a group check box only
     * toggles the cutters currently shown in its group.
     */
    private List<JCheckBox> nonCutterBoxes = new ArrayList<JCheckBox>();
    private List<JCheckBox> singleCutterBoxes = new ArrayList<JCheckBox>();
    private List<JCheckBox> doubleCutterBoxes = new ArrayList<JCheckBox>();
    private List<JCheckBox> multipleCutterBoxes = new ArrayList<JCheckBox>();
    private List<JCheckBox> bluntBoxes = new ArrayList<JCheckBox>();
    private List<JCheckBox> threePrimeBoxes = new ArrayList<JCheckBox>();
    private List<JCheckBox> fivePrimeBoxes = new ArrayList<JCheckBox>();

    private Set<NameMode> nameModes;
    private JComboBox<NameMode> nameModeCombo;
    private JButton manageButton;
    
    /**
     * scheduleUpdate posts computation work only while this is true; otherwise it just marks the
     * update as pending.
     */
    private boolean graphShown = false;
    
    /**
     * Starts true, so the first time the graph is shown, showGraphChanged starts a computation.
     * restoreFrom clears it.
     */
    private boolean updatePending = true;
    
    /**
     * Incremented for each posted update. RefreshTimerListener compares a captured copy against it
     * and skips its retry if a newer update was posted meanwhile.
     */
    int postedUpdateCount = 0;
    
    /**
     * While this is true, ItemChangeListener ignores item events, so a bulk change to the check
     * boxes ends in the single fireGraphChange made by the caller.
     */
    boolean suppressEvents = false;
    
    private ItemListener itemListener;
    
    private JButton selectAllButton = null;
    private JButton deselectAllButton = null;
    JLabel alphabeticalLabel = null;
    JLabel cutSitesLabel = null;
    JLabel overhangLabel = null;
    private JLabel sortingLabel = null;
    private JLabel statusLabel;

    /**
     * SortMouseListener reads these to keep the active sort label's hot icon when the pointer
     * leaves. sortBy clears all three and sets the one matching its argument.
     */
    boolean sortedAlphabetically = false;
    boolean sortedByCutSites = false;
    boolean sortedByOverhang = false;
    
    public RestrictionSitesPanel(WorkbenchManager manager) {
        super(manager);
    }

    /**
     * The editor is set before the model is created, and the model before buildUi, because buildUi
     * ends in sortBy, which reads cutterModel.
     */
    @Override
    public InfoProvider createClone(SequenceTypeEditor editor) {
        RestrictionSitesPanel clone = new RestrictionSitesPanel(getManager());
        clone.editor = editor;
        clone.cutterModel = this.createModel(editor.getObject(), clone);
        clone.buildUi();
        return clone;
    }

    /**
     * Creates the restriction site model and change listener for the given restriction sites info provider
     */
    public RestrictionSiteCache createModel(ClcObject object, RestrictionSitesPanel clone) {
        // The UpdateCallback targets clone, not this panel, so model changes relabel the clone and
        // schedule the clone's recomputation.
        return new RestrictionSiteCache(object, new UpdateCallback(this, clone));
    }

    /**
     * True only for a CloningEditor. The same instanceof test is passed as a flag to the linear
     * and circular drawing nodes.
     */
    @Override
    public boolean isCloning() {
        return editor instanceof CloningEditor;
    }

    public SequenceTypeEditor getSource() {
        return editor;
    }

    /**
     * Pending updates are invalidated first. editor is then nulled, so a late restoreFrom or
     * RefreshTimerListener sees null and returns.
     */
    @Override
    public void cleanup() {
        UpdateManagerFactory.getUpdateManager().invalidateUpdates(this);
        editor = null;
        if (cutterModel != null) {
            this.cutterModel.cleanup();
        }
    }

    /**
     * Hiding the graph cancels queued updates. Showing it starts one only if a result is still
     * pending, so toggling visibility after a finished computation does not recompute.
     */
    @Override
    public void showGraphChanged(boolean shown) {
        this.graphShown = shown;
        if (shown && this.updatePending) {
            scheduleUpdate();
        } else if (!shown) {
            UpdateManagerFactory.getUpdateManager().invalidateUpdates(this);
        }
    }

    /**
     * Posts an update request to calculate the cut sites.
     */
    final void scheduleUpdate() {
        // Any earlier queued update for this panel is cancelled before deciding. When the graph is
        // hidden, only the pending flag is set, and showGraphChanged posts the update later.
        UpdateManagerFactory.getUpdateManager().invalidateUpdates(this);
        if (!this.graphShown) {
            this.updatePending = true;
        } else {
            // The sequences are copied into a new list before posting. A null sequence list still
            // posts an update, with an empty list and the final flag set to true.
            List sequences = this.cutterModel.getSequences();
            if (sequences != null) {
                UpdateManagerFactory.getUpdateManager().postUpdate(this, new RestrictionSiteUpdate(new ArrayList<Sequence>(sequences), this, false));
            } else {
                UpdateManagerFactory.getUpdateManager().postUpdate(this, new RestrictionSiteUpdate(new ArrayList<Sequence>(), this, true));
            }
            // Counted only when an update is actually posted, never when it is deferred.
            this.postedUpdateCount++;
        }
    }

    /**
     * Resets the hits, empties the list, shows a calculating message and disables the label combo,
     * buttons and sort labels until restoreFrom enables them again. It ends with a graph change
     * not tied to user state, so the layers redraw without hits.
     */
    void showCalculating() {
        cutterModel.initHits();
        listPanel.removeAll();
        statusLabel.setText("<html><i>Calculating... please wait</i></html>");
        nameModeCombo.setEnabled(false);
        selectAllButton.setEnabled(false);
        deselectAllButton.setEnabled(false);
        manageButton.setEnabled(false);
        alphabeticalLabel.setEnabled(false);
        cutSitesLabel.setEnabled(false);
        overhangLabel.setEnabled(false);
        layout.repaint();
        listPanel.repaint();
        editor.repaint();
        fireGraphChangeNotInvolvingUserState();
    }

    /**
     * Attempts to restore the state of the cut sites from a computed result
     *
     * @param obj the computed cut sites, or null if computing failed
     */
    void restoreFrom(CutSiteCache obj) {
        // Cleared before the null-editor check, so a result that arrives after cleanup still ends
        // the pending state.
        this.updatePending = false;
        if(editor == null) {
            return;
        }
        // A result flagged cutsComputed is not applied. Instead the status shows a waiting message
        // and a one-shot five-second timer reschedules the update, unless another update has been
        // posted by then.
        if(obj != null && obj.cutsComputed) {
            this.statusLabel.setText("<html><i>Waiting for permissions...</i></html>");
            int myPostedUpdateCount = this.postedUpdateCount;
            Timer timer = new Timer(5000, new RefreshTimerListener(this, myPostedUpdateCount));
            timer.setRepeats(false);
            timer.start();
        } else {
            // A result whose cutPositions length differs from the current cutter count belongs to
            // an older cutter list and is dropped without any change, as is a null result.
            if(obj != null && cutterModel.getCutters2().length == obj.cutPositions.length) {
                cutterModel.restoreFrom(obj);
                nameModeCombo.setEnabled(true);
                selectAllButton.setEnabled(true);
                deselectAllButton.setEnabled(true);
                manageButton.setEnabled(true);
                alphabeticalLabel.setEnabled(true);
                cutSitesLabel.setEnabled(true);
                overhangLabel.setEnabled(true);
                // cutCount chooses the status. 0 clears it. 1 gives the single-sequence message.
                // Otherwise the circular flag chooses the list message, or else the count message;
                // for example, cutCount 3 shows "3 sequences too large". Every non-zero case gets
                // a 2-pixel red border.
                if(obj.cutCount == 0) {
                    statusLabel.setText("");
                    statusLabel.setBorder(null);
                } else {
                    if(obj.cutCount == 1) {
                        statusLabel.setText("<html><b>Sequence too large</b></html>");
                    } else if(obj.circular) {
                        statusLabel.setText("<html><b>Too many sequences in list</b></html>");
                    } else {
                        statusLabel.setText("<html><b>" + obj.cutCount + " sequences too large</b></html>");
                    }

                    statusLabel.setBorder(BorderFactory.createLineBorder(Color.red, 2));
                }

                SequenceCutter[] cutters2 = cutterModel.getCutters2();

                // Labels read "name (hits/total)" when a sequence is selected and has hits; for
                // example, 2 hits in that sequence and 7 overall give "(2/7)". With no selection
                // only the total is shown, and when cutCount is non-zero the count shows as
                // "(...)".
                for (int i = 0; i < obj.cutPositions.length; ++i) {
                    JCheckBox box = checkBoxes.get(cutters2[i]);
                    if (obj.cutCount == 0) {
                        Sequence seq = cutterModel.getSequence();
                        List[] hits = cutterModel.getHits(seq);
                        if(seq != null && hits != null) {
                            int count = hits[i].size();
                            box.setText("<html>" + cutters2[i].getName() + " (<b>" + count + "/" + obj.cutPositions[i] + "</b>)</html>");
                        } else {
                            box.setText("<html>" + cutters2[i].getName() + " (<b>" + obj.cutPositions[i] + "</b>)</html>");
                        }
                    } else {
                        box.setText("<html>" + cutters2[i].getName() + " (<b>...</b>)</html>");
                    }
                }
                // Count labels are rebuilt before rebuildList because createCutterRow reads
                // countLabels for every row.
                this.updateCutCountLabels();

                this.rebuildList();
                this.editor.repaint();
                this.layout.repaint();
                this.listPanel.repaint();
                this.fireGraphChangeNotInvolvingUserState();
            }
        }
    }
    
    protected void buildUi() {
        // One shared listener, attached to the name-mode combo here and to every cutter check box
        // created in setCutters2.
        this.itemListener = new ItemChangeListener(this);
                
        this.nonCuttersPanel = createGroupPanel();
        // Each group box gets a CheckBoxGroupListener bound to its member list. The list is filled
        // later by fillGroup, so the box acts on whatever cutters the current sort put in the
        // group.
        this.nonCuttersBox = createGroupCheckBox("Non-cutters ", "Enzymes which never cut the sequence", nonCutterBoxes);
        this.nonCuttersTitle = createTitledGroup(this.nonCuttersBox, nonCuttersPanel);
        
        this.singleCuttersPanel = createGroupPanel();
        this.singleCuttersBox = createGroupCheckBox("Single cutters ", "Show all enzymes which cut the sequence exactly once", singleCutterBoxes);
        this.singleCuttersTitle = createTitledGroup(this.singleCuttersBox, singleCuttersPanel);
        
        this.doubleCuttersPanel = createGroupPanel();
        this.doubleCuttersBox = createGroupCheckBox("Double cutters ", "Show all enzymes which cut the sequence exactly twice", doubleCutterBoxes);
        this.doubleCuttersTitle = createTitledGroup(this.doubleCuttersBox, this.doubleCuttersPanel);

        this.multipleCuttersPanel = createGroupPanel();
        this.multipleCuttersBox = createGroupCheckBox("Multiple cutters ", "Show all enzymes which cut the sequence more than twice", multipleCutterBoxes);
        this.multipleCuttersTitle = createTitledGroup(this.multipleCuttersBox, this.multipleCuttersPanel);

        this.bluntPanel = createGroupPanel();
        this.bluntBox = createGroupCheckBox("Blunt ", "Show all enzymes with no overhang", bluntBoxes);
        this.bluntTitle = createTitledGroup(this.bluntBox, this.bluntPanel);

        this.threePrimePanel = createGroupPanel();
        this.threePrimeBox = createGroupCheckBox("3' ", "Show all enzymes with a 3' overhang", threePrimeBoxes);
        this.threePrimeTitle = createTitledGroup(this.threePrimeBox, this.threePrimePanel);

        this.fivePrimePanel = createGroupPanel();
        this.fivePrimeBox = createGroupCheckBox("5' ", "Show all enzymes with a 5' overhang", fivePrimeBoxes);
        this.fivePrimeTitle = createTitledGroup(this.fivePrimeBox, this.fivePrimePanel);

        this.sortingLabel = new JLabel("Sorting: ");
        
        this.alphabeticalLabel = new JLabel(getIcon("editors/restrictionsites_sort_alphabetically", ClcIconType.NORMAL));
        this.alphabeticalLabel.setToolTipText("Sort enzymes alphabetically");
        this.alphabeticalLabel.addMouseListener(this.createSortListener(SortType.ALPHABETICAL));

        this.cutSitesLabel = new JLabel(getIcon("editors/restrictionsites_sort_cut_sites", ClcIconType.NORMAL));
        this.cutSitesLabel.setToolTipText("Sort enzymes by number of restriction sites");
        this.cutSitesLabel.addMouseListener(this.createSortListener(SortType.CUT_SITES));

        this.overhangLabel = new JLabel(getIcon("editors/restrictionsites_sort_overhang", ClcIconType.NORMAL));
        this.overhangLabel.setToolTipText("Sort enzymes by overhang type");
        this.overhangLabel.addMouseListener(this.createSortListener(SortType.OVERHANG_TYPE));
        
        ManageEnzymesListener manageEnzymesListener = new ManageEnzymesListener(this);
        
        this.layout = new StandardLayout();
        
        this.nameModes = EnumSet.allOf(NameMode.class);
        this.nameModeCombo = new JComboBox<NameMode>(NameMode.values());
        this.nameModeCombo.setToolTipText("Select how to dislay the enzyme name at each restriction site");
        this.nameModeCombo.addItemListener(itemListener);
        
        this.selectAllButton = new JButton("Select All");
        this.selectAllButton.addActionListener(new SelectAllListener(this));
        
        this.deselectAllButton = new JButton("Deselect All");
        this.deselectAllButton.addActionListener(new DeselectAllListener(this));

        layout.addComps(new JLabel("Labels: "), nameModeCombo);
        
        JPanel sortingPanel = new JPanel();
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        sortingPanel.add(sortingLabel, c);
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        sortingPanel.add(alphabeticalLabel, c);
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(2, 2, 2, 2);
        sortingPanel.add(cutSitesLabel, c);
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(2, 2, 2, 2);
        sortingPanel.add(overhangLabel, c);

        layout.addComp(sortingPanel, GridBagConstraints.WEST);
        
        this.statusLabel = new JLabel("");
        layout.addComp(statusLabel);

        listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        layout.addComp(listPanel, GridBagConstraints.WEST);

        layout.addComp(selectAllButton);
        layout.addComp(deselectAllButton);
        
        manageButton = new JButton("Manage Enzymes");
        manageButton.addActionListener(manageEnzymesListener);
        layout.addComp(manageButton);
        
        // The default sort is by cut sites, which also marks that label as active and fires a
        // graph change.
        sortBy(SortType.CUT_SITES);
    }
    
    /**
     * Cutter boxes are set first, then the group boxes, whose listeners set their current members
     * again. Callers wrap this in suppressEvents so no per-box redraw happens.
     */
    final void selectAllCutters() {
        for(SequenceCutter cutter : cutterModel.getCutters2()) {
            checkBoxes.get(cutter).setSelected(true);
        }
        nonCuttersBox.setSelected(true);
        singleCuttersBox.setSelected(true);
        doubleCuttersBox.setSelected(true);
        multipleCuttersBox.setSelected(true);
        bluntBox.setSelected(true);
        threePrimeBox.setSelected(true);
        fivePrimeBox.setSelected(true);
    }

    /**
     * Mirror of selectAllCutters. Group boxes are cleared after the cutter boxes, and their
     * listeners clear their members again.
     */
    final void deselectAllCutters() {
        for(SequenceCutter cutter : cutterModel.getCutters2()) {
            checkBoxes.get(cutter).setSelected(false);
        }
        nonCuttersBox.setSelected(false);
        singleCuttersBox.setSelected(false);
        doubleCuttersBox.setSelected(false);
        multipleCuttersBox.setSelected(false);
        bluntBox.setSelected(false);
        threePrimeBox.setSelected(false);
        fivePrimeBox.setSelected(false);
    }
    
    private JPanel createGroupPanel() {
        JPanel nonCutters = new JPanel();
        nonCutters.setLayout(new BoxLayout(nonCutters, BoxLayout.Y_AXIS));
        return nonCutters;
    }

    /**
     * Each group starts open, and its check box becomes the title, so clicking the title toggles
     * the members through CheckBoxGroupListener.
     */
    private FlippingTitleComponent createTitledGroup(JCheckBox box, JPanel panel) {
        FlippingTitleComponent flip = new FlippingTitleComponent(null, panel, 10, true, true);
        flip.addTitleComponent(box);
        flip.setOpen(true);
        return flip;
    }

    private JCheckBox createGroupCheckBox(String text, String tooltip, List<JCheckBox> group) {
        JCheckBox checkBox = new JCheckBox(text);
        checkBox.setToolTipText(tooltip);
        checkBox.addItemListener(new CheckBoxGroupListener(this, checkBox, group));
        return checkBox;
    }

    /**
     * A null list is ignored. Each setSelected that changes a box fires that box's item listener,
     * so a user toggling a group redraws once per changed member unless suppressEvents is set.
     */
    void selectBoxes(List<JCheckBox> boxes) {
        if(boxes != null) {
            for (int i = 0; i < boxes.size(); ++i) {
                boxes.get(i).setSelected(true);
            }
        }
    }

    void deselectBoxes(List<JCheckBox> boxes) {
        if(boxes != null) {
            for (int i = 0; i < boxes.size(); ++i) {
                boxes.get(i).setSelected(false);
            }
        }
    }
    
    private MouseListener createSortListener(SortType type) {
        return new SortMouseListener(this, type);
    }

    /**
     * updateCutterLabels runs with suppressEvents set. All three sort labels are then reset to the
     * normal icon with no border, before the chosen one is highlighted and its flag set. The
     * method ends with one graph change.
     */
    void sortBy(SortType type) {
        this.sortType = type;
        this.suppressEvents = true;
        this.updateCutterLabels(true);
        this.suppressEvents = false;
        
        cutSitesLabel.setBorder(null);
        alphabeticalLabel.setBorder(null);
        overhangLabel.setBorder(null);

        alphabeticalLabel.setBorder(null);
        alphabeticalLabel.setIcon(getIcon("editors/restrictionsites_sort_alphabetically", ClcIconType.NORMAL));
        cutSitesLabel.setBorder(null);
        cutSitesLabel.setIcon(getIcon("editors/restrictionsites_sort_cut_sites", ClcIconType.NORMAL));
        overhangLabel.setBorder(null);
        overhangLabel.setIcon(getIcon("editors/restrictionsites_sort_overhang", ClcIconType.NORMAL));

        this.sortedAlphabetically = false;
        this.sortedByCutSites = false;
        this.sortedByOverhang = false;

        switch(type) {
            case ALPHABETICAL:
                alphabeticalLabel.setBorder(new LineBorder(ClcThemeColor.getThemeColor(), 1));
                alphabeticalLabel.setIcon(getIcon("editors/restrictionsites_sort_alphabetically", ClcIconType.HOT));
                this.sortedAlphabetically = true;
                break;
            case CUT_SITES:
                cutSitesLabel.setBorder(new LineBorder(ClcThemeColor.getThemeColor(), 1));
                cutSitesLabel.setIcon(getIcon("editors/restrictionsites_sort_cut_sites", ClcIconType.HOT));
                this.sortedByCutSites = true;
                break;
            case OVERHANG_TYPE:
                overhangLabel.setBorder(new LineBorder(ClcThemeColor.getThemeColor(), 1));
                overhangLabel.setIcon(getIcon("editors/restrictionsites_sort_overhang", ClcIconType.HOT));
                this.sortedByOverhang = true;
                break;
        }
        fireGraphChange();
    }

    /**
     * suppressEvents mutes the per-box listeners during the bulk change, so exactly one graph
     * change follows.
     */
    @Override
    public void selectAll() {
        this.suppressEvents = true;
        this.selectAllCutters();
        this.suppressEvents = false;
        fireGraphChange();
    }

    /**
     * Adds to the current selection: a cutter is selected when its name matches one in the list
     * exactly. Names with no matching cutter are ignored, and nothing is deselected.
     */
    @Override
    public void select(List<String> names) {
        SequenceCutter[] cutters = cutterModel.getCutters2();
        this.suppressEvents = true;
        for(SequenceCutter cutter: cutters) {
            if(names.contains(cutter.getName())) {
                checkBoxes.get(cutter).setSelected(true);
            }
        }
        this.suppressEvents = false;
        fireGraphChange();
    }

    /**
     * Clears every cutter and group box first, then selects the cutters whose names are listed, so
     * afterwards only those cutters are selected.
     */
    @Override
    public void selectExclusively(List<String> names) {
        this.suppressEvents = true;
        this.deselectAllCutters();
        for(SequenceCutter cutter: cutterModel.getCutters2()) {
            if(names.contains(cutter.getName())) {
                checkBoxes.get(cutter).setSelected(true);
            }
        }
        this.suppressEvents = false;
        fireGraphChange();
    }
    
    /**
     * The selected sequence changes the "hits/total" text and, in cut-site sort, which group each
     * cutter falls into, so the labels and list are rebuilt.
     */
    @Override
    public void setSelectedSequence(Sequence seq) {
        cutterModel.setSequence(seq);
        this.updateCutterLabels(true);
    }
    
    /**
     * Returns at once when there is no cutter array. Labels and the list are refreshed only when
     * alsoList is true and the counts array has one entry per cutter, so counts left over from
     * another cutter list are skipped.
     */
    void updateCutterLabels(boolean alsoList) {
        SequenceCutter[] cutters = cutterModel.getCutters2();
        if(cutters == null) {
            return;
        }
        int[] counts = cutterModel.getSiteCounts();
        if(alsoList && counts != null && counts.length == cutters.length) {
            for(int i = 0; i < cutters.length; ++i) {
                SequenceCutter cutter = cutters[i];
                Sequence seq = cutterModel.getSequence();
                List[] hits = cutterModel.getHits(seq);
                if(seq != null && hits != null) {
                    // A null entry means this cutter's hits for the selected sequence are not
                    // available yet, so it shows "(...)".
                    if(hits[i] != null) {
                        checkBoxes.get(cutter).setText("<html>" + cutter.getName() + " (<b>" + hits[i].size() + "/" + counts[i] + "</b>)</html>");
                    } else {
                        checkBoxes.get(cutters[i]).setText("<html>" + cutters[i].getName() + " (<b>...</b>)</html>");
                    }
                } else {
                    checkBoxes.get(cutter).setText("<html>" + cutter.getName() + " (<b>" + counts[i] + "</b>)</html>");
                }
            }
            rebuildList();
        }
    }
    
    /**
     * Rows are built from the shared per-cutter components. A Swing component has only one parent,
     * so adding a check box to a new row removes it from its old one.
     */
    private void rebuildList() {
        this.listPanel.removeAll();
        SequenceCutter[] cutters = cutterModel.getCutters2();

        switch(sortType) {
            case ALPHABETICAL:
                for(SequenceCutter cutter : cutters) {
                    listPanel.add(createCutterRow(cutter));
                }
                break;
            case CUT_SITES:
                List<SequenceCutter> nonCutters = new ArrayList<SequenceCutter>();
                List<SequenceCutter> singleCuts = new ArrayList<SequenceCutter>();
                List<SequenceCutter> doubleCuts = new ArrayList<SequenceCutter>();
                List<SequenceCutter> multipleCuts = new ArrayList<SequenceCutter>();
                
                Sequence sequence = cutterModel.getSequence();
                int[] counts = cutterModel.getSiteCounts();
                
                // The hit count comes from the selected sequence when its hits exist, and
                // otherwise from the total count. For example, 0 hits makes a non-cutter, 1 a
                // single cutter, 2 a double cutter, and 3 or more a multiple cutter.
                for(int i = 0; i < cutters.length; i++) {
                    SequenceCutter cutter = cutters[i];

                    List[] sites = cutterModel.getHits(sequence);
                    int nsites;
                    if(sequence != null && sites != null && sites[i] != null) {
                        nsites = sites[i].size();
                    } else {
                        nsites = counts[i];
                    }

                    if(nsites == 0) {
                        nonCutters.add(cutter);
                    } else if(nsites == 1) {
                        singleCuts.add(cutter);
                    } else if(nsites == 2) {
                        doubleCuts.add(cutter);
                    } else {
                        multipleCuts.add(cutter);
                    }
                }

                fillGroup(this.nonCuttersPanel, this.nonCutterBoxes, nonCutters);
                fillGroup(this.singleCuttersPanel, this.singleCutterBoxes, singleCuts);
                fillGroup(this.doubleCuttersPanel, this.doubleCutterBoxes, doubleCuts);
                fillGroup(this.multipleCuttersPanel, this.multipleCutterBoxes, multipleCuts);
                this.listPanel.add(this.nonCuttersTitle);
                this.listPanel.add(this.singleCuttersTitle);
                this.listPanel.add(this.doubleCuttersTitle);
                this.listPanel.add(this.multipleCuttersTitle);
                break;
            case OVERHANG_TYPE:
                List<SequenceCutter> blunt = new ArrayList<SequenceCutter>();
                List<SequenceCutter> threePrime = new ArrayList<SequenceCutter>();
                List<SequenceCutter> fivePrime = new ArrayList<SequenceCutter>();

                // Matching is an exact string comparison. A cutter whose overhang type is none of
                // "Blunt", "3'" or "5'" gets no row in this sort.
                for(SequenceCutter cutter : cutters) {
                    if(cutter.getOverhangType().equals("Blunt")) {
                        blunt.add(cutter);
                    } else if(cutter.getOverhangType().equals("3'")) {
                        threePrime.add(cutter);
                    } else if(cutter.getOverhangType().equals("5'")) {
                        fivePrime.add(cutter);
                    }
                }

                fillGroup(this.bluntPanel, this.bluntBoxes, blunt);
                fillGroup(this.threePrimePanel, this.threePrimeBoxes, threePrime);
                fillGroup(this.fivePrimePanel, this.fivePrimeBoxes, fivePrime);
                this.listPanel.add(this.bluntTitle);
                this.listPanel.add(this.threePrimeTitle);
                this.listPanel.add(this.fivePrimeTitle);
                break;
        }
        layout.repaint();
    }

    /**
     * The panel and the member list are both cleared before refilling, so a cutter that moved to
     * another group leaves its old group's list.
     */
    private void fillGroup(JPanel panel, List<JCheckBox> boxList, List<SequenceCutter> cutters) {
        panel.removeAll();
        boxList.clear();
        for(SequenceCutter cutter : cutters) {
            boxList.add(checkBoxes.get(cutter));
            panel.add(createCutterRow(cutter));
        }
    }

    /**
     * Colour picker, check box, glue, count label. The glue pushes the count label to the right
     * edge.
     */
    private JComponent createCutterRow(SequenceCutter cutter) {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.add(colorLabels.get(cutter));
        row.add(checkBoxes.get(cutter));
        row.add(Box.createHorizontalGlue());
        row.add(countLabels.get(cutter));
        return row;
    }

    public SequentialChildNode createSequenceNode(PositionProvider coord, PositionProvider cval, 
            ChildSizeTracker tracker, SequenceTypeEditor editor, Sequence sequence, Source<Double> zoom, boolean selected) {
        RestrictionSiteLayer layer = new RestrictionSiteLayer(
                coord, cval, tracker, editor, this, sequence, zoom, selected, editor instanceof CloningEditor
        );
        return layer;
    }

    @Override
    public ChildDrawingNode getCircularNode(PositionProvider coord, SequenceTypeEditor editor, Sequence sequence) {
        return new CircularRestrictionSiteNode(coord, editor, this, sequence, editor instanceof CloningEditor);
    }

    @Override
    public Component getGraphComponent() {
        return layout;
    }

    @Override
    public String getName() {
        return "Restriction sites";
    }

    @Override
    public String getId() {
        return "RestrictionSiteInfoProvider";
    }

    @Override
    public List<RestrictionHit>[] getCuts(Sequence seq) {
        return cutterModel.getHits(seq);
    }

    /**
     * The index follows getCutters2 order, the same order as the hit arrays and the cutPositions
     * of computed results.
     */
    @Override
    public boolean shouldShow(int index) {
        return checkBoxes.get(cutterModel.getCutters2()[index]).isSelected();
    }

    @Override
    public Color getColor(int index) {
        ColorPickerLabel l = colorLabels.get(cutterModel.getCutters2()[index]);
        return l.getColor();
    }

    @Override
    public NameMode getNameMode() {
        return (NameMode)nameModeCombo.getSelectedItem();
    }

    @Override
    public void setNameMode(NameMode mode) {
        nameModeCombo.setSelectedItem(mode);
    }

    /**
     * nameModes is kept in step with the combo so setToFactoryInternal can check which modes are
     * offered. The combo model is replaced with the modes in the set's iteration order.
     */
    @Override
    public void setNameModes(Set<NameMode> modes) {
        nameModes.clear();
        nameModes.addAll(modes);
        nameModeCombo.setModel(new DefaultComboBoxModel<NameMode>(modes.toArray(new NameMode[0])));
    }

    @Override
    public SequenceCutter[] getCutters() {
        return cutterModel.getCutters2();
    }

    @Override
    public int getCutterIndex(SequenceCutter cutter) {
        return cutterModel.indexOfCutter(cutter);
    }

    /**
     * Keeps getCutters2 order. The list is empty when nothing is selected.
     */
    @Override
    public List<SequenceCutter> getSelectedCutters() {
        SequenceCutter[] cutters = cutterModel.getCutters2();
        
        List<SequenceCutter> l = new ArrayList<SequenceCutter>();
        for(SequenceCutter cutter : cutters) {
            if(checkBoxes.get(cutter).isSelected()) {
                l.add(cutter);
            }
        }
        return l;
    }

    /**
     * Cutters with popularity 5 or more are kept: a popularity of 5 is included and 4 is not.
     * setCutters then posts an update, and selectAll selects every kept cutter and every group
     * box.
     */
    private void selectPopularCutters() {
        List<SequenceCutter> popularCutterList = new ArrayList<SequenceCutter>();
        SequenceCutter[] cutters = SequenceCutterDB.getAllSequenceCutters();
        for(int i = 0; i < cutters.length; i++) {
            if(cutters[i].getPopularity() >= 5) {
                popularCutterList.add(cutters[i]);
            }
        }
        setCutters(popularCutterList.toArray(new SequenceCutter[popularCutterList.size()]), true);
        selectAll();
    }

    /**
     * With fire false only the list and widgets are swapped. loadModel relies on this and
     * schedules a single update at its end.
     */
    @Override
    public void setCutters(SequenceCutter[] cutters, boolean fire) {
        setCutters2(cutters);
        if(fire) {
            scheduleUpdate();
            fireGraphChange();
        }
    }

    void setCutters2(SequenceCutter[] cutters) {
        // Queued updates are dropped because their results are indexed by the old cutter list.
        // restoreFrom also rejects results whose length does not match.
        UpdateManagerFactory.getUpdateManager().invalidateUpdates(this);

        cutterModel.setCutters2(cutters);
        Map<SequenceCutter, JCheckBox> oldCheckBoxes = this.checkBoxes;
        this.checkBoxes = new HashMap<SequenceCutter, JCheckBox>();
        this.colorLabels = new HashMap<SequenceCutter, ColorPickerLabel>();
        
        String tooltip;
        JCheckBox box;
        for(SequenceCutter cutter : cutters) {
            // The tooltip is the upper-cased HTML pattern, or fixed fallback text when the cutter
            // has no pattern.
            String pattern = cutter.getHtmlPattern();
            if(pattern == null) {
                tooltip = "no pattern info";
            } else {
                tooltip = pattern.toUpperCase();
            }
            
            box = new JCheckBox(cutter.getName() + " (...)");
            // Selection carries over for cutters found in the old map, compared by equals and
            // hash. Cutters not in the old map start selected. Colour labels are always recreated
            // from the default cutter colour, and each one needs a non-null editor for its
            // manager.
            if(oldCheckBoxes != null && oldCheckBoxes.containsKey(cutter)) {
                box.setSelected(oldCheckBoxes.get(cutter).isSelected());
            } else {
                box.setSelected(true);
            }
            box.setToolTipText(tooltip);
            box.addItemListener(itemListener);
            
            checkBoxes.put(cutter, box);
            
            colorLabels.put(cutter,
                    new CutterColorLabel(this, RestrictionSiteTools.getColor(cutter), "Pick a color", editor.getManager()));        
        }
    }

    /**
     * Each label gets its own CutterClickListener, which opens that cutter's site popup; the popup
     * returns without showing when the cutter has no sites.
     */
    private void updateCutCountLabels() {
        this.countLabels = new HashMap<SequenceCutter, JLabel>();
        
        JLabel label;
        
        for(final SequenceCutter cutter : cutterModel.getCutters2()) {
            label = new JLabel();
            
            List<RestrictionSite> sites = this.cutterModel.getSites(cutter);
            if(sites.size() >= 0) {
                label.setIcon(normalIcon);
                label.addMouseListener(new CutterClickListener(this, cutter));
            } else {
                label.setIcon(disabledIcon);
            }
            
            countLabels.put(cutter, label);
        }
    }

    /**
     * Returns labels for the given restriction sites, with positions shifted by the editor's tick start
     *
     * @param hits a list of RestrictionSites in a sequence
     * @return an array of Strings with the region of each restriction site, prefixed by the sequence name when there are several sequences
     */
    final String[] formatSiteLabels(List<RestrictionSite> hits) {
        // start is the negated tick start; for example, a tick start of 1 passes -1 to getShifted.
        // The sequence-name prefix, such as "seqA: ", is added only when the model holds several
        // hit sets.
        int start = -this.editor.getLayoutModel().getTickStart();
        String[] formattedIntervals = new String[hits.size()];
        String sequenceLabel;
        boolean showSequenceName = this.cutterModel.hasMultipleHitSets();
        
        for (int i = 0; i < hits.size(); ++i) {
            RestrictionSite hit = hits.get(i);
            sequenceLabel = showSequenceName ? hit.sequence.getName() + ": " : "";
            formattedIntervals[i] = sequenceLabel + 
                    hit.getPatternMatchRegion().getShifted(start).toUserString();
        }

        return formattedIntervals;
    }
    
    /**
     * The cutter list is rebuilt from the key names of the "selected" child, so a cutter saved as
     * unselected still joins the list. Group boxes are set before the individual cutter flags, so
     * the per-cutter values, applied last, win over whatever the group listeners set. The method
     * ends with one scheduled update and one graph change.
     */
    @Override
    public void loadModel(State state) {
        super.loadModel(state);
        
        NameMode nameMode = (NameMode)state.get("nameMode", NameMode.class);
        if(nameMode != null) {
            this.setNameMode(nameMode);
        }
        
        State selectedState = state.getChild("selected");
        List<String> names = new ArrayList<String>();
        // The raw cast treats the keys as strings; each key is a cutter name as written by
        // saveModel.
        for(String name : (Set<String>) (Set) selectedState.keySet()) {
            names.add(name);
        }
        // fire is false here because loading schedules its update once, at the end.
        setCutters(SequenceCutterDB.getSequenceCutters(names.toArray(new String[0])), false);
        
        updateCutterLabels(false);
        
        Boolean selected;
        selected = (Boolean)state.get("selectNonCutters", Boolean.class);
        if(selected != null) {
            this.nonCuttersBox.setSelected(selected.booleanValue());
        }
        selected = (Boolean)state.get("selectSingleCutters", Boolean.class);
        if(selected != null) {
            this.singleCuttersBox.setSelected(selected.booleanValue());
        }
        selected = (Boolean)state.get("selectDoubleCutters", Boolean.class);
        if(selected != null) {
            this.doubleCuttersBox.setSelected(selected.booleanValue());
        }
        selected = (Boolean)state.get("selectMultipleCutters", Boolean.class);
        if(selected != null) {
            this.multipleCuttersBox.setSelected(selected.booleanValue());
        }
        selected = (Boolean)state.get("selectBluntOverhangs", Boolean.class);
        if(selected != null) {
            this.bluntBox.setSelected(selected.booleanValue());
        }
        selected = (Boolean)state.get("selectThreeOverhangs", Boolean.class);
        if(selected != null) {
            this.threePrimeBox.setSelected(selected.booleanValue());
        }
        selected = (Boolean)state.get("selectFiveOverhangs", Boolean.class);
        if(selected != null) {
            this.fivePrimeBox.setSelected(selected.booleanValue());
        }
        
        SortType sortType = (SortType)state.get("sortType", SortType.class);
        if(sortType != null) {
            this.sortType = sortType;
        }

        SequenceCutter[] cutters = this.cutterModel.getCutters2();
        for(SequenceCutter cutter : cutters) {
            selected = (Boolean)selectedState.get(cutter.getName(), Boolean.class);
            JCheckBox box = checkBoxes.get(cutter);
            // A missing or false flag deselects the cutter.
            if(selected != null && selected) {
                box.setSelected(true);
            } else {
                box.setSelected(false);
            }
        }

        // load custom colors
        State colorState = state.getChild("colors");
        // Colours are restored only for cutters with a saved Color. Others keep the default colour
        // that setCutters2 gave them.
        if(colorState != null) {
            for (SequenceCutter cutter : cutters) {
                Color savedColor = (Color) colorState.get(cutter.getName(), Color.class);
                if (savedColor != null) {
                    colorLabels.get(cutter).setColor(savedColor);
                }
            }
        }
        
        scheduleUpdate();
        fireGraphChange();
    }

    @Override
    public State saveModel() {
        // Selection and colour are saved in child States keyed by cutter name. A cutter without a
        // check box gets no selection entry but still a colour entry. The names written to
        // "selected" are the keys loadModel uses to rebuild the cutter list.
        State state = super.saveModel();
        state.put("nameMode", getNameMode());
        SequenceCutter[] cutters = cutterModel.getCutters2();
        // save the cutter selection status
        State selectedState = new State();
        State colorState = new State();
        for(SequenceCutter cutter : cutters) {
            JCheckBox box = checkBoxes.get(cutter);
            if (box != null) {
                selectedState.put(cutter.getName(), box.isSelected());
            }
            colorState.put(cutter.getName(), colorLabels.get(cutter).getColor());
        }
        state.put("selected", selectedState);
        state.put("colors", colorState);

        state.put("selectNonCutters", this.nonCuttersBox.isSelected());
        state.put("selectSingleCutters", this.singleCuttersBox.isSelected());
        state.put("selectDoubleCutters", this.doubleCuttersBox.isSelected());
        state.put("selectMultipleCutters", this.multipleCuttersBox.isSelected());
        state.put("selectBluntOverhangs", this.bluntBox.isSelected());
        state.put("selectThreeOverhangs", this.threePrimeBox.isSelected());
        state.put("selectFiveOverhangs", this.fivePrimeBox.isSelected());
        
        state.put("sortType", this.sortType);
        
        return state;
    }

    /**
     * A single sequence is shown by default only when it is shorter than 20000. A list is shown
     * only while its summed length stays below 20000; for example, lengths 12000 and 9000 reach
     * 21000 and return false at the second sequence. Any other object type returns false.
     */
    @Override
    public boolean showGraphByDefault() {
        ClcObject obj = cutterModel.getSource();
        if (obj instanceof Sequence) {
            Sequence seq = (Sequence) obj;
            return seq.getLength() < 20000;
        }
        if (obj instanceof SequenceList) {
            SequenceList list = (SequenceList) obj;
            int sum = 0;
            final MovableSequenceIterator iterator = list.getSequenceIterator();
            while (iterator.hasNext()) {
                final Sequence seq = iterator.next();
                sum += seq.getLength();
                // Stops at the first sequence that brings the total to the threshold, so the rest
                // of a long list is not iterated.
                if (20000 <= sum) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * STACKED is preferred; otherwise NONE is used when any mode is offered, and an empty set
     * leaves the combo alone. The cutter list is then reset to the popular cutters, all selected.
     */
    @Override
    protected void setToFactoryInternal() {
        // when the sidebar is restored to factory state, restore the name mode as well
        if(nameModes.contains(NameMode.STACKED)) {
            this.setNameMode(NameMode.STACKED);
        } else if(!nameModes.isEmpty()){
            this.setNameMode(NameMode.NONE);
        }
        
        selectPopularCutters();
    }

    /**
     * Selects the site's pattern-match region in the site's own sequence, then fires a
     * centre-selection event on that sequence.
     */
    protected void navigateToSite(final RestrictionSite site) {
        Sequence seq = site.sequence;
        seq.getSelection().setRegion(site.getPatternMatchRegion());
        seq.fireEvent(new SequenceCenterSelectionEvent(seq));
    }
    
    /**
     * A cache miss derives a 16-pixel variant of the icon and stores it under the path-and-variant
     * key.
     */
    static Icon getIcon(String path, ClcIconType iconType) {
        IconKey key = new IconKey(path, iconType);
        Icon icon = iconCache.get(key);

        if (icon == null) {
            icon = new DefaultClcIcon(path).deriveIconVariant(ClcIconSize.size16, iconType);
            iconCache.put(key, icon);
        }
        return icon;
    }

    /**
     * Value key for iconCache; both equals and hashCode use the path and the variant.
     */
    private static final class IconKey {
        String path;
        ClcIconType iconType;

        IconKey(String path, ClcIconType iconType) {
            this.path = path;
            this.iconType = iconType;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof IconKey)) {
                return false;
            }
            IconKey key = (IconKey) o;

            return this.path.equals(key.path) && this.iconType == key.iconType;
        }

        @Override
        public int hashCode() {
            // For example, a path hash of 7 and a variant hash of 3 give 31*(589+7)+3 = 18479.
            return 31 * (31 * 19 + path.hashCode()) + iconType.hashCode();
        }
    }

    /**
     * Delegates to createSequenceNode, which builds a RestrictionSiteLayer.
     */
    @Override
    public ChildDrawingNode getSequenceNode(PositionProvider coord, PositionProvider cval, ChildSizeTracker tracker, SequenceTypeEditor editor, Sequence sequence, Source zoom, boolean selected) {
        return createSequenceNode(coord, cval, tracker, editor, sequence, zoom, selected);
    }
}
