/*
 * Builds a Swing side panel for a sequence editor that lists restriction enzymes. Each enzyme gets
 * a check box, a color picker and a clickable cut-site icon, and the list is grouped according to
 * the model's sort type. The constructor registers this object as a listener on the model.
 * createClone binds a copy to an editor and calls init, which builds the fixed components and sets
 * the default sort. sequenceCuttersChanged then creates the per-enzyme check boxes and color
 * labels. restrictionSitesPending and restrictionSitesUpdated disable and re-enable the controls,
 * write the hit counts and call layoutDynamicPanel, which refills the enzyme list. User actions
 * are written to the model, and its reload callback brings the components back in line, so init
 * must run before any model callback.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import static com.zalvevio.api.free.gui.icon.ClcIconType.DISABLED;
import static com.zalvevio.api.free.gui.icon.ClcIconType.HOT;
import static com.zalvevio.api.free.gui.icon.ClcIconType.NORMAL;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionHit;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.NameMode;
import com.zalvevio.api.clc.gui.framework.update.UpdateManagerFactory;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.RestrictionSite;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.RestrictionSiteInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.ClcThemeColor;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.RestrictionSitesAlgorithmStep1;
import com.zalvevio.plugins.actions.RestrictionSitesStepView1;
import com.zalvevio.plugins.actions.wizards.restrictionsites.RestrictionSitesUniversalWizardModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.FreeRestrictionSiteInfoProviderModel.CutterGroup;
import com.zalvevio.plugins.editors.graphics.sequence.info.FreeRestrictionSiteInfoProviderModel.SortType;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Holds one set of Swing components per editor. The maps keyed by SequenceCutter must hold an
 * entry for every cutter the model returns, because layout and count updates look them up without
 * null checks.
 */
public class FreeRestrictionSiteInfoProvider extends AbstractInfoProvider<FreeRestrictionSiteInfoProviderModel> implements Cleanupable, GraphInfoProvider, FreeRestrictionSiteInfoProviderModel.RestrictionSiteReloadModelListener, RestrictionSiteInfoProvider {

    /**
     * Icon cache shared by all instances and filled lazily by getIcon. It must be declared above
     * the icon constants, because static initializers run in textual order and those constants
     * call getIcon, which reads this map.
     */
    private static final Map<IconKey, Icon> ICONS = new HashMap<IconKey, Icon>();

    private static final String ICON_POPUP_PATH = "editors/annotations_popup";
    /**
     * The three cut-site icon variants are derived once and reused for every cut-site label and
     * its hover state.
     */
    private static final Icon ICON_CUT_SITES_HOT = getIcon(ICON_POPUP_PATH, HOT);
    private static final Icon ICON_CUT_SITES_NORMAL = getIcon(ICON_POPUP_PATH, NORMAL);
    private static final Icon ICON_CUT_SITES_DISABLED = getIcon(ICON_POPUP_PATH, DISABLED);

    private static final String ICON_SORT_ALPHABETICALLY = "editors/restrictionsites_sort_alphabetically";
    private static final String ICON_SORT_CUT_SITES = "editors/restrictionsites_sort_cut_sites";
    private static final String ICON_SORT_OVERHANG = "editors/restrictionsites_sort_overhang";

    /**
     * Passed to the Manage Enzymes wizard model and read back from it to look up the dialog's help
     * reference.
     */
    private static final String HELP_PROPERTY_ID = "ManageEnzymes";
    
    protected SequenceTypeEditor editor;
    private StandardLayout staticPanel;
    private JPanel dynamicPanel;
    /**
     * Replaced as a whole by sequenceCuttersChanged; createSequenceCutterComponent,
     * updateCutterGroup and the count updates read from it.
     */
    private Map<SequenceCutter, JCheckBox> checkBoxes = new HashMap<SequenceCutter, JCheckBox>();
    private Map<SequenceCutter, ColorPickerLabel> colorLabels = new HashMap<SequenceCutter, ColorPickerLabel>();
    /**
     * Rebuilt on each restrictionSitesUpdated through updateCutSiteLabels, so it is empty until
     * the first result arrives.
     */
    private Map<SequenceCutter, JLabel> cutSiteLabels = new HashMap<SequenceCutter, JLabel>();
    /**
     * Created once per group in initCutterGroup. layoutDynamicPanel picks which of them to show
     * for the current sort type.
     */
    private Map<CutterGroup, FlippingTitleComponent> cutterGroupFlippingTitleComponents = new HashMap<CutterGroup, FlippingTitleComponent>();
    private Map<CutterGroup, JCheckBox> cutterGroupCheckBoxes = new HashMap<CutterGroup, JCheckBox>();
    private Map<CutterGroup, JPanel> cutterGroupPanels = new HashMap<CutterGroup, JPanel>();
    /**
     * Check boxes of the enzymes currently shown in each group. updateCutterGroup clears and
     * refills whatever list it finds here.
     */
    private Map<CutterGroup, List<JCheckBox>> cutterGroupManagedCheckBoxes = new HashMap<CutterGroup, List<JCheckBox>>();

    private JComboBox<NameMode> nameModeCombo;
    private JButton modifyEnzymesButton;
    private JButton selectAllButton = null;
    private JButton deselectAllButton = null;
    
    private JLabel labelAlphabeticalSorting = null;
    private JLabel labelNumCuttersSorting = null;
    private JLabel labelOverhangTypesSorting = null;
    private JLabel sorting = null;
    private JLabel calculationLabel;
    
    /**
     * Flags that mark which sort label is active. mouseExited reads them so it does not replace
     * the hot icon of the selected sort with the normal one.
     */
    private boolean alphaLabelClicked = false;
    private boolean numLabelClicked = false;
    private boolean overhangLabelClicked = false;
	
	public FreeRestrictionSiteInfoProvider(WorkbenchManager manager, final FreeRestrictionSiteInfoProviderModel infoProviderModel) {
		super(manager, infoProviderModel);
		// The reload callback dereferences the combo and the sort labels, so the model must not
		// fire it before init has created them.
		infoProviderModel.addReloadModelListener(() -> reloadFromInfoProviderModel());
		infoProviderModel.addRestrictionSiteReloadModelListener(this);
	}
	
	/**
	 * Reloads the check box selections, the name mode and the sort icons from the information provider model
	 */
    private void reloadFromInfoProviderModel()
    {
        // Groups without a check box are skipped by the containsKey test.
        for (CutterGroup cutterGroup : CutterGroup.values())
        {
        	if (cutterGroupCheckBoxes.containsKey(cutterGroup)) cutterGroupCheckBoxes.get(cutterGroup).setSelected(infoProviderModel.isCutterGroupSelected(cutterGroup));
        }
        
        // getCutters can be null before any enzymes are set; in that case only the enzyme check
        // boxes are skipped.
        if (infoProviderModel.getCutters()!=null)
        {
        	for (SequenceCutter sequenceCutter : infoProviderModel.getCutters())
        	{
        		// Cutters without a check box yet, because sequenceCuttersChanged has not run for
        		// them, are skipped instead of throwing.
        		if (checkBoxes.containsKey(sequenceCutter)) checkBoxes.get(sequenceCutter).setSelected(infoProviderModel.isSequenceCutterSelected(sequenceCutter));
        	}
        }
        	
        // The combo model is rebuilt from the model's name modes, so the list of choices can
        // change between reloads.
        nameModeCombo.setModel(new DefaultComboBoxModel<NameMode>(infoProviderModel.getNameModes()));
        nameModeCombo.setSelectedItem(infoProviderModel.getNameMode());
        
        //Fix the sort icons
        labelNumCuttersSorting.setBorder(null);
        labelAlphabeticalSorting.setBorder(null);
        labelOverhangTypesSorting.setBorder(null);

	    // All three labels are reset to no border and the normal icon, and all flags are cleared,
	    // so that only the switch below marks one as active.
	    labelAlphabeticalSorting.setBorder(null);
	    labelAlphabeticalSorting.setIcon(getIcon(ICON_SORT_ALPHABETICALLY, NORMAL));
	    labelNumCuttersSorting.setBorder(null);
	    labelNumCuttersSorting.setIcon(getIcon(ICON_SORT_CUT_SITES, NORMAL));
        labelOverhangTypesSorting.setBorder(null);
        labelOverhangTypesSorting.setIcon(getIcon(ICON_SORT_OVERHANG, NORMAL));
        alphaLabelClicked = false;
        numLabelClicked = false;
        overhangLabelClicked = false;
         
        // Marks the active sort with a 1-pixel theme-colored border, the hot icon and its clicked
        // flag.
        switch (infoProviderModel.getSortType())
        {
           case ALPHABETICAL:
               labelAlphabeticalSorting.setBorder(new LineBorder(ClcThemeColor.getThemeColor(), 1));
               labelAlphabeticalSorting.setIcon(getIcon(ICON_SORT_ALPHABETICALLY, HOT));
               alphaLabelClicked = true;
               break;
           case CUT_SITES:
               labelNumCuttersSorting.setBorder(new LineBorder(ClcThemeColor.getThemeColor(), 1));
               labelNumCuttersSorting.setIcon(getIcon(ICON_SORT_CUT_SITES, HOT));
               numLabelClicked = true;
               break;
           case OVERHANG_TYPE:
               labelOverhangTypesSorting.setBorder(new LineBorder(ClcThemeColor.getThemeColor(), 1));
               labelOverhangTypesSorting.setIcon(getIcon(ICON_SORT_OVERHANG, HOT));
               overhangLabelClicked = true;
               break;
        }

        // The sort type or the selections may have changed, so the enzyme list is rebuilt.
        layoutDynamicPanel();
    }

	@Override
	public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        // Only SequenceTypeEditor contexts get a clone; any other context returns null.
        if (!(canvasRendererContext instanceof SequenceTypeEditor)) return null;
        // The model is cloned against the target editor's model, and the new provider registers
        // its own listeners in its constructor.
        FreeRestrictionSiteInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        FreeRestrictionSiteInfoProvider clone = new FreeRestrictionSiteInfoProvider(getManager(), modelClone);
        // The editor is set before init and before any model callback. sequenceCuttersChanged
        // calls editor.getManager(), and restrictionSitesUpdated does nothing while the editor is
        // null.
        clone.editor = (SequenceTypeEditor) canvasRendererContext;
        clone.init();
        return clone;
	} 
	
	public SequenceTypeEditor getEditor()
	{
		return editor;
	}

	@Override
    public void cleanup() {
    	// Drops queued updates registered for this provider. Setting editor to null makes later
    	// restrictionSitesUpdated calls return at once.
    	UpdateManagerFactory.getUpdateManager().invalidateUpdates(this);
    	editor = null;
    	infoProviderModel.cleanup();
    }
    
    @Override
    public void restrictionSitesUpdated(RestrictionSiteUpdateResult result)
    {
        // Results that arrive after cleanup are ignored.
        if (editor == null) return;
        
        nameModeCombo.setEnabled(true);
        selectAllButton.setEnabled(true);
        deselectAllButton.setEnabled(true);
        modifyEnzymesButton.setEnabled(true);
    	labelAlphabeticalSorting.setEnabled(true);
    	labelNumCuttersSorting.setEnabled(true);
    	labelOverhangTypesSorting.setEnabled(true);
    	
    	
        // The status text comes from tooLargeSequenceCount: 0 clears it; 1 gives "Sequence too
        // large"; a larger count gives either the list-too-big message or, for example with 3, "3
        // sequences too large".
        if (result.tooLargeSequenceCount == 0)
        {
        	calculationLabel.setText("");
        	calculationLabel.setBorder(null);
        }
        else
        {	  
    		if (result.tooLargeSequenceCount == 1)
    		{
    			calculationLabel.setText("<html><b>Sequence too large</b></html>");
    		}   
    		else
    		{
    			if (result.sequenceListTooBig) calculationLabel.setText("<html><b>Too many sequences in list</b></html>");
    			else calculationLabel.setText("<html><b>" + result.tooLargeSequenceCount + " sequences too large</b></html>");
    		}
    		// A red 2-pixel border is drawn only when some sequence could not be processed.
    		calculationLabel.setBorder(BorderFactory.createLineBorder(Color.red,2));
        }
        //Update the check boxes
        SequenceCutter[] sequenceCutters = infoProviderModel.getCutters();
        // result.counts is parallel to getCutters(): counts[i] belongs to sequenceCutters[i], so
        // the two must be in the same order.
        for (int i = 0; i < result.counts.length; i++) {
        	JCheckBox checkBox = checkBoxes.get(sequenceCutters[i]);
            // With a selected sequence and per-sequence hits, the text reads hits on that sequence
            // over the total, for example "EcoRI (2/5)". Without them it shows only the total,
            // such as "EcoRI (5)".
            if (result.tooLargeSequenceCount == 0) {
            	Sequence selectedSequence = infoProviderModel.getSelectedSequence();
            	List<RestrictionHit>[] cutsForSequence = infoProviderModel.getCutsForSequence(selectedSequence);
            	if(selectedSequence == null || cutsForSequence == null) {
            		checkBox.setText("<html>" + sequenceCutters[i].getName() + " (<b>" + result.counts[i] + "</b>)</html>");
            	} else {
            		checkBox.setText("<html>" + sequenceCutters[i].getName() + " (<b>" + cutsForSequence[i].size() + "/"+ result.counts[i] + "</b>)</html>");
            	}       	
            }
            else {
               // When some sequence is too large, the counts are not shown and "..." replaces
               // them.
               checkBox.setText("<html>" + sequenceCutters[i].getName() + " (<b>...</b>)</html>");
            }
        }

        // The cut-site labels must be recreated before layout, because
        // createSequenceCutterComponent places the label from cutSiteLabels.
        updateCutSiteLabels();

        //Re-layout
        layoutDynamicPanel();

        // The editor is repainted so that its drawing of the restriction sites reflects the new
        // result.
        editor.repaint();
        staticPanel.repaint();
        dynamicPanel.repaint();
    }

    @Override
    public void restrictionSitesPending()
    {
    	// Empties the list while the sites are calculated; the controls stay disabled until
    	// restrictionSitesUpdated enables them again.
    	dynamicPanel.removeAll();
    	calculationLabel.setText("<html><i>Calculating... please wait</i></html>");
		nameModeCombo.setEnabled(false);
		selectAllButton.setEnabled(false);
        deselectAllButton.setEnabled(false);
		modifyEnzymesButton.setEnabled(false);
    	labelAlphabeticalSorting.setEnabled(false);
    	labelNumCuttersSorting.setEnabled(false);
    	labelOverhangTypesSorting.setEnabled(false);
        staticPanel.repaint();
        dynamicPanel.repaint();
        editor.repaint();
    }

    @Override
    public void restrictionSitesAwaitingPermissions()
    {
        // Only the status text changes here; the controls keep whatever enabled state they had.
        calculationLabel.setText("<html><i>Waiting for permissions...</i></html>");
    }
	
    /**
     * Builds the components of the information panel
     */
    protected void init()
    {
    	// Each group gets its panel, check box and collapsible title. The order shown on screen
    	// comes from the order of the updateCutterGroup calls in layoutDynamicPanel, not from this
    	// order.
    	initCutterGroup(CutterGroup.NON_CUTTER, "Non-cutters ", "Enzymes which never cut the sequence");
    	initCutterGroup(CutterGroup.SINGLE_CUTTER, "Single cutters ", "Show all enzymes which cut the sequence exactly once");
    	initCutterGroup(CutterGroup.DOUBLE_CUTTER, "Double cutters ", "Show all enzymes which cut the sequence exactly twice");  
    	initCutterGroup(CutterGroup.MULTI_CUTTER, "Multiple cutters ", "Show all enzymes which cut the sequence more than twice");
    	initCutterGroup(CutterGroup.BLUNT_CUTTER, "Blunt ", "Show all enzymes with no overhang");
    	initCutterGroup(CutterGroup.THREE_PRIME_CUTTER, "3' ", "Show all enzymes with a 3' overhang");
    	initCutterGroup(CutterGroup.FIVE_PRIME_CUTTER, "5' ", "Show all enzymes with a 5' overhang");
    	
        // The three sort labels work as buttons through the mouse listeners attached below.
        sorting = new JLabel("Sorting: ");
        labelAlphabeticalSorting = new JLabel(getIcon(ICON_SORT_ALPHABETICALLY, NORMAL));
        labelAlphabeticalSorting.setToolTipText("Sort enzymes alphabetically");
        labelAlphabeticalSorting.addMouseListener(createSortMouseListener(SortType.ALPHABETICAL));

        labelNumCuttersSorting = new JLabel(getIcon(ICON_SORT_CUT_SITES, NORMAL));
        labelNumCuttersSorting.setToolTipText("Sort enzymes by number of restriction sites");
        labelNumCuttersSorting.addMouseListener(createSortMouseListener(SortType.CUT_SITES));

        labelOverhangTypesSorting = new JLabel(getIcon(ICON_SORT_OVERHANG, NORMAL));
        labelOverhangTypesSorting.setToolTipText("Sort enzymes by overhang type");
        labelOverhangTypesSorting.addMouseListener(createSortMouseListener(SortType.OVERHANG_TYPE));

	    // Opens the Manage Enzymes wizard, seeded with the current cutters, and applies its result
	    // after setVisible returns.
	    ActionListener addRemoveEnzymes = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
						SequenceCutterList list = new SequenceCutterList(Arrays.asList(infoProviderModel.getCutters()));
            			RestrictionSitesAlgorithmStep1 model1 = new RestrictionSitesAlgorithmStep1(getManager(), null, null, 1);
            			model1.setView(new RestrictionSitesStepView1(model1));
            			model1.setInputEnzymes(list);
            			RestrictionSitesUniversalWizardModel wizardModel = new RestrictionSitesUniversalWizardModel(getManager(), null, model1, "Manage enzymes", HELP_PROPERTY_ID);
					    ClcWizardDialog dialog = new ClcWizardDialog(getManager().getCurrentMainFrame(), wizardModel);
					    dialog.setSize(850, 530);
					    dialog.enableHelp(HelpFetcher.fetchHelpBrooker("ZalveVioHelp"), HelpFetcher.fetchHelpReference(wizardModel.getHelpPropertyId()));
					    dialog.setVisible(true);

					    // Only a non-null output replaces the enzyme list; otherwise the model is
					    // left unchanged.
					    if (model1.getOutputEnzymes() != null)
					    {
					    	model1.getModel().cleanup();	
							List<SequenceCutter> newcuts = model1.getOutputEnzymes().getCutters();
							// The wizard returns a List, and setCutters takes an array, so the
							// list is copied element by element in the same order.
							int cutterCount = newcuts.size();
							SequenceCutter[] newCutters = new SequenceCutter[cutterCount];
							for (int i = 0; i < cutterCount; i++) newCutters[i] = newcuts.get(i);
							infoProviderModel.setCutters(newCutters);
					    }
				    }
		};

		staticPanel = new StandardLayout();
        
        // Every selection in the combo is written back to the model as the new name mode.
        nameModeCombo = new JComboBox<NameMode>(new DefaultComboBoxModel(infoProviderModel.getNameModes()));
        nameModeCombo.setToolTipText("Select how to dislay the enzyme name at each restriction site");
        nameModeCombo.addActionListener(e -> infoProviderModel.setNameMode((NameMode) nameModeCombo.getSelectedItem()));

        selectAllButton = new JButton("Select All");
        // Select All and Deselect All change both the enzyme selections and the group selections
        // in the model; the check boxes are updated through the model's reload.
        selectAllButton.addActionListener(e -> infoProviderModel.setSelectionAllCuttersAndCutterGroups(true));
        deselectAllButton = new JButton("Deselect All");
        deselectAllButton.addActionListener(e -> infoProviderModel.setSelectionAllCuttersAndCutterGroups(false));

	    staticPanel.addComps(new JLabel("Labels: "), nameModeCombo);
	    JPanel buttonPanel = new JPanel();
	    GridBagConstraints gbl = new GridBagConstraints();
	    gbl.insets = new Insets(2, 2, 2, 2);
	    gbl.anchor = GridBagConstraints.WEST;
	    buttonPanel.add(sorting, gbl);
	    
	    gbl.insets = new Insets(2, 2, 2, 2);
	    gbl.anchor = GridBagConstraints.WEST;
	    buttonPanel.add(labelAlphabeticalSorting, gbl);
	    gbl.anchor = GridBagConstraints.CENTER;
	    gbl.insets = new Insets(2, 2, 2, 2);
	    buttonPanel.add(labelNumCuttersSorting, gbl);
	    gbl.anchor = GridBagConstraints.EAST;
	    gbl.insets = new Insets(2, 2, 2, 2);
	    buttonPanel.add(labelOverhangTypesSorting, gbl);
	    
	    // The fixed panel stacks, top to bottom: the label mode row, the sort row, the status
	    // label, the enzyme list, and the three buttons.
	    staticPanel.addComp(buttonPanel, GridBagConstraints.WEST);

        calculationLabel = new JLabel("");
        staticPanel.addComp(calculationLabel);

        // A vertical box whose contents are replaced by layoutDynamicPanel and emptied by
        // restrictionSitesPending.
        dynamicPanel = new JPanel();
        dynamicPanel.setLayout(new BoxLayout(dynamicPanel, BoxLayout.Y_AXIS));
        staticPanel.addComp(dynamicPanel,GridBagConstraints.WEST);

	    staticPanel.addComp(selectAllButton);
	    staticPanel.addComp(deselectAllButton);

	    modifyEnzymesButton = new JButton("Manage Enzymes");
	    modifyEnzymesButton.addActionListener(addRemoveEnzymes);
	    staticPanel.addComp(modifyEnzymesButton);

        // The default sort is set last, after every component exists, so any reload it triggers
        // finds the labels and the combo.
        infoProviderModel.setSortType(SortType.CUT_SITES);
    }

    /**
     * Initializes a new cutter group with a given group and its external view name
     * @param cutterGroup the cutter group to initialize
     * @param externalViewName the name to display to the user
     * @param explain the tool tip of the group check box
     */
    private void initCutterGroup(CutterGroup cutterGroup, String externalViewName, String explain)
    {
    	//Initialize a new panel
    	JPanel cutterPanel = createCutterGroupPanel();
    	// Stored so updateCutterGroup can refill this panel on each layout.
    	cutterGroupPanels.put(cutterGroup, cutterPanel);
    	
    	//Initialize a new check-box
        final JCheckBox cutterCheckBox = createCutterGroupingCheckBox(externalViewName, explain, cutterGroupManagedCheckBoxes.get(cutterGroup), cutterGroup);
        cutterGroupCheckBoxes.put(cutterGroup, cutterCheckBox);
        
        //Initialize a new flipping title component
        cutterGroupFlippingTitleComponents.put(cutterGroup, createCutterGroupFlippingComponent(cutterCheckBox, cutterPanel));
    }
    
    /**
     * Creates an enzyme panel generic for all enzyme groups
     * @return the newly generated cutterGroupPanel
     */
    private static JPanel createCutterGroupPanel()
    {
    	JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * Creates a flipping title component used for listing enzymes in a list of predetermined length
     * @param groupCheckBox
     * @param contentPanel
     * @return the newly generated Flipping Title Component
     */
    private static FlippingTitleComponent createCutterGroupFlippingComponent(JCheckBox groupCheckBox, JPanel contentPanel)
    {
        // The group opens expanded, so its enzymes are visible at first.
        FlippingTitleComponent flippingComponent = new FlippingTitleComponent(null, contentPanel, 10, true, true);
        flippingComponent.addTitleComponent(groupCheckBox);
        flippingComponent.setOpen(true);
        return flippingComponent;
    }

	/**
	 * Creates a check box for a selected enzyme group
	 * @param title the title of the check box
	 * @param tooTipText the tool tip of the check box
	 * @param containedCheckBoxes the enzyme check box in the group
	 * @param cutterGroup the enzyme group to select from
	 * @return the newly generated enzyme group checkbox
	 */
    private JCheckBox createCutterGroupingCheckBox(String title, String tooTipText, List<JCheckBox> containedCheckBoxes, final CutterGroup cutterGroup)
    {
        final JCheckBox checkBox = new JCheckBox(title);
        checkBox.setToolTipText(tooTipText);
        // Passes the group check box state on to the model
        checkBox.addItemListener((e) -> infoProviderModel.setCutterGroupSelected(cutterGroup, checkBox.isSelected()));
        return checkBox;
    }
    
    /**
     * Creates a mouse listener for sorting enzymes in the infoProviderModel panel
     * @param sortType the sort type
     * @return the listener for the sort label
     */
    private MouseListener createSortMouseListener(final SortType sortType)
    {
        return new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A click only changes the model; the border and icon highlight are applied by the
                // reload that follows.
                infoProviderModel.setSortType(sortType);
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
                // Hovering shows the hot icon for any sort label, active or not.
                switch (sortType)
                {
                    case ALPHABETICAL:
                        labelAlphabeticalSorting.setIcon(getIcon(ICON_SORT_ALPHABETICALLY, HOT));
                        break;
                    case CUT_SITES:
                        labelNumCuttersSorting.setIcon(getIcon(ICON_SORT_CUT_SITES, HOT));
                        break;
                    case OVERHANG_TYPE:
                        labelOverhangTypesSorting.setIcon(getIcon(ICON_SORT_OVERHANG, HOT));
                        break;
                }
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                // On exit the normal icon returns only if the label is not the active sort, which
                // keeps the selected sort highlighted.
                switch (sortType)
                {
                    case ALPHABETICAL:
	                	if(alphaLabelClicked == false) {
	                		labelAlphabeticalSorting.setIcon(getIcon(ICON_SORT_ALPHABETICALLY, NORMAL));
	                	}
                        break;
                    case CUT_SITES:
	                	if(numLabelClicked == false) {
	                		labelNumCuttersSorting.setIcon(getIcon(ICON_SORT_CUT_SITES, NORMAL));
	                	}
                        break;
                    case OVERHANG_TYPE:
	                	if(overhangLabelClicked == false) {
	                		labelOverhangTypesSorting.setIcon(getIcon(ICON_SORT_OVERHANG, NORMAL));
	                	}
                        break;
                }
            }
        };
    }
        
    @Override
    public void selectedSequenceChanged() {
        // Without cutters there are no check boxes to relabel.
        SequenceCutter[] sequenceCutters = infoProviderModel.getCutters();
        if (sequenceCutters==null) return;
        int[] cutsPerEnzyme = infoProviderModel.getCutsPerEnzyme();
        // The labels are updated only when the counts array matches the cutters one to one;
        // otherwise the texts are left as they are.
        if (cutsPerEnzyme!=null && cutsPerEnzyme.length==sequenceCutters.length) {
            for (int i=0; i<sequenceCutters.length; i++) {
            	SequenceCutter sequenceCutter = sequenceCutters[i];
            	
            	Sequence selectedSequence = infoProviderModel.getSelectedSequence();
            	List<RestrictionHit>[] cutsForSequence = infoProviderModel.getCutsForSequence(selectedSequence);
            	
            	if(selectedSequence == null || cutsForSequence == null) {
                    checkBoxes.get(sequenceCutter).setText("<html>" + sequenceCutter.getName() + " (<b>" + cutsPerEnzyme[i] + "</b>)</html>");
            	} else {   	
            		// A null hit list for one enzyme shows "..." for it, while the others still
            		// show selected/total counts.
            		if(cutsForSequence[i] != null) {
            			checkBoxes.get(sequenceCutter).setText("<html>" + sequenceCutter.getName() + " (<b>" + cutsForSequence[i].size() + "/" + cutsPerEnzyme[i] + "</b>)</html>");
            		} else {
            			checkBoxes.get(sequenceCutter).setText("<html>" + sequenceCutters[i].getName() + " (<b>...</b>)</html>");
            		}       		
            	}
            }
            layoutDynamicPanel();
        }
    }
    
    /**
     * Re-layouts the list of enzymes and their checkboxes.
     * This method should be called when the enzyme list has changed or the number of restriction sites per enzyme is updated
     */
    private void layoutDynamicPanel()
    {
        // With no cutters, no counts, or arrays of different lengths, the list is left untouched.
        SequenceCutter[] sequenceCutters = infoProviderModel.getCutters();
        int[] cutsPerEnzyme = infoProviderModel.getCutsPerEnzyme();

        if (sequenceCutters != null && cutsPerEnzyme != null && cutsPerEnzyme.length == sequenceCutters.length)
        {
            // The list is rebuilt from scratch because the components are moved between panels on
            // every layout.
            dynamicPanel.removeAll();

            switch (infoProviderModel.getSortType())
            {
                case ALPHABETICAL:
                    // Cutters are added in the order the model returns them, without group
                    // headers.
                    for (SequenceCutter sequenceCutter : sequenceCutters) dynamicPanel.add(createSequenceCutterComponent(sequenceCutter));
                    break;
                    
                case CUT_SITES:
                    List<SequenceCutter> nonCutters = new ArrayList<SequenceCutter>();
                    List<SequenceCutter> singleCutters = new ArrayList<SequenceCutter>();
                    List<SequenceCutter> doubleCutters = new ArrayList<SequenceCutter>();
                    List<SequenceCutter> multiCutters = new ArrayList<SequenceCutter>();
                    
                    Sequence selectedSequence = infoProviderModel.getSelectedSequence();

                    for (int i = 0; i < sequenceCutters.length; i++) {
                        SequenceCutter sequenceCutter = sequenceCutters[i];
                        List<RestrictionHit>[] cutsForSequence = infoProviderModel.getCutsForSequence(selectedSequence);
                        // The count for grouping is the hits on the selected sequence when
                        // available, and the total otherwise. For example, 5 hits in total but 1
                        // on the selected sequence puts the enzyme under single cutters.
                        int cuts = selectedSequence == null || cutsForSequence == null || cutsForSequence[i] == null ? cutsPerEnzyme[i] : cutsForSequence[i].size();

                        if (cuts == 0) nonCutters.add(sequenceCutter);
                        else if (cuts == 1) singleCutters.add(sequenceCutter);
                        else if (cuts == 2) doubleCutters.add(sequenceCutter);
                        else multiCutters.add(sequenceCutter);
                    }
                    
                    // The order of these calls sets the order of the groups on screen.
                    updateCutterGroup(CutterGroup.NON_CUTTER, nonCutters);
                    updateCutterGroup(CutterGroup.SINGLE_CUTTER, singleCutters);
                    updateCutterGroup(CutterGroup.DOUBLE_CUTTER, doubleCutters);
                    updateCutterGroup(CutterGroup.MULTI_CUTTER, multiCutters); 
                    break;
              
                case OVERHANG_TYPE:
                    List<SequenceCutter> bluntCutters = new ArrayList<SequenceCutter>();
                    List<SequenceCutter> threePrimeCutters = new ArrayList<SequenceCutter>();
                    List<SequenceCutter> fivePrimeCutters = new ArrayList<SequenceCutter>();

                    // The overhang type is matched by exact string. A cutter with any other value
                    // joins none of the three groups and is not shown.
                    for (SequenceCutter sequenceCutter : sequenceCutters)
                    {
                        if (sequenceCutter.getOverhangType().equals("Blunt")) bluntCutters.add(sequenceCutter);
                        else if (sequenceCutter.getOverhangType().equals("3'")) threePrimeCutters.add(sequenceCutter);
                        else if (sequenceCutter.getOverhangType().equals("5'")) fivePrimeCutters.add(sequenceCutter);
                    }

                    
                    updateCutterGroup(CutterGroup.BLUNT_CUTTER, bluntCutters);
                    updateCutterGroup(CutterGroup.THREE_PRIME_CUTTER, threePrimeCutters);
                    updateCutterGroup(CutterGroup.FIVE_PRIME_CUTTER, fivePrimeCutters);
                    break;
            }

            staticPanel.repaint();
        }
    }

    /**
     * Updates the contents of a cutter group with the new cutter list
     * @param cutterGroup The cutter group that displays the updated list of cutters.
     * @param sequenceCutters The list of cutters to display.
     */
    private void updateCutterGroup(CutterGroup cutterGroup, List<SequenceCutter> sequenceCutters)
    {
    	// The model is told which cutters form this group.
    	infoProviderModel.addCutterGroup(cutterGroup, sequenceCutters);
    	
    	JPanel panel = cutterGroupPanels.get(cutterGroup);
    	
    	//Grab the old list from the hashmap and reuse the list if it exists
    	List<JCheckBox> checkBoxList = cutterGroupManagedCheckBoxes.containsKey(cutterGroup) ? cutterGroupManagedCheckBoxes.get(cutterGroup) : new ArrayList<JCheckBox>();
    	
        panel.removeAll();
        checkBoxList.clear();
        for (SequenceCutter sequenceCutter : sequenceCutters)
        {
        	// Lists the check box of each cutter in the group, in display order.
        	checkBoxList.add(checkBoxes.get(sequenceCutter));
            panel.add(createSequenceCutterComponent(sequenceCutter));
        }
        
        // The group's title is added even when the group is empty, so its header still appears.
        dynamicPanel.add(cutterGroupFlippingTitleComponents.get(cutterGroup));
    }

    /**
     * Creates a component with cutter information to show on the information panel. 
     * E.g: Color label, checkbox and cut site counter.
     * @param sequenceCutter
     * @return JComponent representing a single enzyme.
     */
    private JComponent createSequenceCutterComponent(SequenceCutter sequenceCutter)
    {
        JPanel cutterPanel = new JPanel();
        cutterPanel.setLayout(new BoxLayout(cutterPanel, BoxLayout.X_AXIS));

        // A Swing component has one parent, so adding the shared check box and labels here removes
        // them from any earlier row panel.
        cutterPanel.add(colorLabels.get(sequenceCutter));
        cutterPanel.add(checkBoxes.get(sequenceCutter));
        cutterPanel.add(Box.createHorizontalGlue());
        cutterPanel.add(cutSiteLabels.get(sequenceCutter));

        return cutterPanel;
    }
        
	@Override
	public Component getGraphComponent() {
        return staticPanel;
	}

    /**
     * Returns the information panel name
     */
    @Override
	public String getName() {
        return infoProviderModel.getName();
    }
    
    /**
     * Returns the ID of the information panel
     */
	@Override
	public String getId() {
		return infoProviderModel.getId();
	}

	@Override
	public void sequenceCuttersChanged() {
        // Fresh maps drop the components of the old cutters. cutSiteLabels is not rebuilt here but
        // on the next restrictionSitesUpdated.
        checkBoxes = new HashMap<SequenceCutter, JCheckBox>();
        colorLabels = new HashMap<SequenceCutter, ColorPickerLabel>();
        for (final SequenceCutter sequenceCutter : infoProviderModel.getCutters()) {
            String info = sequenceCutter.getHtmlPattern();
            // The tooltip shows the upper-cased pattern, or a fixed text when the cutter has none.
            if (info == null) {
            	info = "no pattern info";
            } else {
                info = info.toUpperCase();
            }
            // "(...)" stands in until counts arrive through restrictionSitesUpdated or
            // selectedSequenceChanged.
            final JCheckBox checkBox = new JCheckBox(sequenceCutter.getName() + " (...)");
            checkBox.setSelected(infoProviderModel.isSequenceCutterSelected(sequenceCutter));
            checkBox.setToolTipText(info);
            // An ActionListener fires on user clicks but not on setSelected, so reloads do not
            // write back to the model.
            checkBox.addActionListener(e -> infoProviderModel.setSequenceCutterSelected(sequenceCutter, checkBox.isSelected()));
            checkBoxes.put(sequenceCutter, checkBox);
            // The color picker needs editor.getManager(), so the editor must be set before this
            // runs.
            colorLabels.put(sequenceCutter, new ColorPickerLabel(infoProviderModel.getSequenceCutterColor(sequenceCutter), "Pick a color", editor.getManager()) {
                private static final long serialVersionUID = 1L;
                @Override
                protected void colorChosen(Color color) {
                	infoProviderModel.setSequenceCutterColor(sequenceCutter, color);
                }
            });
        }
    }

    /**
     * Updates the "Cut Site" label on the information panel
     */
	private void updateCutSiteLabels()
    {
        // New labels are made on each update, each with its own listeners.
        cutSiteLabels = new HashMap<SequenceCutter, JLabel>();
        for (SequenceCutter sequenceCutter : infoProviderModel.getCutters())
        {
            JLabel cutSitesLabel = new JLabel();
            if (infoProviderModel.getHits(sequenceCutter).size() >= 0)
            {
            	SequenceCutter cutterFinal = sequenceCutter;
                cutSitesLabel.setIcon(ICON_CUT_SITES_NORMAL);
                cutSitesLabel.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseEntered(MouseEvent e)
                    {
                        ((JLabel)e.getSource()).setIcon(ICON_CUT_SITES_HOT);
                    }

                    @Override
                    public void mouseExited(MouseEvent e)
                    {
                        ((JLabel)e.getSource()).setIcon(ICON_CUT_SITES_NORMAL);
                    }

                    @Override
                    public void mouseClicked(MouseEvent e)
                    {
                        // The hits are read again at click time, so the popup shows the current
                        // sites.
                        final List<RestrictionSite> restrictionSites = infoProviderModel.getHits(cutterFinal);
                        if (restrictionSites.size() > 0)
                        {
                            // The combo only supplies the popup's list. Its initial selection is
                            // cleared before the listener is attached, so no entry appears chosen.
                            final JComboBox<Object> comboBox = new JComboBox<Object>(createRestrictionSitesPopUp(restrictionSites));
                            comboBox.setSelectedItem(null);
                            final BasicComboPopup popUp = new BasicComboPopup(comboBox);
                            // At most 8 rows are visible: 3 sites show 3 rows, and 20 sites show 8
                            // rows with scrolling.
                            popUp.getList().setVisibleRowCount(Math.min(8, restrictionSites.size()));
                            comboBox.addActionListener(e1 -> {
                                // The popup strings were built in the order of restrictionSites,
                                // so the selected index picks the matching site.
                                int index = comboBox.getSelectedIndex();
                                RestrictionSite site = restrictionSites.get(index);
                                restrictionSiteClicked(site);
                                popUp.hide();
                            });
                            popUp.pack();

                            Component c = e.getComponent();
                            // Right-aligns the popup just under the icon. For a 16-pixel label and
                            // a 120-pixel popup, x is 16 - 120 = -104 and y is the label height
                            // minus 1.
                            popUp.show(c, c.getWidth() - popUp.getPreferredSize().width, c.getHeight() - 1);
                        }
                    }
                });
            }
            else cutSitesLabel.setIcon(ICON_CUT_SITES_DISABLED);
            cutSiteLabels.put(sequenceCutter, cutSitesLabel);
        }
    }

    /**
     * Returns an array of strings representing all the restriction sites for a specific enzyme. <br/>
     * Each entry is the shifted region of a site, prefixed with the sequence name and ": " when
     * several sequences are shown.
     * @param sites The list of restriction sites
     * @return Array of strings 
     */
    private String[] createRestrictionSitesPopUp(List<RestrictionSite> sites)
    {
        // Regions are shifted by the negated tick start of the layout model; for example, a tick
        // start of 1 shifts each region by -1 before toUserString.
        int posOffset = -((SequenceTypeCanvasRendererContext)editor).getEditorModel().getLayoutModel().getTickStart();
        String[] result = new String[sites.size()];
        //Only show sequence name if multiple sequences in editor
        boolean needSequencePrefix = infoProviderModel.isMultiSequence();
        for (int i = 0; i < sites.size(); i++) 
        {
        	RestrictionSite site = sites.get(i);
            result[i] = (needSequencePrefix ? site.sequence.getName() + ": ":"")+site.getPatternMatchRegion().getShifted(posOffset).toUserString();
        }
        return result;
    }

    /**
     * When a restriction site label is clicked, the selection of the sequence on which the enzyme cuts is updated
     * to be at the corresponding restriction site it was clicked on. The editor centers around the restriction site
     * and selects it.
     * @param site selected Object containing all data regarding the restriction site clicked upon
     */
    protected void restrictionSiteClicked(RestrictionSite site)
	{
    	//Select the site on its sequence and ask for the selection to be centered
	    Sequence clickedSequence = site.sequence;
        // The selection is set before the event is fired, so the centering event sees the new
        // region.
        clickedSequence.getSelection().setRegion(site.getPatternMatchRegion());
        clickedSequence.fireEvent(new SequenceCenterSelectionEvent(clickedSequence));
	}

    /**
     * Derives a 16-pixel variant on a cache miss and stores it, so later calls with the same path
     * and type return the same Icon.
     */
    private static Icon getIcon(String path, ClcIconType type)
    {
        IconKey key = new IconKey(path, type);
        Icon icon = ICONS.get(key);
        if (icon == null)
        {
            icon = new DefaultClcIcon(path).deriveIconVariant(ClcIconSize.size16, type);
            ICONS.put(key, icon);
        }
        return icon;
    }
	
    /**
     * Value key for the icon cache. equals and hashCode both use path and type, and both must be
     * non-null, because they are dereferenced.
     */
    private static final class IconKey
	{
		String path;
		ClcIconType type;

		IconKey(String path, ClcIconType type)
		{
			this.path = path;
			this.type = type;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this) return true;
			if (!(obj instanceof IconKey)) return false;
			IconKey other = (IconKey) obj;
			return path.equals(other.path) && type == other.type;
		}

		@Override
		public int hashCode()
		{
			// Hash built as 31 * (31 * 19 + pathHash) + typeHash, consistent with equals.
			int result = 19;
			result = 31 * result + path.hashCode();
			result = 31 * result + type.hashCode();
			return result;
		}
	}
}
