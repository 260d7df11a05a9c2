/*
 * Keeps the four fixed preference groups in a list and routes lookups, saving, cleanup and change
 * notification across them in that list's order. The constructor creates the groups, publishes
 * them through PreferenceConstants and registers each with the user settings manager. Saving first
 * collects the dirty preference IDs from every group. It then saves each group and, only if all
 * succeed, applies the subscribers whose plugin ID is among those IDs. The visitor walk over every
 * plugin underlies both cleanup and the restart check.
 */
package com.zalvevio.framework.preference;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.free.framework.preferences.PreferenceConstants;
import com.zalvevio.api.free.framework.preferences.PreferenceGroup;
import com.zalvevio.api.free.framework.preferences.PreferenceManager;
import com.zalvevio.api.free.framework.preferences.PreferencePlugin;
import com.zalvevio.api.free.framework.preferences.PreferenceSubscriber;
import com.zalvevio.api.free.framework.preferences.PreferenceVisitor;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;

public class PreferenceManagerImpl implements PreferenceManager
{
	/**
	 * Filled at construction as GENERAL, VIEW, DATA, ADVANCED; that order decides which group
	 * answers first in the by-ID and by-class lookups.
	 */
	private List<PreferenceGroup> groups = new ArrayList<PreferenceGroup>();
	/**
	 * Copy-on-write so a subscriber can be added or removed while firePreferences is iterating;
	 * the loop works on a snapshot.
	 */
	private List<PreferenceSubscriber> prefListeners = new CopyOnWriteArrayList<PreferenceSubscriber>();
	private ClcFileFilter prefFilter = new ClcFileFilter(new String[]{"cpf"}, "CLC Preference (.cpf)");

	
	public PreferenceManagerImpl(WorkbenchManager manager)
	{
		// Overwrites the shared PreferenceConstants fields, so each construction replaces the
		// group instances that other code reaches through them.
		PreferenceConstants.GENERAL = new GeneralGroup(manager);
		PreferenceConstants.VIEW = new ViewGroup(manager);
		PreferenceConstants.DATA = new DataGroup(manager);
		PreferenceConstants.ADVANCED = new AdvancedGroup(manager);
		
		groups.add(PreferenceConstants.GENERAL);
		groups.add(PreferenceConstants.VIEW);
		groups.add(PreferenceConstants.DATA);
		groups.add(PreferenceConstants.ADVANCED);
		
	
		
		manager.getUserSettingsManager().addUserSettingsSupportObj(PreferenceConstants.GENERAL);
		manager.getUserSettingsManager().addUserSettingsSupportObj(PreferenceConstants.VIEW);
		manager.getUserSettingsManager().addUserSettingsSupportObj(PreferenceConstants.DATA);
		manager.getUserSettingsManager().addUserSettingsSupportObj(PreferenceConstants.ADVANCED);
		
	}

	@Override
	public void removePreferenceByClassName(String className)
	{
		// Asked of every group, since the class may be registered in any of them.
		for(PreferenceGroup group : groups)
		{
			group.removePreferenceByClass(className);
		}
	}
	
	@Override
	public void visitAllPreferences(PreferenceVisitor visitor)
	{
		for(PreferenceGroup group : groups)
		{
			for(PreferencePlugin plugin : group.getPreferences())
			{
				visitor.visit(plugin);
			}
		}
	}
	
	@Override
	public PreferencePlugin getPluginById(String id)
	{
		for(PreferenceGroup group : groups)
		{
			for(PreferencePlugin plugin : group.getPreferences())
			{
				// The first plugin whose class key matches wins, searching groups in list order;
				// null when none matches.
				if (plugin.getClassKey().equals(id))
				{
					return plugin;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns all preference classes that has at some point in time been set to dirty
	 * @return The set of all dirty preferences
	 */
	private Set<String> getAllDirtyPreferences()
	{
		Set<String> res = new HashSet<String>();
		for(PreferenceGroup group : groups)
		{
			res.addAll(group.getDirtyPreferences());
		}
		return res;
	}
	
	@Override
	public boolean savePrefererences()
	{
		// Gathered before any group saves, so notification uses the IDs that were dirty going into
		// the save.
		Set<String> allDirty = getAllDirtyPreferences();
		boolean success = true;
		for(PreferenceGroup group : groups)
		{
			// The non-short-circuit & makes every group attempt its save even after an earlier one
			// failed; a single failure makes the result false and skips notification.
			success = success & group.savePreferences();
		}
		if (success)
		{
			firePreferences(allDirty);
		}
		return success;
	}

	@Override
	public Collection<PreferenceGroup> getPreferenceGroups()
	{
		// Hands out the internal list itself, not a copy.
		return groups;
	}

	@Override
	public PreferencePlugin getPreferenceSet(Class<?> clazz)
	{
		for(PreferenceGroup group : groups)
		{
			PreferencePlugin prefByClass = group.getPrefByClass(clazz);
			// The first group that knows the class answers; if every group returns null, so does
			// this method.
			if (prefByClass != null)
			{
				return prefByClass;
			}
		}
		return null;
	}
	
	
	private class GeneralGroup extends PreferenceGroup
	{


		public GeneralGroup(WorkbenchManager manager)
		{
			super(manager);
		}

		@Override
		public Icon getIcon()
		{
			return IconLoader.loadIcon("prefdialog/cog_2_48_n_p.png");
		}

		@Override
		public String getTitle()
		{
			return "General";
		}

		@Override
		public Serializable getUserStateKey()
		{
			return "prefgroup_general";
		}

		
		
	}

	private class ViewGroup extends PreferenceGroup
	{
		public ViewGroup(WorkbenchManager manager)
		{
			super(manager);
		}

		@Override
		public Icon getIcon()
		{
			return IconLoader.loadIcon("prefdialog/picture_48_n_p.png");
		}

		@Override
		public String getTitle()
		{
			return "View";
		}

		@Override
		public Serializable getUserStateKey()
		{
			return "prefgroup_view";
		}
		
	}
	
	private class DataGroup extends PreferenceGroup
	{

		
		public DataGroup(WorkbenchManager manager)
		{
			super(manager);
		}

		@Override
		public Icon getIcon()
		{
			return IconLoader.loadIcon("clcobjects/dna_48_d_p.png");
		}

		@Override
		public String getTitle()
		{
			return "Data";
		}

		@Override
		public Serializable getUserStateKey()
		{
			return "prefgroup_data";
		}
		
	}
	
	private class AdvancedGroup extends PreferenceGroup
	{
		
		public AdvancedGroup(WorkbenchManager manager)
		{
			super(manager);
		}

		@Override
		public Icon getIcon()
		{
			return IconLoader.loadIcon("prefdialog/options_1_48_n_p.png");
		}

		@Override
		public String getTitle()
		{
			return "Advanced";
		}

		@Override
		public Serializable getUserStateKey()
		{
			return "prefgroup_advanced";
		}
		
	}

	@Override
	public void addPreferenceSubscriber(PreferenceSubscriber subscriber)
	{
		prefListeners.add(subscriber);
	}
	
	@Override
	public void removePreferenceSubscriber(PreferenceSubscriber subscriber)
	{
		prefListeners.remove(subscriber);
	}
	
	/**
	 * Fires the change of preferences, notifying all subscribers relevant for the specific preferences
	 * @param touchedPreferenceIDs The IDs of preferences that have been touched, or null to notify every subscriber
	 */
	private void firePreferences(Set<String> touchedPreferenceIDs)
	{
		for(PreferenceSubscriber subscriber : prefListeners)
		{
			String pluginID = subscriber.getPluginID();
			// A subscriber with no plugin ID is applied on every fire, and a null set applies
			// everyone. Example: touched {"a"} with subscribers "a", "b" and null applies the "a"
			// and null ones only.
			if (pluginID == null || touchedPreferenceIDs == null || touchedPreferenceIDs.contains(pluginID))
			{
				subscriber.applyPreference();
			}
		}
	}

	@Override
	public void notifyAllSubscribers(List<String> pluginIDList)
	{
		// Copied into a HashSet for contains lookups; a null list stays null and so reaches every
		// subscriber.
		firePreferences(pluginIDList == null ? null : new HashSet<>(pluginIDList));
	}

	@Override
	public ClcFileFilter getPrefFileFilter()
	{
		return prefFilter;
	}

	@Override
	public void cleanAllPlugins()
	{
		visitAllPreferences(new PreferenceVisitor()
		{

			@Override
			public void visit(PreferencePlugin plugin)
			{
				plugin.cleanup();
			}
		});
	}

	/**
	 * A field rather than a local because the anonymous visitor cannot assign a local of the
	 * enclosing method; it is reset on each call.
	 */
	private boolean anyPluginRestart;
	@Override
	public boolean doesAnyPluginRequireRestart()
	{
		anyPluginRestart = false;
		visitAllPreferences(new PreferenceVisitor()
		{

			@Override
			public void visit(PreferencePlugin plugin)
			{
				// Only a plugin that both needs a restart and is dirty counts; once the flag is
				// true, the || keeps later plugins from clearing it.
				anyPluginRestart = anyPluginRestart || (plugin.restartRequired() && plugin.isDirty());
			}
		});
		return anyPluginRestart;
	}
}
