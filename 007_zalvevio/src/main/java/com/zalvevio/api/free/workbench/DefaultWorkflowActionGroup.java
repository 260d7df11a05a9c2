/*
 * Holds a named group of workflow plugins keyed by the id that getPluginId gives, together with
 * child groups, icons, a tooltip and a menu location. Adding a plugin whose id is already present
 * replaces the earlier one, and contains and remove match by that id alone.
 * addPreserveOrderFromActionGroup records positions taken from an action group before adding the
 * plugins. getPluginOrderer sorts by those positions and falls back to WorkflowActionPluginOrderer
 * for plugins without one. Two groups are equal when they have the same class and the same id,
 * whatever their names.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultWorkflowActionGroup implements WorkflowActionGroup {
  
  /**
   * Plugins by id. As a ConcurrentHashMap it rejects null keys, so a plugin whose getPluginId is
   * null makes add, contains and remove throw NullPointerException.
   */
  private final Map<String, ClcPlugin> map = new ConcurrentHashMap<>();
  /**
   * Because this is a HashSet, a second DefaultWorkflowActionGroup with an id already present is
   * not added, and the order of children is not kept.
   */
  private final Collection<WorkflowActionGroup> children = new HashSet<>();
  private final String name;
  private final String id;
  private ClcIcon closeIcon;
  private ClcIcon openIcon;
  private int location;
  private String tooltip;
  private ActionGroup.ChildOrder childOrder = ActionGroup.ChildOrder.BY_PREFERRED_LOCATION;
  /**
   * Position of a plugin id in the action group given to addPreserveOrderFromActionGroup.
   */
  private final Map<String, Integer> preservedOrder = new ConcurrentHashMap<>();

  /**
   * The id is used as the name as well.
   */
  public DefaultWorkflowActionGroup(String id) {
    this(id, id);
  }

  public DefaultWorkflowActionGroup(String id, String name) {
    this.id = id;
    this.name = name;
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // The classes must match exactly, so an instance of a subclass is never equal to a
    // DefaultWorkflowActionGroup with the same id.
    if (getClass() != obj.getClass()) return false;
    DefaultWorkflowActionGroup other = (DefaultWorkflowActionGroup) obj;
    if (id == null) {
      if (other.id != null) return false;
    } else if (!id.equals(other.id)) return false;
    return true;
  }

  @Override
  public final String toString() {
    return "DefaultWorkflowActionGroup [id=" + id + ", name=" + name + "]";
  }

  public final String getClassKey() {
    return id;
  }

  @Override
  public final void addAll(List<? extends ClcPlugin> actions) {
    for (ClcPlugin clcPlugin : actions) {
      add(clcPlugin);
    }
  }

  @Override
  public final void add(WorkflowActionGroup workflowActionGroup) {
    children.add(workflowActionGroup);
  }

  @Override
  public final void setCloseIcon(ClcIcon closeIcon) {
    this.closeIcon = closeIcon;
  }

  @Override
  public final void setOpenIcon(ClcIcon openIcon) {
    this.openIcon = openIcon;
  }

  @Override
  public final ClcIcon getCloseIcon() {
    return closeIcon;
  }

  @Override
  public final ClcIcon getOpenIcon() {
    return openIcon;
  }

  @Override
  public final boolean contains(ClcPlugin plugin) {
    return map.containsKey(getPluginId(plugin));
  }

  @Override
  public final boolean remove(ClcPlugin plugin) {
    return map.remove(getPluginId(plugin)) != null;
  }

  @Override
  public final void add(ClcPlugin plugin) {
    map.put(getPluginId(plugin), plugin);
  }

  /**
   * The plugins are ordered as the actions of the group (and its child groups) are; plugins the
   * group does not hold come after them.
   */
  @Override
  public final void addPreserveOrderFromActionGroup(ActionGroup group, List<? extends ClcPlugin> plugins) {
    List<ClcAction> ordered = group.getContainedActionsDeep();
    for (int i = 0; i < ordered.size(); i++) {
      // putIfAbsent keeps the first position an id gets, across calls too. If a group with A, B, C
      // gives C position 2, a later group with C, D gives D position 1, so D sorts before C.
      preservedOrder.putIfAbsent(ordered.get(i).getClassKey(), i);
    }
    addAll(plugins);
  }

  /**
   * Plugins with a position from addPreserveOrderFromActionGroup come first, in that order; the
   * others follow in the order of WorkflowActionPluginOrderer.
   */
  @Override
  public Comparator<? super ClcPlugin> getPluginOrderer() {
    return (p1, p2) -> {
      Integer i1 = preservedOrder.get(getPluginId(p1));
      Integer i2 = preservedOrder.get(getPluginId(p2));
      if (i1 != null && i2 != null) {
        return Integer.compare(i1, i2);
      } else if (i1 != null) {
        return -1;
      } else if (i2 != null) {
        return 1;
      }
      return WorkflowActionPluginOrderer.INSTANCE.compare(p1, p2);
    };
  }

  @Override
  public final String getTooltip() {
    return tooltip;
  }

  @Override
  public final void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }

  @Override
  public final void setChildOrder(ActionGroup.ChildOrder childOrder) {
    this.childOrder = childOrder;
  }

  /**
   * contains, remove and add all key on this, so an override changes all three together.
   */
  protected String getPluginId(ClcPlugin clcPlugin) {
    return clcPlugin.getClassKey();
  }

  @Override
  public final Collection<ClcPlugin> getPlugins() {
    // This is the map's live values view, so later adds and removes show in it, and its iteration
    // order is not the order of getPluginOrderer.
    return map.values();
  }

  @Override
  public final List<WorkflowActionGroup> getChildGroups() {
    return CreateList.from(children);
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public int getPreferredMenuLocation() {
    return this.location;
  }

  @Override
  public final void setPreferredMenuLocation(int location) {
    this.location = location;
  }

}
