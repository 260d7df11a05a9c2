/*
 * Lists every plugin known to the workbench's plugin manager, dynamic and installed, as sorted
 * ManagePluginsListEntry rows, with a hint panel when there are none. doPopulate merges the two
 * sources, sorts them and adds the entries inside runOnEdtAndWait.
 */
package com.zalvevio.plugins.manager.components;

import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.manager.WorkbenchManagerDialog;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ManagePluginsList
extends
	StyledList
{
	private static final long serialVersionUID = -1587304609406743899L;
	
	private final WorkbenchManagerDialog parentDialog;
	private WorkbenchManager manager;

	public ManagePluginsList(WorkbenchManagerDialog parentDialog, WorkbenchManager workbenchManager)
	{
		this.manager = workbenchManager;
		this.parentDialog = parentDialog;
		this.manager = workbenchManager;
		
		// The empty panel stacks a bold headline over an 11-point hint that points to the Download
		// Plugins toolbar entry and the Install from File button.
		JPanel emptyPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints(
				0, 0,  
				1, 1,  
				0, 0,
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, 
				new Insets(2, 2, 2, 2), 
				0, 0
			);
		emptyPanel.setOpaque(false);
		JLabel headline = new JLabel("No plugins installed", JLabel.CENTER);
		headline.setOpaque(false);
		headline.setFont(headline.getFont().deriveFont(Font.BOLD));
		emptyPanel.add(headline, c);
		c.gridy = 1;	
		JLabel descr = new JLabel("Please select \"Download Plugins\" from the toolbar or click the \"Install from File\" button.", JLabel.CENTER);
		descr.setOpaque(false);
		descr.setFont(descr.getFont().deriveFont(11f));
		emptyPanel.add(descr, c);
		setEmptyComponent(emptyPanel);
	}

	@Override
	public void doPopulate()
	{
		// The list returned by getDynamicPlugins is extended and sorted in place, so it must allow
		// modification. Installed plugins are appended only when contains finds no equal element,
		// so dynamic [B, A] plus installed [A, C] gives [B, A, C] before sorting.
		final List<InstallableDescriptor> plugins = manager.getPluginManager().getDynamicPlugins();
		for (InstallableDescriptor plugin : manager.getPluginManager().getInstalledPlugins())
		{
			if (!plugins.contains(plugin))
				plugins.add(plugin);
		}
		// The sort uses the descriptors' natural ordering from compareTo.
		Collections.sort(plugins);
		runOnEdtAndWait(new Runnable()
		{
			@Override
			public void run()
			{
				for (Iterator<InstallableDescriptor> it = plugins.iterator(); it.hasNext();) 
				{
					InstallableDescriptor d = it.next();
					addEntry(new ManagePluginsListEntry(d, ManagePluginsList.this, parentDialog, manager));
				}
			}
		});
	}
}
