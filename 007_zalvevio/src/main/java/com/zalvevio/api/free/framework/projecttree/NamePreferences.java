/*
 * Stores which sequence name formatter is selected and tells listeners when it changes. It is
 * persisted as the formatter's index in the default formatter array. The preference view builds a
 * combo box the first time it is requested. savePreferences reads that combo box, so the view must
 * have been built before saving. Changes made through setSequenceFormat fire the shared listener
 * list only when the new formatter differs from the current one.
 */
package com.zalvevio.api.free.framework.projecttree;

import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * NamePreferences deals with preferences about the name format for sequences
 */
public final class NamePreferences extends PreferencePlugin {

    /**
     * Static, so listeners are shared by every instance. Because the list copies on write, firing
     * works on a snapshot, and listeners may add or remove themselves during a notification.
     */
    private static List<FormatListener> formatListeners = new CopyOnWriteArrayList<FormatListener>();
    private JPanel view;
    /**
     * Holds the starting value until setPreferences replaces it with a stored index.
     */
    private SequenceNameFormatter currentformatter = SequenceNameFormatterTools.getNameFormatter();

    private JComboBox<SequenceNameFormatter> sequenceComboBox;

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
    }

    @Override
    public Serializable getPreferences() {
        // Stores the position of the current formatter, e.g. the formatter at position 1 is saved
        // as the Integer 1. If the formatter is not in the defaults, indexOf yields -1.
        return Arrays.asList(SequenceNameFormatterTools.getDefaultFormatters()).indexOf(currentformatter);
    }

    @Override
    public void setPreferences(Serializable preferences) {
        // Expects the Integer written by getPreferences. It assigns the field directly, so no
        // listeners are fired.
        currentformatter = SequenceNameFormatterTools.getDefaultFormatters()[(Integer)preferences];
    }

    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getName() {
        return "Sequence Representation (legacy)";
    }

    @Override
    public JComponent getPreferenceView() {
        // Built once and then cached. Later calls return the same panel.
        if (view == null) {

            view = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();

            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.weighty = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(5, 5, 5, 0);

            JLabel sequenceLabel = new JLabel("Sequences: ");
            view.add(sequenceLabel, gbc);

            //Now for the combo box
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.weighty = 0;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5, 5, 5, 5);
            sequenceComboBox = new JComboBox<SequenceNameFormatter>(SequenceNameFormatterTools.getDefaultFormatters());

            // Selection is set only when the panel is first built. Later changes to
            // currentformatter do not move the combo box.
            sequenceComboBox.setSelectedItem(currentformatter);
            view.add(sequenceComboBox, gbc);
        }

        return view;
    }


    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.VIEW;
    }

    @Override
    public boolean savePreferences() {

        // sequenceComboBox exists only after getPreferenceView has run.
        SequenceNameFormatter f = (SequenceNameFormatter)sequenceComboBox.getSelectedItem();

        setSequenceFormat(f);

        return true;
    }

    void setSequenceFormat(SequenceNameFormatter formatter) {
        // The formatter must be non-null. Passing an equal formatter leaves the value unchanged
        // and fires no event.
        if (!formatter.equals(this.currentformatter)) {
            this.currentformatter = formatter;
            fireFormatChanged();
        }
    }

    public SequenceNameFormatter getCurrentSelection() {
        return currentformatter;
    }

    public void addFormatListener(FormatListener l) {
        formatListeners.add(l);
    }

    public void removeFormatListener(FormatListener l) {
        formatListeners.remove(l);
    }

    void fireFormatChanged() {
        Iterator<FormatListener> it = formatListeners.iterator();

        while (it.hasNext()) {
            FormatListener f = it.next();
            // Every listener receives the value that has just been stored.
            f.formatChanged(this.currentformatter);
        }
    }

    @Override
    public void updateUI() {
        // do nothing
    }


    @Override
    public String getClassKey() {
        return "pref_namesettings";
    }

    /**
     * Returns the same field as getCurrentSelection.
     */
    public SequenceNameFormatter getSequenceNameFormatter() {
        return currentformatter;
    }

    public interface FormatListener {
        void formatChanged(SequenceNameFormatter current);
    }

}
