/*
 * Records which named view setting is the default for each editor type, keeping the pairs in a
 * State that is saved under one child key. updateUI rebuilds the panel with one tab per editor
 * type, each holding a group of radio buttons. savePreferences reads the selections back from
 * those tabs and replaces every stored entry. Settings can also be changed directly through
 * putSetting, removeSetting and setPreferenceValue.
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * View Settings for each editor type
 */
public class ViewSettingsDefaultPreference extends PreferencePlugin
{
	private JPanel panel;
	private ClcEditorTabs editorTabs;
	/**
	 * Keys are editor type strings, and values are the selected setting names.
	 */
	private State settings = new State();
	
	public double getVersion()
	{
		return 1;
	}
	
	@Override
	public String getClassKey()
	{
		return "view_settings_pref";
	}
	
	@Override
	public void init(WorkbenchManager manager)
	{
		super.init(manager);
	}
	
	@Override
	public Serializable getPreferences()
	{
		State result = new State();
		// Wrapping the map under one key lets setPreferences find it again with getChild.
		result.put("view settings default", settings);
		return result.asSerializable();
	}
	
	@Override
	public void setPreferences(Serializable setting)
	{
		State state = State.fromSerializable(setting);
		if (state != null)
		{
			State sc = state.getChild("view settings default");
			// putAll merges, so entries already held but absent from the loaded state are kept.
			settings.putAll(sc);
		}
	}
	
	@Override
	public String getName()
	{
		return "User Defined View Settings";
	}
	
	@Override
	public JComponent getPreferenceView()
	{
		if (panel == null)
		{
			panel = new JPanel();
			panel.setLayout(new BorderLayout());
		}
		return panel;
	}
	
	@Override
	public PreferenceGroup getGroup()
	{
		return PreferenceConstants.VIEW;
	}
	
	public boolean savePreferences()
	{
		// Clearing first means only editor types that have a tab survive, and if updateUI never
		// built the tabs, saving leaves the map empty.
		settings.asMap().clear();
		if (editorTabs != null)
		{
			// Treats every tab component as an EditorSettingsPanel.
			for (EditorSettingsPanel b1 : (Collection<EditorSettingsPanel>) (Collection) editorTabs.getComponentsCollection())
			{
				String editorType = b1.getEditorType();
				String setting = b1.getSelectedSetting();
				settings.put(editorType, setting);
			}
		}
		return true;
	}
	
	public String getSettingValue(String editorType)
	{
		return (String) settings.get(editorType, String.class);
	}
	
	public void setPreferenceValue(Object prefValue)
	{
		// Accepts only a two-element String array, read as editorType then settingName, and
		// ignores anything else.
		if (prefValue != null && prefValue instanceof String[] && ((String[]) prefValue).length == 2)
			putSetting(((String[]) prefValue)[0], ((String[]) prefValue)[1]);
	}
	
	public void putSetting(String editorType, String settingName)
	{
		settings.put(editorType, settingName);
	}
	
	public void removeSetting(String editorType)
	{
		settings.asMap().remove(editorType);
	}
	
	@Override
	public void updateUI()
	{
		Set<String> editorTypes = getManager().getEditorManager().getAllViewSheetMaps().keySet();
		// The listeners are removed before removeAll and added again once the new tabs are in
		// place.
		removeHelpFullDirtyActionListenerToComponent(panel);
		panel.removeAll();
		if (editorTypes.isEmpty())
		{
			JLabel lab = new JLabel("No View Settings defined yet");
			panel.add(lab, BorderLayout.CENTER);
		}
		else
		{
			
			// A fresh tab set is built on each call, and its update hook defers the rebuild
			// through invokeLater so it runs after the current event rather than inside it.
			editorTabs = new ClcEditorTabs(manager)
			{
				private static final long serialVersionUID = 1L;
				
				protected void update()
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							ViewSettingsDefaultPreference.this.updateUI();
						}
					});
				}
			};
			
			for (String editorType : editorTypes)
			{
				// Editor types without a sample instance get no tab, so savePreferences will drop
				// their entries.
				Editor editor = getManager().getEditorManager().getSampleEditorInstance(editorType);
				if (editor != null)
				{
					EditorSettingsPanel p1 = new EditorSettingsPanel(editorType);
					editorTabs.registerEditor(editor.getClassKey(), p1);
					String settingName = (String) settings.get(editorType, String.class);
					// A missing or unmatched setting name selects the first button, the standard
					// settings.
					p1.selectSetting(settingName);
				}
			}
			
			panel.add(editorTabs, BorderLayout.CENTER);
			addHelpFullDirtyActionListenerToComponent(panel);
		}
		panel.revalidate();
		panel.repaint();
	}
	
	/**
	 * Shows a standard-settings button followed by one radio button per named setting for an
	 * editor type, and any click marks the preference dirty.
	 */
	private class EditorSettingsPanel extends JPanel
	{
		private static final long serialVersionUID = 5502970301758567584L;
		private String editorType;
		private ButtonGroup buttonGroup;
		
		public EditorSettingsPanel(final String className)
		{
			editorType = className;
			String selectedSetting = getSettingValue(className);
			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createTitledBorder("Select user settings as standard"));
			// The keys of the editor type's settings map become the button labels.
			Set<String> keySet = getManager().getEditorManager().getSettingsMapForEditorType(editorType).keySet();
			JRadioButton but;
			buttonGroup = new ButtonGroup();
			GridBagConstraints c2 = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0);
			but = new JRadioButton("CLC Standard Settings");
			but.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					setDirty(true);
				}
			});
			add(but, c2);
			buttonGroup.add(but);
			// Each button goes on the next grid row in column 0.
			c2.gridy++;
			for (String name : keySet)
			{
				but = new JRadioButton(name);
				but.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						setDirty(true);
					}
				});
				buttonGroup.add(but);
				add(but, c2);
				if (name.equals(selectedSetting))
				{
					but.setSelected(true);
				}
				c2.gridy++;
			}
		}
		
		/**
		 * Matches by button text and overrides any selection the constructor already made.
		 */
		public void selectSetting(String settingName)
		{
			Enumeration enumr = buttonGroup.getElements();
			boolean selected = false;
			while (enumr.hasMoreElements())
			{
				JRadioButton b1 = (JRadioButton) enumr.nextElement();
				if (b1.getText().equals(settingName))
				{
					b1.setSelected(true);
					selected = true;
					break;
				}
			}
			if (!selected && buttonGroup.getButtonCount() > 0)
			{
				((JRadioButton) buttonGroup.getElements().nextElement()).setSelected(true);
			}
		}
		
		/**
		 * Returns the text of the selected button, or null if none is selected, and the standard
		 * button's text is returned as it is.
		 */
		public String getSelectedSetting()
		{
			Enumeration enumr = buttonGroup.getElements();
			while (enumr.hasMoreElements())
			{
				JRadioButton b1 = (JRadioButton) enumr.nextElement();
				if (b1.isSelected())
				{
					return b1.getText();
				}
			}
			return null;
		}
		
		public String getEditorType()
		{
			return editorType;
		}
	}
}
