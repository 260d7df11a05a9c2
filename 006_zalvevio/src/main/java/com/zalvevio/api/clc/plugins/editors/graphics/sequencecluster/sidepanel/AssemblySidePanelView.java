/*
 * Builds and syncs the Swing side panel for the assembly editor, reading and writing every setting
 * through an AssemblySidePanelModel. getComponent builds the widgets once and wires listeners that
 * push user edits into the model. updateUI copies model values back into the widgets. While it
 * does, suppressEventsCount is raised so the guarded listeners skip writing back. The compactness
 * choice decides which controls are enabled: packed-only options versus the gather-at-top
 * checkbox.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel;

import com.zalvevio.api.clc.util.NonNegativeCount;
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

/**
 * <p>
 * Defines the sidepanel view for the Assembly editor
 * </p>
 *
 */
public class AssemblySidePanelView extends SidePanelView
{
    /**
     * The low coverage button shows this text while idle, and gets it back when a search
     * completes.
     */
    private static final String FIND_LOW_COVERAGE_ACTION = "Find Low Coverage";
    /**
     * Shown on the button while a low coverage search runs, with the button and threshold field
     * disabled.
     */
    private static final String FINDING_LOW_COVERAGE = "Searching...";
    private static final long serialVersionUID = 8179714933894008026L;

    /**
     * Stays null until the first getComponent call, which uses it as the flag for lazy, one-time
     * construction.
     */
    protected StandardLayout panel = null;
    protected JCheckBox onlySequencesInViewBox;
    private JCheckBox showSequenceEndsBox;
    private JButton inconsistencySearchButton;
    private ClcNonNegativeIntegerInputField lowCoverageThresholdField;
    private JButton lowCoverageSearchButton;
    private JCheckBox packedShowMismatchesBox;
    private JCheckBox pairsDisconnectedBox;
    private JLabel packedHeightLabel;
    private JComboBox<AssemblySidePanelModel.PackedHeights> packedHeightComboBox;
    private JComboBox<CompactnessMode> compactnessComboBox;
    protected JComponent compactnessComponent;
    private JComponent packedHeightComponent;
    private JComponent lowCoverageThresholdComponent;

    /**
     * A counter rather than a boolean, so suppressed sections can nest. Listeners treat any value
     * above zero as a programmatic update and skip writing to the model. Every increment is paired
     * with a decrement in a finally block, so an exception from a setter cannot leave events
     * muted.
     */
    protected final NonNegativeCount suppressEventsCount = new NonNegativeCount();

    /** Creates a new instance of this class */
    public AssemblySidePanelView(AssemblySidePanelModel model)
    {
        super(model);
    }

    @Override
    public JComponent getComponent()
    {
        // Widgets are created only on the first call; later calls return the same panel, which is
        // why updateUI can call this just to ensure the fields exist.
        if (panel == null)
        {
            panel = new StandardLayout();

            // A JComboBox built from a non-empty array selects its first element, and that
            // selection seeds the initial enabled state further down.
            compactnessComboBox = new JComboBox<>(((AssemblySidePanelModel) getModel()).getCompactnesses().toArray(
                new CompactnessMode[0]));
            compactnessComboBox.setToolTipText("<html>Please select compactness</html>");
            // This listener does not check suppressEventsCount, so it also runs when updateUI
            // selects a compactness. That keeps the model and the enabled states in step either
            // way.
            compactnessComboBox.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(final ItemEvent event)
                {
                    final CompactnessMode selectedItem = (CompactnessMode) compactnessComboBox.getSelectedItem();
                    ((AssemblySidePanelModel) getModel()).setCompactness((CompactnessMode) compactnessComboBox
                        .getSelectedItem());
                    // For example, choosing PACKED enables the mismatch, pairs and height controls
                    // and disables the gather-at-top checkbox; any other mode reverses this.
                    if (selectedItem.equals(CompactnessMode.PACKED))
                    {
                        updateEnabledComponents(true);
                    }
                    else
                    {
                        updateEnabledComponents(false);
                    }
                }
            });
            // The label copies the combo box tooltip, so the tooltip must be set before wrapping.
            compactnessComponent = wrapWithLabel(compactnessComboBox, "Compactness");

            onlySequencesInViewBox = new JCheckBox("Gather sequences at top");
            onlySequencesInViewBox.setToolTipText("Create compact view when scrolling");
            onlySequencesInViewBox.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    ((AssemblySidePanelModel) getModel()).setOnlySequencesInView(onlySequencesInViewBox.isSelected());
                }
            });

            showSequenceEndsBox = new JCheckBox("Show sequence ends");
            showSequenceEndsBox.setToolTipText("<html>Display unaligned ends on the reads, i.e. the parts of the reads that are not aligned to the reference.</html>");
            showSequenceEndsBox.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    ((AssemblySidePanelModel) getModel()).setShowSequenceEnds(showSequenceEndsBox.isSelected());
                }
            });

            inconsistencySearchButton = new JButton("Find Conflict");
            inconsistencySearchButton.setToolTipText("Locate the next position with conflicting data");
            inconsistencySearchButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    ((AssemblySidePanelModel) getModel()).fireInconsistencySearchForward();
                }
            });

            // Shared by the search button and the threshold field, so pressing Enter in the field
            // starts the same search as clicking the button.
            final ActionListener lowCoverageActionListener = new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    // A search starts only when the text validates as a non-negative integer.
                    // Otherwise the field is reset to the model's threshold.
                    if (lowCoverageThresholdField.canValidate())
                    {
                        // The field and button are disabled during the search, so a second search
                        // cannot be started and the threshold cannot change mid-search. The
                        // Runnable passed to the model restores both controls and the button text.
                        lowCoverageThresholdField.setEnabled(false);
                        lowCoverageSearchButton.setEnabled(false);
                        lowCoverageSearchButton.setText(FINDING_LOW_COVERAGE);
                        ((AssemblySidePanelModel) getModel()).fireLowCoverageSearch(
                            lowCoverageThresholdField.getValue(), new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    lowCoverageThresholdField.setEnabled(true);
                                    lowCoverageSearchButton.setEnabled(true);
                                    lowCoverageSearchButton.setText(FIND_LOW_COVERAGE_ACTION);
                                }
                            });
                    }
                    else
                    {
                        // Suppression stops the document listener from treating this reset as a
                        // user edit and writing the same value back to the model.
                        suppressEventsCount.increment();
                        try
                        {
                            lowCoverageThresholdField.setValue(((AssemblySidePanelModel) getModel())
                                .getLowCoverageThreshold());
                        } finally
                        {
                            suppressEventsCount.decrement();
                        }
                    }
                }
            };

            lowCoverageSearchButton = new JButton(FIND_LOW_COVERAGE_ACTION);
            lowCoverageSearchButton.setFocusable(false);
            lowCoverageSearchButton.setToolTipText("Locate the next region of low coverage");
            lowCoverageSearchButton.addActionListener(lowCoverageActionListener);

            lowCoverageThresholdField = new ClcNonNegativeIntegerInputField();
            lowCoverageThresholdField
                .setToolTipText("<html>Coverage levels up to and including this value are considered 'low'<br>and such regions will be selected when searching.</html>");
            // Any text change updates the model, through this document listener, without waiting
            // for Enter.
            lowCoverageThresholdField.getTextFieldComponent().getDocument().addDocumentListener(new DocumentListener()
            {

                @Override
                public void changedUpdate(final DocumentEvent e)
                {
                    changeModel();
                }

                @Override
                public void insertUpdate(final DocumentEvent e)
                {
                    changeModel();
                }

                @Override
                public void removeUpdate(final DocumentEvent e)
                {
                    changeModel();
                }

                private void changeModel()
                {
                    // Partial or invalid input, such as an empty field, is not pushed; the model
                    // keeps its last valid threshold.
                    if (suppressEventsCount.isZero() && lowCoverageThresholdField.canValidate())
                    {
                        ((AssemblySidePanelModel) getModel()).setLowCoverageThreshold(lowCoverageThresholdField
                            .getValue());
                    }
                }
            });
            lowCoverageThresholdField.setFocusable(false);
            lowCoverageThresholdField.addActionListener(lowCoverageActionListener);
            // Three columns set the preferred width of the field, enough for a three-digit
            // threshold.
            lowCoverageThresholdField.setColumns(3);

            lowCoverageThresholdComponent = wrapWithLabel(lowCoverageThresholdField, "Low coverage threshold");
            // A 7-pixel top gap separates the threshold row from the controls above it.
            lowCoverageThresholdComponent.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));

            packedShowMismatchesBox = new JCheckBox("Show mismatches");
            packedShowMismatchesBox
                .setToolTipText("<html> Highlights places with differences between the read and the reference.<br> Note that reads with differences will be placed at the top.</html>");
            packedShowMismatchesBox.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    // Guarded so that syncing from the model in updateUI is not echoed back as a
                    // user change.
                    if (suppressEventsCount.isZero())
                    {
                        ((AssemblySidePanelModel) getModel()).setPackedShowMismatches(packedShowMismatchesBox
                            .isSelected());
                    }
                }
            });

            pairsDisconnectedBox = new JCheckBox("Show strands of pairs");
            pairsDisconnectedBox
                .setToolTipText("Check to display each member of read pairs and color them according to direction.");
            pairsDisconnectedBox.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    if (suppressEventsCount.isZero())
                    {
                        ((AssemblySidePanelModel) getModel())
                            .setPairsDisconnected(pairsDisconnectedBox.isSelected());
                    }
                }
            });

            packedHeightComboBox = new JComboBox<>(AssemblySidePanelModel.PackedHeights.values());
            // The initial selection is made before the action listener is added, so it does not
            // fire a write to the model.
            packedHeightComboBox.setSelectedItem(((AssemblySidePanelModel) getModel()).getPackedHeight());
            packedHeightComboBox.setName("Height");
            packedHeightComboBox
                .setToolTipText("<html> Allow more or less reads to be shown by setting the height of the read display.</html>");
            packedHeightComboBox.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    // JComboBox.setSelectedItem fires action events. Without this check, updateUI
                    // would send the height straight back to the model.
                    if (suppressEventsCount.isZero())
                    {
                        ((AssemblySidePanelModel) getModel()).setPackedHeight(
                            (AssemblySidePanelModel.PackedHeights) packedHeightComboBox.getSelectedItem());
                    }
                }
            });

            packedHeightLabel = new JLabel("Packed read height: ");
            // The same tooltip is used for label and combo box, so hovering either shows the same
            // help.
            packedHeightLabel.setToolTipText(packedHeightComboBox.getToolTipText());
            packedHeightComponent = wrapWithLabel(packedHeightComboBox, packedHeightLabel);
            // A 7-pixel bottom gap separates the height row from the conflict search button below.
            packedHeightComponent.setBorder(BorderFactory.createEmptyBorder(0, 0, 7, 0));

            // Sets the starting enabled state from the first compactness in the list; updateUI
            // later replaces it with the model's actual mode.
            updateEnabledComponents(((CompactnessMode) compactnessComboBox.getSelectedItem())
                .equals(CompactnessMode.PACKED));

            addComponents();
        }
        return panel;
    }

    /**
     * Puts the label before the component and copies the component's current tooltip to the label.
     */
    protected static JComponent wrapWithLabel(final JComponent component, final String labelString)
    {
        final JLabel label = new JLabel(labelString);
        label.setToolTipText(component.getToolTipText());
        return wrapWithLabel(component, label);
    }

    /**
     * Lays the label and component out horizontally, with a fixed 3-pixel gap between them.
     */
    protected static JComponent wrapWithLabel(final JComponent component, final JLabel label)
    {
        final JComponent wrapper = Box.createHorizontalBox();
        wrapper.add(label);
        wrapper.add(Box.createHorizontalStrut(3));
        wrapper.add(component);
        return wrapper;
    }

    /**
     * Only the gather-at-top checkbox is active when the mode is not packed, while the packed-only
     * controls are active in packed mode. Show-sequence-ends and the search controls are never
     * touched here.
     */
    private void updateEnabledComponents(final boolean isPackedEnabled)
    {
        onlySequencesInViewBox.setEnabled(!isPackedEnabled);
        packedShowMismatchesBox.setEnabled(isPackedEnabled);
        packedHeightLabel.setEnabled(isPackedEnabled);
        packedHeightComboBox.setEnabled(isPackedEnabled);
        pairsDisconnectedBox.setEnabled(isPackedEnabled);
    }

    /**
     * Relies on every widget field already being set and panel being non-null, so it must only run
     * at the end of getComponent. The order of the calls here is the order in which the components
     * are added to the panel.
     */
    protected void addComponents()
    {
        panel.addComp(compactnessComponent);
        panel.addComp(onlySequencesInViewBox);
        panel.addComp(showSequenceEndsBox);
        panel.addComp(packedShowMismatchesBox);
        panel.addComp(pairsDisconnectedBox);
        panel.addComp(packedHeightComponent);
        panel.addComp(inconsistencySearchButton);
        panel.addComp(lowCoverageThresholdComponent);
        panel.addComp(lowCoverageSearchButton);
    }

    /**
     * getComponent runs first so the widget fields are non-null even if updateUI is called before
     * the panel was ever displayed.
     */
    public void updateUI(final SidePanelModel model)
    {
        super.updateUI();
        getComponent();

        // The counter is raised while widgets are set from the model, so the threshold, mismatch,
        // pairs and height listeners do not write the same values back.
        suppressEventsCount.increment();
        try
        {
            final AssemblySidePanelModel asm = (AssemblySidePanelModel) model;
            onlySequencesInViewBox.setSelected(asm.isOnlySequencesInView());
            showSequenceEndsBox.setSelected(asm.showSequenceEnds());
            lowCoverageThresholdField.setValue(asm.getLowCoverageThreshold());
            packedHeightComboBox.setSelectedItem(asm.getPackedHeight());
            packedShowMismatchesBox.setSelected(asm.isPackedShowMismatches());
            pairsDisconnectedBox.setSelected(asm.isPairsDisconnected());
            // Compactness is applied last. Its listener is not suppressed and updates the model
            // and the enabled states after all other widgets hold the model's values.
            compactnessComboBox.setSelectedItem(asm.getCompactness());
        } finally
        {
            suppressEventsCount.decrement();
        }
    }
}
