/*
 * Exposes PackedFileImpl's process-wide switch for compressing new files as a preference, and
 * keeps no copy of the flag here. getPreferences reads the switch into a State under one key,
 * setPreferences writes it back, and the checkbox is only a view of it. getPreferenceView creates
 * the checkbox, so it must run before updateUI or savePreferences. savePreferences applies the box
 * state at once and always reports success.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.persistence.file.PackedFileImpl;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Preference for toggling the compression capability of managed CLC persistence
 * handler.
 */
@SuppressWarnings("serial")
public class ClcFileCompressionPreference extends PreferencePlugin {

    /**
     * Key of the flag inside the State. If it changes, preferences stored earlier are no longer
     * read, because setPreferences finds no matching key and leaves the switch as it is.
     */
    private static final String UKEY_FILE_COMPRESSION_ENABLED = "compression_enabled";

    private JCheckBox compressionEnabledCheckBox;

    /**
     * Public identifier that getClassKey returns, so other code can refer to this plugin by it.
     */
    public static final String CLASS_KEY = "clc_file_compression_preference";

    private JPanel panel = null;

    @Override
    public Serializable getPreferences() {
        State state = new State();
        state.put(UKEY_FILE_COMPRESSION_ENABLED, PackedFileImpl.isCompressionEnabledForNewFiles());
        return state.asSerializable();
    }

    @Override
    public void setPreferences(Serializable current) {
        if(current != null) {
            State state = State.fromSerializable(current);
            // The switch changes only when the State exists, is not empty and holds the key. In
            // every other case the current PackedFileImpl setting stays.
            if(state != null && !state.isEmpty() && state.containsKey(UKEY_FILE_COMPRESSION_ENABLED)) {
                PackedFileImpl.setCompressionEnabledForNewFiles((Boolean)state.get(UKEY_FILE_COMPRESSION_ENABLED, Boolean.class));
            }
        }
    }

    @Override
    public void init(WorkbenchManager manager) {
        super.init(manager);
    }

    public double getVersion() {
        return 1.0d;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public String getName() {
        return "Data Compression";
    }

    @Override
    public JComponent getPreferenceView() {
        if(panel == null) {
            panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
            panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
            compressionEnabledCheckBox = new JCheckBox("Save CLC data elements in a compressed format");
            compressionEnabledCheckBox.setToolTipText("<html>With this option enabled, data created by the Workbench is stored in a compressed format.<br>This option applies only to newly created data elements.<br>Existing data elements remain in their original format.</html>");
            panel.add(compressionEnabledCheckBox);
        }
        return panel;
    }

    @Override
    public void updateUI() {
        compressionEnabledCheckBox.setSelected(PackedFileImpl.isCompressionEnabledForNewFiles());
    }

    @Override
    public PreferenceGroup getGroup() {
        return PreferenceConstants.ADVANCED;
    }

    public boolean savePreferences() {
        PackedFileImpl.setCompressionEnabledForNewFiles(compressionEnabledCheckBox.isSelected());
        return true;
    }
}
