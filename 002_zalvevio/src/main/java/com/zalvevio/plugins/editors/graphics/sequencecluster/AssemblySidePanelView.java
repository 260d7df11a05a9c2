/*
 * Builds a Swing side panel whose controls edit an AssemblySidePanelModel, and keeps panel and
 * model in step in both directions. The controls are created once, on the first getComponent call,
 * and each control's listener writes its new value into the model. updateUI goes the other way,
 * copying model values into the controls while updatingFromModel is set so that the guarded
 * listeners do not write those values straight back. Choosing the PACKED compactness mode enables
 * the packed-only controls and disables gathering. A low-coverage search locks its field and
 * button until the callback handed to the model restores them.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.inputvalidation.ClcNonNegativeIntegerInputField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AssemblySidePanelView extends SidePanelView {

    private static final long serialVersionUID = 8179714933894008026L;
    /**
     * Stays null until the first getComponent call, so it also serves as the flag that the
     * controls have been built.
     */
    protected StandardLayout layout=null;
    protected JCheckBox gatherCheckBox;
    private JCheckBox showSequenceEndsCheckBox;
    private JButton findConflictButton;
    private ClcNonNegativeIntegerInputField lowCoverageField;
    private JButton findLowCoverageButton;
    private JCheckBox mismatchesCheckBox;
    private JCheckBox disconnectPairsCheckBox;
    private JLabel packedHeightLabel;
    private JComboBox<AssemblySidePanelModel.PackedHeights> packedHeightCombo;


    private JComboBox<CompactnessMode> compactnessCombo;
    protected JComponent compactnessPanel;
    private JComponent packedHeightPanel;
    private JComponent lowCoveragePanel;

    /**
     * True while the panel writes model values (or a restored threshold) into controls, so the
     * listeners that check it do not treat those writes as user edits.
     */
    private boolean updatingFromModel = false;

    public AssemblySidePanelView(AssemblySidePanelModel model) {
        super(model);
        
    }

    @Override
	public JComponent getComponent() {
        // Everything below runs once; later calls return the same layout with the same controls.
        if (layout == null) {
            layout = new StandardLayout();
            // The combo offers the model's compactness modes in the model's order, and the first
            // one starts selected.
            compactnessCombo = new JComboBox<CompactnessMode>(((AssemblySidePanelModel)getModel()).getCompactnesses().toArray(new CompactnessMode[0]));
            compactnessCombo.setToolTipText("<html>Please select compactness</html>");
            // A selection change delivers a deselect and a select event, and each one reads the
            // current selection, so the model and the enabled states end up matching the new
            // choice either way.
            compactnessCombo.addItemListener(new ItemListener() {
				@Override
                public void itemStateChanged(ItemEvent e) {

                    CompactnessMode modechoice = (CompactnessMode)compactnessCombo.getSelectedItem();
                    ((AssemblySidePanelModel)getModel()).setCompactness((CompactnessMode)compactnessCombo.getSelectedItem());
                    if (modechoice.equals(CompactnessMode.PACKED))
                        setPackedControlsEnabled(true);
                    else
                        setPackedControlsEnabled(false);
                }
            });
            compactnessPanel = Box.createHorizontalBox();
            compactnessPanel.add(new JLabel("Compactness"));
            compactnessPanel.add(Box.createHorizontalStrut(3));
            compactnessPanel.add(compactnessCombo);

            gatherCheckBox = new JCheckBox("Gather sequences at top");
            gatherCheckBox.setToolTipText("Create compact view when scrolling");
            gatherCheckBox.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent event) {
                	((AssemblySidePanelModel)getModel()).setOnlySequencesInView(gatherCheckBox.isSelected());
                }
            });

            showSequenceEndsCheckBox = new JCheckBox("Show sequence ends");
            showSequenceEndsCheckBox.setToolTipText("<html>Display unaligned ends on the reads, i.e. the parts of the reads that are not aligned to the reference.</html>");
            showSequenceEndsCheckBox.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent event) {
                	((AssemblySidePanelModel)getModel()).setShowSequenceEnds(showSequenceEndsCheckBox.isSelected());
                }
            });

            findConflictButton = new JButton("Find Conflict");
            findConflictButton.setToolTipText("Locate the next position with conflicting data");
            findConflictButton.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent event) {
                	((AssemblySidePanelModel)getModel()).fireInconsistencySearchForward();
                }
            });
            
            // One listener serves both the search button and the Enter action of the threshold
            // field, so both trigger the same search.
            ActionListener lowCoverageListener = new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent event) {
					// On valid input the field and button are disabled and relabelled for the
					// duration of the search, and the model is handed a callback that re-enables
					// them and restores the label.
					if (lowCoverageField.canValidate())
					{
                        lowCoverageField.setEnabled(false);
                        findLowCoverageButton.setEnabled(false);
                        findLowCoverageButton.setText("Searching...");
                        ((AssemblySidePanelModel)getModel()).fireLowCoverageSearch(lowCoverageField.getValue(), new Runnable() {
							@Override
							public void run() {
								lowCoverageField.setEnabled(true);
                                findLowCoverageButton.setEnabled(true);
                                findLowCoverageButton.setText("Find Low Coverage");
							}
						});
					}
					else
					{
						//If the field contains non-numeric data, we just reverse whatever they have typed.
						updatingFromModel = true;
						// Invalid text is replaced by the model's current threshold, with the flag
						// raised so the document listener does not push this restored text back to
						// the model.
						lowCoverageField.setValue(((AssemblySidePanelModel)getModel()).getLowCoverageThreshold());
						updatingFromModel = false;
					}

                }
            };
            
            findLowCoverageButton = new JButton("Find Low Coverage");
            findLowCoverageButton.setFocusable(false);
            findLowCoverageButton.setToolTipText("Locate the next region of low coverage");
            findLowCoverageButton.addActionListener(lowCoverageListener);
            
            lowCoverageField = new ClcNonNegativeIntegerInputField();
            lowCoverageField.setToolTipText("<html>Coverage levels up to and including this value are considered 'low'<br>and such regions will be selected when searching.</html>");
            // Every insert, remove or attribute change in the field's text goes through
            // updateThreshold, so the model's threshold follows the typing before any search is
            // started.
            lowCoverageField.getTextFieldComponent().getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void changedUpdate(DocumentEvent arg0) {
                    updateThreshold();
                }

                @Override
                public void insertUpdate(DocumentEvent arg0) {
                    updateThreshold();
                }

                @Override
                public void removeUpdate(DocumentEvent arg0) {
                    updateThreshold();
                }
                
                private void updateThreshold()
                {
                	// Skips edits made by setValue during updateUI or an input reset, and skips
                	// text that does not validate, leaving the model's last valid threshold in
                	// place.
                	if (!updatingFromModel)
                	{
                		if (lowCoverageField.canValidate())
                			((AssemblySidePanelModel)getModel()).setLowCoverageThreshold(lowCoverageField.getValue());
                	}
                }
            });
            lowCoverageField.setFocusable(false);
            lowCoverageField.addActionListener(lowCoverageListener);
            // Three columns gives room for thresholds up to 999 without widening the panel.
            lowCoverageField.setColumns(3);
            lowCoveragePanel = Box.createHorizontalBox();            
            JLabel threshLabel = new JLabel("Low coverage threshold");
            // The label takes its tool tip from the inner text component, so hovering the label or
            // the field shows the same text.
            threshLabel.setToolTipText(lowCoverageField.getTextFieldComponent().getToolTipText());
            lowCoveragePanel.add(threshLabel);
            lowCoveragePanel.add(Box.createHorizontalStrut(3));
            lowCoveragePanel.add(lowCoverageField);
            // The 7-pixel top margin separates the threshold row from the Find Conflict button
            // above it.
            lowCoveragePanel.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));

            mismatchesCheckBox = new JCheckBox("Show mismatches");
            mismatchesCheckBox.setToolTipText("<html> Highlights places with differences between the read and the reference.<br> Note that reads with differences will be placed at the top.</html>");
            mismatchesCheckBox.addActionListener(new ActionListener() {
            	@Override
                public void actionPerformed(ActionEvent event) {
            		if (!updatingFromModel) {
            			((AssemblySidePanelModel)getModel()).setPackedShowMismatches(mismatchesCheckBox.isSelected());
            		}
                }
            });

            disconnectPairsCheckBox = new JCheckBox("Disconnect pairs");
            disconnectPairsCheckBox.setToolTipText(("<html>Check to display pair ends disconnected"));
            disconnectPairsCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (!updatingFromModel)
                        ((AssemblySidePanelModel)getModel()).setPairsDisconnected(disconnectPairsCheckBox.isSelected());
                }
            });


            // The combo lists every PackedHeights value and is set to the model's height before
            // its listener is attached, so this first selection is not written back.
            packedHeightCombo = new JComboBox<AssemblySidePanelModel.PackedHeights>(AssemblySidePanelModel.PackedHeights.values());
            packedHeightCombo.setSelectedItem(((AssemblySidePanelModel)getModel()).getPackedHeight());
            packedHeightCombo.setName("Height");
            packedHeightCombo.setToolTipText("<html> Allow more or less reads to be shown by setting the height of the read display.</html>");
            packedHeightCombo.addActionListener(new ActionListener() {
            	@Override
                public void actionPerformed(ActionEvent event) {
            		if(!updatingFromModel)
            			((AssemblySidePanelModel)getModel()).setPackedHeight((AssemblySidePanelModel.PackedHeights)packedHeightCombo.getSelectedItem());
                }
            });

            packedHeightLabel = new JLabel("Packed read height: ");
            packedHeightLabel.setToolTipText(packedHeightCombo.getToolTipText());

            packedHeightPanel = Box.createHorizontalBox();
            packedHeightPanel.add(packedHeightLabel);
            packedHeightPanel.add(Box.createHorizontalStrut(3));
            packedHeightPanel.add(packedHeightCombo);
            // The 7-pixel bottom margin separates the height row from the Find Conflict button
            // below it.
            packedHeightPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 7, 0));

            // This runs only after every packed control exists, because setPackedControlsEnabled
            // touches all of them; it matches the enabled states to the compactness selected at
            // build time.
            setPackedControlsEnabled(((CompactnessMode)compactnessCombo.getSelectedItem()).equals(CompactnessMode.PACKED));
            layoutComponents();
        }
        return layout;
    }
    
    /**
     * Gathering and the packed-only controls are enabled in opposition: true enables mismatches,
     * pair disconnection and height and disables gathering; false does the reverse.
     */
    private void setPackedControlsEnabled(boolean b) {
        gatherCheckBox.setEnabled(!b);
        mismatchesCheckBox.setEnabled(b);
        packedHeightLabel.setEnabled(b);
        packedHeightCombo.setEnabled(b);
        disconnectPairsCheckBox.setEnabled(b);
    }

    /**
     * The order of addComp calls is the top-to-bottom order of the panel. It reads fields that
     * getComponent creates, so it may only run after they exist.
     */
    protected void layoutComponents()
    {
    	layout.addComp(compactnessPanel);
    	layout.addComp(gatherCheckBox);
    	layout.addComp(showSequenceEndsCheckBox);
    	layout.addComp(mismatchesCheckBox);
        layout.addComp(disconnectPairsCheckBox);
    	layout.addComp(packedHeightPanel);
    	layout.addComp(findConflictButton);
    	layout.addComp(lowCoveragePanel);
    	layout.addComp(findLowCoverageButton);
    }

	/**
	 * Copies the model into the controls; getComponent is called first so the controls exist even
	 * if the panel has not been shown yet.
	 */
	public void updateUI(SidePanelModel model)
    {
        super.updateUI();
        getComponent();
        updatingFromModel = true;
        AssemblySidePanelModel assemblyModel = (AssemblySidePanelModel)model;
        gatherCheckBox.setSelected(assemblyModel.isOnlySequencesInView());
        showSequenceEndsCheckBox.setSelected(assemblyModel.showSequenceEnds());
        // setValue fires document events on the field; the raised flag keeps them from writing the
        // threshold back.
        lowCoverageField.setValue(assemblyModel.getLowCoverageThreshold());
        packedHeightCombo.setSelectedItem(assemblyModel.getPackedHeight());
        mismatchesCheckBox.setSelected(assemblyModel.isPackedShowMismatches());
        disconnectPairsCheckBox.setSelected(assemblyModel.isPairsDisconnected());
        // Compactness is set last, and its listener does not check the flag, so a change here also
        // refreshes which packed controls are enabled.
        compactnessCombo.setSelectedItem(assemblyModel.getCompactness());
        updatingFromModel = false;        
    }
}
