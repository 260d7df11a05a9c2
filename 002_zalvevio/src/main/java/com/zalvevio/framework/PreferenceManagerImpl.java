/*
 * Keeps the preference plugins in four fixed groups: general, view, data and advanced. The
 * constructor creates them, publishes them through PreferenceConstants' static fields and
 * registers each with the user settings manager, so building another manager replaces those static
 * fields. Lookups walk the groups in that order, then each group's plugins, and return the first
 * match or null. Saving gathers the ids of dirty preferences first and then saves every group.
 * Only when all groups succeed does it call applyPreference on subscribers whose plugin id was
 * among those ids, or who have no id.
 */
package com.zalvevio.framework;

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

/**
 * Internal implementation of the preference manager.
 */
public class PreferenceManagerImpl implements PreferenceManager {

  private List<PreferenceGroup> groups = new ArrayList<>();

  /**
   * A copy-on-write list lets subscribers be added or removed while notifySubscribers iterates,
   * without a ConcurrentModificationException.
   */
  private List<PreferenceSubscriber> subscribers = new CopyOnWriteArrayList<PreferenceSubscriber>();

  private ClcFileFilter prefFileFilter = new ClcFileFilter(new String[]{"cpf"}, "CLC Preference (.cpf)");

  /**
   * Set by the visitor in doesAnyPluginRequireRestart; it is a field because the anonymous visitor
   * cannot assign to a local variable of the method.
   */
  private boolean restartNeeded;

  public PreferenceManagerImpl(WorkbenchManager wbm) {
    super();
    PreferenceConstants.GENERAL = new GeneralPreferenceGroup(wbm);
    PreferenceConstants.VIEW = new ViewPreferenceGroup(wbm);
    PreferenceConstants.DATA = new DataPreferenceGroup(wbm);
    PreferenceConstants.ADVANCED = new AdvancedPreferenceGroup(wbm);

    // List order sets the search order for lookups and the order in which groups are saved and
    // visited.
    groups.add(PreferenceConstants.GENERAL);
    groups.add(PreferenceConstants.VIEW);
    groups.add(PreferenceConstants.DATA);
    groups.add(PreferenceConstants.ADVANCED);

    wbm.getUserSettingsManager().addUserSettingsSupportObj(PreferenceConstants.GENERAL);
    wbm.getUserSettingsManager().addUserSettingsSupportObj(PreferenceConstants.VIEW);
    wbm.getUserSettingsManager().addUserSettingsSupportObj(PreferenceConstants.DATA);
    wbm.getUserSettingsManager().addUserSettingsSupportObj(PreferenceConstants.ADVANCED);
  }

  @Override
  public void removePreferenceByClassName(String cl) {
    for (PreferenceGroup pg : groups) {
      pg.removePreferenceByClass(cl);
    }

  }

  @Override
  public void visitAllPreferences(PreferenceVisitor visitor) {
    for (PreferenceGroup pg : groups) {
      for (PreferencePlugin pp : pg.getPreferences()) {
        visitor.visit(pp);
      }
    }
  }

  @Override
  public PreferencePlugin getPluginById(String pID) {
    for (PreferenceGroup pg : groups) {
      for (PreferencePlugin pp : pg.getPreferences()) {
        // The first plugin whose class key matches wins, so a duplicate key in a later group is
        // never returned; null if nothing matches.
        if (pp.getClassKey().equals(pID)) {
          return pp;
        }
      }
    }
    return null;
  }

  // Figures out which preference has been changed and are not "clean"

  private Set<String> collectDirtyPreferences() {
    Set<String> dirtyIDs = new HashSet<String>();
    for (PreferenceGroup pg : groups) {
      dirtyIDs.addAll(pg.getDirtyPreferences());
    }
    return dirtyIDs;
  }

  // Save all changed preferences; subscribers are only notified if every
  // group saved successfully.

  @Override
  public boolean savePrefererences() {
    // Ids are gathered before any group saves, so the notified set reflects the preferences that
    // were dirty when saving began.
    Set<String> dirtyIDs = collectDirtyPreferences();

    boolean allSaved = true;
    for (PreferenceGroup pg : groups) {
      // The non-short-circuit &= keeps saving the remaining groups after one fails. Example:
      // results true, false, true give false, with all three groups attempted.
      allSaved &= pg.savePreferences();
    }
    if (allSaved) {
      notifySubscribers(dirtyIDs);
    }
    return allSaved;
  }

  // Lists all loaded preference groups

  @Override
  public Collection<PreferenceGroup> getPreferenceGroups() {
    // Returns the internal list itself, not a copy.
    return (groups);
  }

  // Finds the preference set of the given class

  @Override
  public PreferencePlugin getPreferenceSet(Class<?> psClass) {
    for (PreferenceGroup pg : groups) {
      // The first group holding a plugin of that class decides the result.
      PreferencePlugin pp = pg.getPrefByClass(psClass);
      if (pp != null) {
        return pp;
      }
    }

    return null;
  }

  // Add a subscriber on a preference that call notifySubscribers will call
  // applyPreference on
  @Override
  public void addPreferenceSubscriber(PreferenceSubscriber p) {
    subscribers.add(p);
  }

  // Remove a preference subscriber
  @Override
  public void removePreferenceSubscriber(PreferenceSubscriber p) {
    subscribers.remove(p);
  }

  // Notify all subscribers related to any of the fp entries of a change
  // or just notify them all by using null
  private void notifySubscribers(Set<String> fp) {
    for (PreferenceSubscriber p : subscribers) {
      String plid = p.getPluginID();
      // Subscribers without a plugin id are always notified
      if (plid == null || fp == null || fp.contains(plid)) {
        p.applyPreference();
      }
    }
  }

  // Notify all subscribers with a given list of affected subscribers
  @Override
  public void notifyAllSubscribers(List<String> a) {
    // A null list becomes a null set, which notifies every subscriber. Otherwise the list is
    // copied into a set for the contains checks.
    notifySubscribers(a == null ? (Set<String>) (null) : new HashSet<String>(a));
  }

  @Override
  public ClcFileFilter getPrefFileFilter() {
    return prefFileFilter;
  }


  // Calls cleanup on every preference plugin

  @Override
  public void cleanAllPlugins() {
    visitAllPreferences(new PreferenceVisitor() {

      @Override
      public void visit(PreferencePlugin plugin) {
        plugin.cleanup();
      }
    });
  }

  @Override
  public boolean doesAnyPluginRequireRestart() {
    // Reset before each scan so an earlier true result does not carry over.
    restartNeeded = false;
    visitAllPreferences(new PreferenceVisitor() {

      @Override
      public void visit(PreferencePlugin plugin) {
        // Only plugins that are both dirty and need a restart count, and once the flag is true it
        // stays true for the remaining visits.
        restartNeeded = restartNeeded || (plugin.restartRequired() && plugin.isDirty());
      }
    });
    return restartNeeded;
  }

  /**
   * The four group classes differ only in icon, title and the key returned by getUserStateKey.
   */
  private class GeneralPreferenceGroup extends PreferenceGroup {

    public GeneralPreferenceGroup(WorkbenchManager wbm) {
      super(wbm);
    }

    @Override
    public Icon getIcon() {
      return (IconLoader.loadIcon("prefdialog/cog_2_48_n_p.png"));
    }

    @Override
    public String getTitle() {
      return ("General");
    }

    @Override
    public Serializable getUserStateKey() {
      return "prefgroup_general";
    }
  }

  private class ViewPreferenceGroup extends PreferenceGroup {

    public ViewPreferenceGroup(WorkbenchManager wbm) {
      super(wbm);
    }

    @Override
    public Icon getIcon() {
      return (IconLoader.loadIcon("prefdialog/picture_48_n_p.png"));
    }

    @Override
    public String getTitle() {
      return ("View");
    }

    @Override
    public Serializable getUserStateKey() {
      return "prefgroup_view";
    }
  }

  private class DataPreferenceGroup extends PreferenceGroup {

    public DataPreferenceGroup(WorkbenchManager wbm) {
      super(wbm);
    }

    @Override
    public Icon getIcon() {
      return (IconLoader.loadIcon("clcobjects/dna_48_d_p.png"));
    }

    @Override
    public String getTitle() {
      return ("Data");
    }

    @Override
    public Serializable getUserStateKey() {
      return "prefgroup_data";
    }
  }

  private class AdvancedPreferenceGroup extends PreferenceGroup {

    public AdvancedPreferenceGroup(WorkbenchManager wbm) {
      super(wbm);
    }

    @Override
    public Icon getIcon() {
      return (IconLoader.loadIcon("prefdialog/options_1_48_n_p.png"));
    }

    @Override
    public String getTitle() {
      return ("Advanced");
    }

    @Override
    public Serializable getUserStateKey() {
      return "prefgroup_advanced";
    }
  }
}
