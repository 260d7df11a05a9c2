package com.zalvevio.api.free.actions.framework;

import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.actions.framework.toolbar.ClcToolbar;
import com.zalvevio.api.free.gui.ClcCheckBoxMenuItem;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * ActionGroup is responsible for controlling groups of Actions.
 * All Actions that shall appear in the menus are in action groups.
 * <p>
 * When an Action Group is present in the Menu/Toolbar system, it is read as a list of <nl>
 * <li> Name of the Group's menu item
 * <li> Actions
 * <li> Sub menus from Action Groups
 *
 */
public class ActionGroup implements Comparable<ActionGroup>,Identifiable, Cleanupable {

	private final String name;
	private final String id;

	/**
	 * Creates an ActionGroup.
	 * @param manager 
	 * @param id the plugins uid
	 * @param name the name of the group as it shall appear in menu...
	 * @param type signifies how the group shall appear in the menu
	 * @param parent implicitly adds this group to the parents subgroup list
	 */
	public ActionGroup(WorkbenchManager manager, String id, String name, GroupType type, ActionGroup parent) {

		// Passing no icons leaves getIcon() null, so a parent menu shows an empty placeholder icon
		// for this group.
		this(manager, id,name,type,parent,null,null);

	}


	/**
	 * Creates a group clone with all groups and all actions from the children hierarchy.
	 * ActionManager is not informed of these new actions. The name field is equals to the original name.
	 * The actionGroup clone has no parent and is uninvolved in the menu/toolbar configuration.
	 * <p> 
	 * @param group 			source, won't be altered.
	 * @param removeDisabledActions enabled property of the actions will be maintained, not altered.
	 */
	public ActionGroup(final ActionGroup group, final boolean removeDisabledActions) {

		// Unlike the other constructors, this one never calls parent.addActionGroup, so the source
		// group's parent is left untouched.
		this.id=group.id;
		this.name = group.name;
		groupType=group.groupType;

		// Leave the parent to be null. This decouples the group.
		this.parent=null;

		this.openIcon=group.openIcon;
		this.closeIcon=group.closeIcon;

		isInToolbar=group.isInToolbar;
		isInMenuBar=group.isInMenuBar;
		mnemonic=group.mnemonic;
		preferredMenuLocation =group.preferredMenuLocation;
		childOrder = group.childOrder;

		// New lists, so adds or removes on the copy don't reach the source. The ClcAction
		// instances themselves are shared with the source.
		actions=new ArrayList<ClcAction>();
		children=new ArrayList<ActionGroup>();

		// This recurses through copyActionsAndChildrenTo and this constructor until the leaf
		// groups are reached.
		group.copyActionsAndChildrenTo(this, removeDisabledActions);
	}

	/**
	 * Generate a copy of the contents; actions and their respective child groups into another ActionGroup hierarchy. This always creates a decoupled copy; the copy is uninvolved in the menu/toolbar.
	 * <p> 
	 * @param target 	where the actions and subgroups shall be copied.
	 * @param ignoreDisabledActions 	actions with a disabled enabled state won't be added to the group. 
	 */
	public void copyActionsAndChildrenTo(final ActionGroup target,final boolean ignoreDisabledActions) {
		// The same ClcAction instances are added to the target, not copies. With
		// ignoreDisabledActions set, the enabled state is read once, here.
		for(ClcAction action:actions){
			if(!ignoreDisabledActions||action.isEnabled())
				target.addAction(action);
		}
		// Child groups with no qualifying action anywhere below them are dropped, so the copy has
		// no empty branches.
		for(ActionGroup child:children){
			if(child.hasActions(ignoreDisabledActions)){
				ActionGroup childClone=new ActionGroup(child,ignoreDisabledActions);
				// Set here because the cloning constructor leaves parent null.
				childClone.parent=target;
				target.addActionGroup(childClone);
			}
		}
	}

	/**
	 * 
	 * @param ignoreDisabledActions whether actions with a disabled state shall be ignored.
	 * @return true if the group or any of it's subgroups recursively contain one or more actions.
	 */
	private boolean hasActions(final boolean ignoreDisabledActions){
		boolean hasActions=false;
		// Stops at the first qualifying action. A group whose children are all empty returns
		// false.
		for(ClcAction action:actions){
			if(!ignoreDisabledActions||action.isEnabled())
				return true;
		}
		for(ActionGroup child:children){
			if(child.hasActions(ignoreDisabledActions))
				return true;
		}

		return hasActions;
	}

	/**
	 * should be called upon creation, if icons shall not be shown.
	 * @param doShow 
	 */
	public final void setShowMenuIcons(final boolean doShow){
		showMenuIcons=doShow;		
	}

	/**
	 * Defines the order of actions in the menu. If
	 * shouldSortActions==true (default value), then actions are sorted
	 * by their natural order.
	 * 
	 * If you prefer another ordering, e.g. in order of which actions were added,
	 * then set shouldSortActions to false.
	 * 
	 * @param shouldSortActions
	 */
	public final void setShouldSortActions(boolean shouldSortActions) {
		this.shouldSortActions = shouldSortActions;
	}

	
	/**
	 * Low level constructor.
	 * @param manager 
	 * @param id Unique.
	 * @param name name of this group.
	 * @param type Type of the ActionGroup.
	 * @param parent Which group does this group belong to?
	 * @param openIcon Icon used when this ActionGroup is expanded.
	 * @param closeIcon Icon used when this ActionGroup is collapsed.
	 */
	public ActionGroup(WorkbenchManager manager, String id, String name, GroupType type, ActionGroup parent,ClcIcon openIcon, ClcIcon closeIcon) {

		this.name = name;
		this.id=id;
		this.parent = parent;
		this.groupType = type;
		this.openIcon=openIcon;
		this.closeIcon=closeIcon;
		// Creating a group with a parent changes that parent's child list as a side effect.
		if(parent!=null)
			parent.addActionGroup(this);
	}


	public static final String NAME_WHEN_AREATYPE = "";

	/**
	 * GroupType describes how an ActionGroup is rendered in a menu.
	 *
	 */
	public static final class GroupType {

		private final String string;

		/**
		 * Package-private, so only the types defined in this package exist. getMenuFromGroup
		 * compares them by reference.
		 */
		GroupType(String string) {
			this.string = string;
		}
		@Override
		public String toString() {

			return string;
		}
	}


	public final GroupType getType() {
		return groupType;
	}

	protected boolean doAddToolBarFiller() {
		return false;
	}


	protected boolean doAddToolBarSeparator() {
		return true;
	}
	public final String getName() {
		return name;
	}

	public void setParent(final ActionGroup parent){
		this.parent=parent;
	}

	public String getClassKey() {

		return id;
	}

	public final List<ActionGroup> getChildGroups() {
		return new ArrayList<ActionGroup>(children);
	}
	public final ActionGroup getChildGroup(String id) {
		for(ActionGroup child: children){
			// A null id throws NullPointerException as soon as there is at least one child.
			if (id.equals(child.getClassKey())) return child;
		}
		return null;
	}
	public final List<ClcAction> getContainedActions() {
		return new ArrayList<ClcAction>(actions);
	}


	public final List<ClcAction> getContainedActionsDeep() {
		List<ClcAction> res = new ArrayList<ClcAction>();
		// Actions from child groups come before this group's own actions in the result.
		for(ActionGroup child: children){
			res.addAll(child.getContainedActionsDeep());
		}
		res.addAll(actions);
		return res;
	}




	public final ActionGroup getParentGroup() {
		return parent;
	}


	/**
	 * A runtime exception will be thrown if null is added.
	 * @param action
	 */
	public void addAction(ClcAction action) {
		if(action!=null)
			actions.add(action);
		else 
			throw new NullPointerException("Cannot add null action to " + this);
	}

	/**
	 * Removes the actions with the provided string id from this group and all child groups
	 * @param id
	 */
	public final void removeAction(String id) {


		// Children are handled first. The iterator below lets every matching action be removed
		// without a ConcurrentModificationException.
		for(ActionGroup group:children)
			group.removeAction(id);
		for(Iterator<ClcAction> it=actions.iterator();it.hasNext();){
			ClcAction action=it.next();
			if(action.getClassKey().equals(id))
				it.remove();
		}
	}

	/**
	 * Removes the given action from this group only; child groups are not searched.
	 * @param action
	 */
	public final void removeAction(ClcAction action) {

		actions.remove(action);

	}

	/**
	 * Recursively iterates the ActionGroup replacing the first occurrence
	 * of the instance replace by replaceBy
	 * @param replace  instance to search for
	 * @param replaceBy replacement
	 * @return true if an action was replaced
	 */
	public final boolean deepReplaceAction(ClcAction replace, ClcAction replaceBy) {

		// Matches by reference, not equals. The search is depth-first, checks this group's own
		// actions before its children, and stops at the first hit.
		for (int i = 0; i < actions.size(); i++) {
			ClcAction ca = actions.get(i);
			if (replace == ca) {
				actions.set(i, replaceBy);
				return true;
			}
		}
		for (ActionGroup ag :children) {
			final boolean found = ag.deepReplaceAction(replace, replaceBy);
			if (found) return true;
		}
		return false;
	}


	public final boolean containsAction(ClcAction action) {

		return actions.contains(action);
	}


	public final void addActionGroup(ActionGroup group) {

		children.add(group);
	}

	public final void addActionGroup(int index, ActionGroup group) {

		children.add(index,group);
	}

	public final int getMnemonic() {
		return mnemonic;
	}

	public final void setMnemonic(int mnemonic) {
		this.mnemonic = mnemonic;
	}

	public final JPopupMenu getPopup() {
		return getPopup(true);
	}

	public final JPopupMenu getPopup(boolean showDisabledActions) {

		// Built without a toolbar, so no toolbar components are created for the popup.
		final JMenu menuFromGroup = getMenuFromGroup(null, true, showDisabledActions);
		// Enabled only when this group's flag is set and some action in the tree is enabled.
		menuFromGroup.setEnabled(calculateEnabled());
		final JPopupMenu popup = menuFromGroup.getPopupMenu();
		
		popup.setName(getClassKey());

		ClcPopupMenu.hideOnWindowLostfocus(popup);
		return popup;
	}

	public final JMenu getMenuFromGroup(final ClcToolbar toolBar, boolean addDividers, boolean showDisabledActions) {
		return getMenuFromGroup(toolBar,addDividers,false,showDisabledActions);
	}



	public final JMenu getMenuFromGroup(final ClcToolbar toolBar, boolean addDividers, boolean addEmptyIcon, boolean showDisabledActions) {
		final JMenu menu = new JMenu(getName()){
			private static final long serialVersionUID = 1L;
			@Override
			public Icon getIcon(){
				// Recomputed whenever Swing asks for the icon, for example while painting. This
				// keeps the menu in step with the enabled state of its items without any
				// listeners.
				setEnabled(calculateEnabled(this));
				return super.getIcon();
			}
		};

		menu.setName(getClassKey());
		if (getMnemonic() != 0)
			menu.setMnemonic(getMnemonic());
		// A copy, so sorting never reorders the group's own list.
		List<ClcAction> actions = getContainedActions();
		if(shouldSortActions) {
			Collections.sort(actions);
		}

		for (ClcAction clcAction : actions) {

			if (clcAction.isInMenu()) {
				// Mode actions are shown even when disabled and showDisabledActions is false. The
				// item is registered so that the action can update its checked state.
				if (clcAction instanceof ClcModeAction) { 	// Add a state toggling btn
					final ClcModeAction modeAction =  (ClcModeAction)clcAction;

					final ClcCheckBoxMenuItem menuItem = new ClcCheckBoxMenuItem(modeAction);
					if (modeAction.getMode())
						menuItem.setSelected(true);
					modeAction.addActionModeComponent(menuItem);
					menu.add(menuItem);
				} else if (clcAction instanceof MenuSplitAction) {
					menu.addSeparator();
				} else {					// Add a basic menu item
					if (showDisabledActions || clcAction.isEnabled()) {
						final JMenuItem menuItem = new JMenuItem(clcAction) {
							private static final long serialVersionUID = -2933833345144817558L;
							@Override
							public Icon getDisabledIcon() {
								if (clcAction.getApplicationIcon() != null) {
									return clcAction.getApplicationIcon().deriveIconVariant(ClcIconSize.size16, ClcIconType.DISABLED);
								}
								return super.getDisabledIcon();
							}
						};

						String toolTipText = ClcActionFormatter.getFormattedToolTipForMenu(clcAction);
						menuItem.setToolTipText(toolTipText);

						menuItem.setName(clcAction.getClassKey());					
						if (!showMenuIcons) {
							menuItem.setIcon(null);
						} else {
							final ClcIcon applicationIcon = clcAction.getApplicationIcon();
							if (applicationIcon != null) {
								menuItem.setIcon(applicationIcon.deriveIconVariant(ClcIconSize.size16,ClcIconType.NORMAL));
							}
						}
						menu.add(menuItem);

						// Done after the item takes its text from the action, so the ellipsis is
						// appended to that text.
						if (clcAction.invokesDialog()) {
							menuItem.setText(menuItem.getText() + "...");
						}


					}
				}
			}

			// Toolbar entries are added whether or not the action appears in the menu.
			if (clcAction.isInToolBar() && toolBar != null) {
				if (clcAction.getToolbarComponent() == null)  {
					toolBar.add(clcAction);
				} else {
					toolBar.add(clcAction.getToolbarComponent());
				}
			}
		}

		// Add an adapter action if this group wants to appear in a toolbar
		if (isInToolBar() && toolBar != null) {

			final ClcAction adoptedAction = new ClcActionGroupAdapter(this, false);
			toolBar.add(adoptedAction);
		}


		// Now add all the child groups:
		final List<ActionGroup> subGroups = getChildGroups();
		// Sorted by preferredMenuLocation. The sort is stable, so groups with equal locations keep
		// the order in which they were added.
		Collections.sort(subGroups);
		int cnt = 0;
		for (ActionGroup actionGroup : subGroups) {
			// The recursive call shares this toolbar, so the actions of all descendant groups end
			// up on it.
			JMenu subMenu = actionGroup.getMenuFromGroup(toolBar,addDividers, showDisabledActions);
			// Groups without an icon get an empty one
			if(actionGroup.getIcon()==null)
				subMenu.setIcon(EmptyIcon.getInstance().deriveIconVariant(ClcIconSize.size16,ClcIconType.NORMAL));
			else {
				subMenu.setIcon(actionGroup.getIcon());
				subMenu.setDisabledIcon(actionGroup.getIcon().deriveIconVariant(ClcIconSize.size16,ClcIconType.DISABLED));
				subMenu.setSelectedIcon(actionGroup.getIcon().deriveIconVariant(ClcIconSize.size16,ClcIconType.HOT));				
			}


			// Groups of any type other than SUBMENUTYPE are flattened: their items are inlined
			// into this menu instead of appearing as a submenu.
			if(actionGroup.getType() != SUBMENUTYPE) {
				//transfer the submenu contents to this menu
				final List<JMenuItem> items = new ArrayList<JMenuItem>();
				// Collected first because adding a component to another container removes it from
				// subMenu, which would shift the indices mid-loop. getItem returns null for
				// entries that are not JMenuItems, such as separators, so those are not carried
				// over.
				for(int i = 0 ; i < subMenu.getItemCount();i++){
					JMenuItem item = subMenu.getItem(i);
					if(item!=null)
						items.add(item);
				}

				for(JMenuItem item:items){
					menu.add(item);
				}

				// cnt stays below subGroups.size() inside the loop. So with addDividers set, a
				// separator follows every flattened group, and the last one is removed below.
				if (addDividers && cnt < subGroups.size()){
					Component item=menu.getMenuComponent(menu.getMenuComponentCount()-1);
					if(!(item instanceof JPopupMenu.Separator||item instanceof JSeparator))
						menu.add(new JSeparator());
				}

			} else {
				// Sub-menus should be added to the menu if they are in
				// the toolbox. 
				if(actionGroup.isInToolbox())
					menu.add(subMenu);
			}
			cnt++;
		}

		if (toolBar != null) {
			if (doAddToolBarFiller()) {
				toolBar.addFiller();
			} 

		}
		/*
		 * Here we make sure that the last menu entry is not a separator!
		 * 
		 */
		Component item=menu.getMenuComponent(menu.getMenuComponentCount()-1);
		if((item instanceof JPopupMenu.Separator||item instanceof JSeparator)){ 
				menu.remove(item);
		}
		if(addEmptyIcon)
			menu.setIcon(EmptyIcon.getInstance().deriveIconVariant(ClcIconSize.size16,ClcIconType.NORMAL));

		
		ClcPopupMenu.hideOnWindowLostfocus(menu.getPopupMenu());
		return menu;
	}


	public final Collection<JMenuItem> getMenuItems() {
		return getMenuItemsForGroup(this, true);
	}

	private static List<JMenuItem> getMenuItemsForGroup(ActionGroup group, boolean showDisabledActions) {
		List<JMenuItem> menuItems = new ArrayList<JMenuItem>();
		// Built without a toolbar or dividers, so only the menu entries are produced.
		JMenu menu = group.getMenuFromGroup(null,false, showDisabledActions);
		for (int i = 0; i < menu.getItemCount(); i++) {
			menuItems.add(menu.getItem(i));
		}
		return menuItems;
	}

	boolean calculateEnabled(JMenu menu){
		// A menu that is empty or holds only disabled items reports false. Otherwise this group's
		// own flag decides.
		for(int i=0;i<menu.getItemCount();i++){
			JMenuItem item=menu.getItem(i);
			if(item!=null&&item.isEnabled())
				return isEnabled;
		}
		return false;
	}


	private String toolTip="";

	private List<ActionGroup> children = new ArrayList<ActionGroup>();

	private List<ClcAction> actions = new ArrayList<ClcAction>();
	private ActionGroup parent = null;

	private int mnemonic = 0;

	private final GroupType groupType;


	/**
	 * Clears all ClcAction instances from this group. <br><br>
	 * If any of the actions implement the Cleanupable interface, the cleanup method will be called on these actions.
	 */
	public final void clearActions() {
		// Cleanup runs before the list is cleared, while the actions are still reachable.
		for (ClcAction ca : actions) {
			if (ca instanceof Cleanupable) {
				((Cleanupable) ca).cleanup();
			}
		}
		actions.clear();
	}

	/**
	 * Clears all child ActionGroup instances from this ActionGroup.
	 */
	public final void clearChildGroups() {
		children.clear();
	}

	private ClcIcon openIcon;
	private ClcIcon closeIcon;
	private boolean isInToolbar=false;
	private boolean isInMenuBar=true;

	public final ClcIcon getOpenIcon() {
		return openIcon;
	}

	public final ClcIcon getCloseIcon() {
		return closeIcon;
	}

	public final void setOpenIcon(ClcIcon icon) {
		openIcon=icon;
		notifyIconChange();
	}

	public final void setCloseIcon(ClcIcon icon){
		closeIcon=icon;
		notifyIconChange();
	}

	private void notifyIconChange(){
		// Runs synchronously on the calling thread, in the order the notifiers were added.
		for(Runnable icon:iconNotifiers)
			icon.run();
	}

	public final ClcIcon getIcon() {
		// The closed icon is the one shown in menus.
		return getCloseIcon();
	}

	public boolean isInToolBar() {
		return isInToolbar;
	}

	public boolean isInMenuBar() {
		return isInMenuBar;
	}

	public void setInMenuBar(final boolean isInMenuBar){
		this.isInMenuBar=isInMenuBar;
	}

	public void setIsInToolBar(final boolean isInToolBar){
		isInToolbar=isInToolBar;
	}

	/**
	 * Whether this group can appear in the toolbox. Will be set to true by default but can be overridden by subclasses. 
	 * This is not the same as isInToolBar().
	 * @return
	 */
	public boolean isInToolbox() {
		return true;
	}

	/**
	 * @return A String which can be used for a custom description when an action group is added to the toolbar. Defaults to getName().
	 */
	public String getToolBarDescription() {
		if (toolbarDescription == null)
			return getName();
		return toolbarDescription;

	}

	/**
	 * Used to store toolbarDescription.
	 * 
	 * @see ActionGroup#getToolBarDescription()
	 * @param description 
	 */
	public void setToolbarDescription(String description) {
		this.toolbarDescription = description;		
	}

	/**
	 * Returns the enabled property of the group if any contained action, directly or in a child group, is enabled; false otherwise.
	 * @return
	 */
	private boolean calculateEnabled(){
		// Disabled actions don't count here, even when menus are built to show disabled actions.
		for(ClcAction action:actions){
			if(action.isEnabled())
				return isEnabled;
		}
		for(ActionGroup child:children){
			if(child.calculateEnabled())
				return isEnabled;
		}
		return false;
	}

	public final int getPreferredMenuLocation() {
		return preferredMenuLocation;
	}


	public final void setPreferredMenuLocation(int preferredMenuLocation) {
		this.preferredMenuLocation = preferredMenuLocation;
	}

	public int compareTo(ActionGroup o) {

		// Only preferredMenuLocation is compared. Groups with equal locations compare as 0
		// whatever their names or ids.
		if(getPreferredMenuLocation()==o.getPreferredMenuLocation()) 
			return 0;
		if(getPreferredMenuLocation()<o.getPreferredMenuLocation()) 
			return -1;
		return 1;
	}


	private boolean showMenuIcons = true;
	private boolean shouldSortActions = true;
	private String toolbarDescription = null;
	private boolean isEnabled=true;
	private ChildOrder childOrder = ChildOrder.BY_PREFERRED_LOCATION;

	public static final ActionGroup.GroupType AREATYPE = new ActionGroup.GroupType("AREATYPE");
	public static final ActionGroup.GroupType SUBMENUTYPE=new ActionGroup.GroupType("SUBMENUTYPE");
	public static final ActionGroup.GroupType VOIDTYPE=new ActionGroup.GroupType("VOIDTYPE");
	/**
	 * The default location, the same value ActionGroupPlugin.getPreferredMenuLocation returns.
	 */
	private int  preferredMenuLocation = 50;

	/**
	 * Removes the direct child groups with the given id.
	 */
	public final void removeChildGroup(String actionGroupId) {

		for (Iterator<ActionGroup> iterator = children.iterator(); iterator.hasNext();) {
			ActionGroup group = iterator.next();
			if(actionGroupId.equals(group.getClassKey()))
				iterator.remove();
		}

	}
	public final void removeGroupsByIdRecursively(String actionGroupId) {

		// The lookup is repeated after each removal, so every direct child with this id is
		// removed, not just the first. The remaining children are then searched.
		for(ActionGroup c =getChildGroup(actionGroupId);c!=null;c=getChildGroup(actionGroupId))
			children.remove(c);
		for(ActionGroup child :children)
			child.removeGroupsByIdRecursively(actionGroupId);

	}
	public String toString(){
		return getName();
	}
	private final List<Runnable> iconNotifiers = new ArrayList<Runnable>();
	public void addIconNotifier(Runnable runnable){
		iconNotifiers.add(runnable);
	}
	public void removeIconNotifier(Runnable runnable){
		iconNotifiers.remove(runnable);
	}
	@Override
	public void cleanup() {
		// Only the icon notifiers are dropped; actions and child groups stay.
		iconNotifiers.clear();
	}
	public String getToolTip(){
		return toolTip;
	}
	public void setToolTip(final String toolTip){
		this.toolTip=toolTip;
	}

	public boolean isEmpty() {
		// Disabled actions and empty child groups still count as content.
		return (children==null||children.size()==0) &&(actions==null|| actions.size()==0);
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled=isEnabled;
	}

	public boolean isEnabled(){
		return isEnabled;
	}

	public void setChildOrder(ChildOrder childOrder) {
		this.childOrder = childOrder;
	}

	public ChildOrder getChildOrder() {
		return childOrder;
	}

	public static enum ChildOrder {

		/**
		 * Subgroups will be rendered in a menu in the order they are added to the group.
		 */
		BY_ORDER_ADDED,

		/**
		 * Default setting.
		 * Subgroups will be rendered in a menu sorted numerical according to the preferred menu location. 
		 */
		BY_PREFERRED_LOCATION
	}


}
