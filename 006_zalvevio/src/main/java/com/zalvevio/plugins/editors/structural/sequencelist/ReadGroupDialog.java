/*
 * Shows a modal dialog for a sequence list's read group, where the ID and the sample are read-only
 * and only the platform can be chosen. When no read group is passed in, a default one with a
 * random ID is made, and a notice says a new group will be created. The OK button tracks whether
 * the chosen platform differs from the starting one. getResult combines the stored group with the
 * chosen platform.
 */
package com.zalvevio.plugins.editors.structural.sequencelist;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.readgroup.ReadGroupTools;
import com.zalvevio.api.clc.gui.binding.ComboBoxSelectionWidget;
import com.zalvevio.api.clc.gui.binding.SelectionWidget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Add new or edit existing read group information of a sequence list
 *
 */
public class ReadGroupDialog extends ClcDialog {
    private static final long serialVersionUID = 1L;
    // We store a reference for the old read group so the dialog can
    // optionally produce a copy of it with a changed platform
    private final ReadGroup readGroup;
    private SelectionWidget<ReadGroupPlatform> platformWidget;
    /**
     * True when the dialog opened without a read group; it keeps OK enabled even if the platform
     * is left unchanged.
     */
    private final boolean noPreviousReadGroup;

    /**
     * Opens a modal dialog for adding/editing the read group data
     *
     * @param owner      owner window of this dialog
     * @param rg         read group to edit. If it's null a new read group will be created
     * @param background unused
     */
    public ReadGroupDialog(Frame owner, ReadGroup rg, Color background) {
        super(owner, "OK", "Cancel", null);
        noPreviousReadGroup = (rg == null);
        // From here on readGroup is never null, so the section builders can read its fields.
        readGroup = noPreviousReadGroup ? createDefaultReadGroup() : rg;

        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("", "[]15[fill, grow]", ""));

        addIdSection(panel);
        addSampleSection(panel);
        addPlatformSection(panel);

        // The notice row spans both columns with 15 pixels of space above it.
        if (rg == null) {
            JLabel warning = new JLabel("A new read group will be created");
            warning.setIcon(getWarningIcon());
            panel.add(warning, "gaptop 15, span 2, wrap");
        }
        
        setComponent(panel);
        setTitle("Edit Read Group Information");
        setModal(true);
        // When editing, OK starts disabled until the platform changes, while a new group can be
        // confirmed straight away.
        getConfirmButton().setEnabled(rg == null);
        setMinimumSize(new Dimension(400, 250));
        setLocationRelativeTo(owner);
        pack();
    }

    private static Icon getWarningIcon() {
        return new DefaultClcIcon("messages/alert_or_warning_1");
    }

    private ReadGroup createDefaultReadGroup() {
        final ReadGroupBuilder builder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
        // A random UUID string gives the new group a fresh ID; the sample text equals the
        // describer's NULL_MESSAGE, and the platform starts undefined.
        builder.setId(UUID.randomUUID().toString());
        builder.setSample("Not defined");
        builder.setPlatform(null);
        return builder.finish();
    }

    private void addIdSection(JPanel panel) {
        final String idTip = "The ID is an unique identifier for a read group.";
        JLabel idLabel = new JLabel("ID");
        JLabel idValue = new JLabel(ReadGroupInfoDescriber.getIdString(readGroup));
        panel.add(idLabel);
        panel.add(idValue, "wrap");
        idLabel.setToolTipText(idTip);
        idValue.setToolTipText(idTip);
    }

    private void addSampleSection(JPanel panel) {
        final String sampleTip = "The sample field is used to identify the origin of the sequences.";
        JLabel sampleValue = new JLabel(ReadGroupInfoDescriber.getSampleString(readGroup));
        JLabel sampleLabel = new JLabel("Sample");
        panel.add(sampleLabel);
        panel.add(sampleValue, "wrap");
        sampleValue.setToolTipText(sampleTip);
        sampleLabel.setToolTipText(sampleTip);
    }

    private void addPlatformSection(JPanel panel) {
        final String platformTip = "The platform field identifies the sequencing technology used to produce the sequences.";
        JLabel platFormLabel = new JLabel("Platform");
        platFormLabel.setToolTipText(platformTip);
        panel.add(platFormLabel);

        final ReadGroupPlatform platform = readGroup.getPlatform();
        final WidgetId id = WidgetId.of("platform", "Platform", platformTip);
        // The enum values are copied into a mutable list, so null can be appended as an extra last
        // choice meaning no platform.
        final List<ReadGroupPlatform> platforms = new ArrayList<ReadGroupPlatform>(Arrays.asList(ReadGroupPlatform.values()));
        // Null is allowed
        platforms.add(null);
        // Null is shown with the describer's placeholder text, and any other platform by its
        // toString.
        Mapper<ReadGroupPlatform, String> nameMapper = new Mapper<ReadGroupPlatform, String>() {
            @Override
            public String getMappingOf(ReadGroupPlatform source) {
                if (source == null) {
                    return ReadGroupInfoDescriber.NULL_MESSAGE;
                }
                return source.toString();
            }
        };
        platformWidget = ComboBoxSelectionWidget.createForList(id, ReadGroupPlatform.class, platforms, nameMapper);
        // Preselects the current platform, or the null entry when the group has none.
        platformWidget.getSelectedItemProperty().setValue(platform);

        // Compares by identity against the starting platform, which works for enum constants and
        // null. For example, for an existing group, choosing another platform enables OK, and
        // switching back to the starting one disables it again.
        platformWidget.getSelectedItemProperty().addChangeListener(e -> getConfirmButton().setEnabled(platformWidget.getSelectedItemProperty().getValue() != platform || noPreviousReadGroup));

        panel.add(platformWidget.getComponent(), "wrap");
    }

    public ReadGroup getResult() {
        // Returns what ReadGroupTools.copyOfReadGroupOnPlatform builds from the stored group and
        // the current selection, which may be null.
        return ReadGroupTools.copyOfReadGroupOnPlatform(readGroup, platformWidget.getSelectedItemProperty().getValue());
    }
}
