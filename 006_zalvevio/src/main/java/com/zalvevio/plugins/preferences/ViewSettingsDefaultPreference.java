/*
 * Keeps a map from editor id to the label of the view setting chosen as default for that editor,
 * and builds a Swing panel for editing it. setPreferences merges a stored State into the map and
 * getPreferences wraps the map under one child key in the same way. updateUI rebuilds the panel
 * with one tab of radio buttons per editor that has view settings, and savePreferences clears the
 * map and refills it from the selected buttons. getPreferenceView must run before updateUI,
 * because updateUI uses the view field without a null check.
 */
package com.zalvevio.plugins.preferences;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.gui.components.tabs.ClcEditorTabs;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Preference to let user select default view sheets
 *
 */
public class ViewSettingsDefaultPreference extends PreferencePlugin {

    /**
     * Created lazily by getPreferenceView; updateUI empties it and fills it again.
     */
    private JPanel view;
    /**
     * Set only by updateUI when at least one editor id exists, and not reset when none do; while
     * it is null, savePreferences just clears the map.
     */
    private ClcEditorTabs viewTabs;
    /**
     * Editor id mapped to the label of its default view setting; written by setPreferences, the
     * setters and savePreferences.
     */
    private State settingsMap = new State();
    /**
     * Child key under which the map is nested in the serialized preference State.
     */
    private static final String UKEY_SETTINGS = "view settings default";

    public ViewSettingsDefaultPreference() {
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "view_settings_pref";
    }

    public void init(WorkbenchManager manager) {
        super.init(manager);
    }

    /**
     * Nests the map under UKEY_SETTINGS instead of serializing it directly, which is the shape
     * setPreferences reads back.
     */
    public Serializable getPreferences() {
        State map = new State();
        map.put(UKEY_SETTINGS, settingsMap);
        return map.asSerializable();
    }

    /**
     * Merges with putAll rather than replacing, so entries already in the map that are absent from
     * the stored preferences survive; a null result from fromSerializable leaves the map
     * unchanged.
     */
    public void setPreferences(Serializable preferences) {
        State pref = State.fromSerializable(preferences);
        if (pref != null) {
            settingsMap.putAll(pref.getChild(UKEY_SETTINGS));
        }
    }

    public String getName() {
        return "User Defined View Settings";
    }

    public JComponent getPreferenceView() {
        if (view == null) {
            view = new JPanel();
            view.setLayout(new BorderLayout());
        }
        return view;
    }

    public PreferenceGroup getGroup() {
        return PreferenceConstants.VIEW;
    }

    /**
     * The map is cleared first, so any editor without a tab loses its entry. Every tab component
     * is cast to SettingsPanel, and the text of its selected button is stored under its editor id,
     * or null when nothing is selected. Returns true in every case.
     */
    public boolean savePreferences() {
        settingsMap.asMap().clear();
        if (viewTabs != null) {
            Collection<Component> components = viewTabs.getComponentsCollection();
            for (Iterator<Component> iterator = components.iterator(); iterator.hasNext();) {
                SettingsPanel settingsPanel = (SettingsPanel) iterator.next();
                String editorId = settingsPanel.getEditorId();
                String defaultSetting = settingsPanel.getDefaultSetting();
                settingsMap.put(editorId, defaultSetting);
            }
        }
        return true;
    }

    /**
     * Reads the map only, so it reflects the last save or setter call rather than the current
     * radio selection.
     */
    public String getDefaultViewSetting(String editorId) {
        return (String) settingsMap.get(editorId, String.class);
    }

    /**
     * Accepts only a two-element String array read as {editorId, settingsName}; for example {"a",
     * "b"} stores "b" under "a", and any other value is ignored without error.
     */
    public void setPreferenceValue(Object value) {
        if (value != null && value instanceof String[] && ((String[]) value).length == 2) {
            setDefaultViewSetting(((String[]) value)[0], ((String[]) value)[1]);
        }
    }

    public void setDefaultViewSetting(String editorId, String settingsName) {
        settingsMap.put(editorId, settingsName);
    }

    public void removeDefaultViewSetting(String editorId) {
        settingsMap.asMap().remove(editorId);
    }

    /**
     * Editor ids come from the keys of the editor manager's view sheet maps. The dirty listener is
     * detached before the contents are removed and reattached only in the non-empty branch, after
     * the new tabs are in place. revalidate and repaint follow because the component tree was
     * replaced.
     */
    public void updateUI() {
        State settings = getManager().getEditorManager().getAllViewSheetMaps();
        Set<String> editorIds = settings.keySet();
        removeHelpFullDirtyActionListenerToComponent(view);
        view.removeAll();
        if (editorIds.isEmpty()) {
            view.add(new JLabel("No View Settings defined yet"), BorderLayout.CENTER);
        } else {
            // The tabs' update hook reruns updateUI later on the event thread through invokeLater
            // instead of calling it inline.
            viewTabs = new ClcEditorTabs(manager) {
                private static final long serialVersionUID = 1L;

                protected void update() {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            ViewSettingsDefaultPreference.this.updateUI();
                        }
                    });
                }
            };
            for (Iterator<String> iterator = editorIds.iterator(); iterator.hasNext();) {
                String editorId = iterator.next();
                Editor editor = getManager().getEditorManager().getSampleEditorInstance(editorId);
                // Editors with no sample instance get no tab, so savePreferences writes no entry
                // for them.
                if (editor == null)
                    continue;
                SettingsPanel settingsPanel = new SettingsPanel(editorId);
                // The tab is registered under the editor's class key, while the panel keeps
                // editorId, which savePreferences uses as the map key.
                viewTabs.registerEditor(editor.getClassKey(), settingsPanel);
                String name = (String) settingsMap.get(editorId, String.class);
                // The constructor already selects a matching name; this call also falls back to
                // the first button when the stored name matches no button.
                settingsPanel.setDefaultSetting(name);
            }
            view.add(viewTabs, BorderLayout.CENTER);
            addHelpFullDirtyActionListenerToComponent(view);
        }
        view.revalidate();
        view.repaint();
    }

    /**
     * One tab's contents: a first button for the standard settings followed by one button per
     * named setting of the editor type, all in one ButtonGroup so that at most one is selected.
     * Clicking any button marks the preference dirty.
     */
    private class SettingsPanel extends JPanel {
        private static final long serialVersionUID = 5502970301758567584L;
        private String editorId;
        private ButtonGroup settingsButtons;

        public SettingsPanel(String editorId) {
            this.editorId = editorId;
            String defaultSetting = getDefaultViewSetting(editorId);
            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createTitledBorder("Select user settings as standard"));
            State settings = getManager().getEditorManager().getSettingsMapForEditorType(this.editorId);
            Set<String> settingsNames = settings.keySet();
            settingsButtons = new ButtonGroup();
            // gridy is increased after each button, so the buttons stack in a single left-aligned
            // column.
            GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0);
            JRadioButton noneBut = new JRadioButton("CLC Standard Settings");
            noneBut.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setDirty(true);
                }
            });
            add(noneBut, constraints);
            // Added to the group first, so it is the element that setDefaultSetting's fallback
            // picks.
            settingsButtons.add(noneBut);
            constraints.gridy++;
            for (Iterator<String> iterator = settingsNames.iterator(); iterator.hasNext();) {
                String settingsName = iterator.next();
                JRadioButton nameButton = new JRadioButton(settingsName);
                nameButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        setDirty(true);
                    }
                });
                settingsButtons.add(nameButton);
                add(nameButton, constraints);
                // The standard button is never preselected here; if no name matches, nothing is
                // selected until setDefaultSetting runs.
                if (settingsName.equals(defaultSetting)) {
                    nameButton.setSelected(true);
                }
                constraints.gridy++;
            }
        }

        /**
         * Matching is by button text. If a stored name such as "Old" no longer matches any button,
         * the first button in the group, the standard one, is selected instead.
         */
        public void setDefaultSetting(String settingsName) {
            Enumeration<AbstractButton> e = settingsButtons.getElements();
            boolean found = false;
            while (e.hasMoreElements()) {
                JRadioButton setBut = (JRadioButton) e.nextElement();
                if (setBut.getText().equals(settingsName)) {
                    setBut.setSelected(true);
                    found = true;
                    break;
                }
            }
            if (!found && settingsButtons.getButtonCount() > 0) {
                // CLC Standard
                ((JRadioButton) settingsButtons.getElements().nextElement()).setSelected(true);
            }
        }

        /**
         * For the standard button this returns its display text, and that text is what
         * savePreferences stores.
         */
        public String getDefaultSetting() {
            Enumeration<AbstractButton> e = settingsButtons.getElements();
            while (e.hasMoreElements()) {
                JRadioButton setBut = (JRadioButton) e.nextElement();
                if (setBut.isSelected()) {
                    return setBut.getText();
                }
            }
            return null;
        }

        public String getEditorId() {
            return editorId;
        }
    }
}
