/*
 * A checkbox list for choosing which preference plugins to export. It shows an "All" box on the
 * first row, then one PreferenceBox per plugin in the order visitAllPreferences supplies them.
 * getChosenPreferences reads the boxes' states at the moment it is called.
 */
package com.zalvevio.framework.preference;

import com.zalvevio.api.free.framework.preferences.PreferenceManager;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.framework.preferences.PreferenceVisitor;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PreferenceExportPanel extends JPanel {
	private static final long serialVersionUID = -8414285955250555114L;
	private final PreferenceManager pManager;
	private final List<PreferenceBox> prefBoxes = new ArrayList<PreferenceBox>();
	/**
	 * A single constraints object is shared by every add call, with gridy advanced after each one.
	 * GridBagLayout copies the constraints on add, so each checkbox keeps the row it was added
	 * with.
	 */
	private final GridBagConstraints constraints = new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,5,0,5),0,0);
	public PreferenceExportPanel(PreferenceManager pManager) {
		this.pManager = pManager;
		init();
	}
	
	private void init() {
		setLayout(new GridBagLayout());
		
		final JCheckBox allBox = new JCheckBox("All");
		allBox.setFont(allBox.getFont().deriveFont(Font.BOLD));
		add(allBox,constraints);
		constraints.gridy++;
		allBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				for (PreferenceBox preferenceBox : prefBoxes) {
					// "All" copies its own state onto every plugin box, but ticking individual
					// boxes never changes "All".
					preferenceBox.setSelected(allBox.isSelected());
				}
			}
		});
		
		PreferenceVisitor visitor = new PreferenceVisitor() {
			public void visit(final PreferencePlugin plugin) {
				PreferenceBox box = new PreferenceBox(plugin);
				add(box,constraints);
				prefBoxes.add(box);
				constraints.gridy++;
			}
		};
		pManager.visitAllPreferences(visitor);
	}

	/**
	 * Returns a new list of the selected plugins in display order, which is empty when nothing is
	 * ticked.
	 */
	public Collection<PreferencePlugin> getChosenPreferences() {
		ArrayList<PreferencePlugin> res = new ArrayList<PreferencePlugin>();
		for (PreferenceBox preferenceBox : prefBoxes) {
			if(preferenceBox.isSelected()) {
				res.add(preferenceBox.getPreference());
			}
		}
		return res;
	}

	/**
	 * A checkbox labelled with the plugin's name that keeps the plugin, so a selection maps
	 * straight back to it.
	 */
	private class PreferenceBox extends JCheckBox {
		private static final long serialVersionUID = -4080807010757572028L;
		private final PreferencePlugin plugin;
		
		public PreferenceBox(PreferencePlugin plugin) {
			super(plugin.getName());
			this.plugin = plugin;
		}

		public PreferencePlugin getPreference() {
			return plugin;
		}
	}
}
