package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.usersettings.UserSettingsSupport;
import com.zalvevio.api.free.gui.components.TypeRestrictor;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.theme.ClcThemeColor;
import com.zalvevio.api.free.workbench.ClcWorkbenchPlugin;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * <p>A <code>Navigator</code> holds a container of currently selected "current objects" and
 * notifies its <code>NavigatorListener</code>s when the selection changes. It also offers
 * a toolbar, a custom action group and a type restrictor filter.</p>
 */
public abstract class Navigator
	implements UserSettingsSupport, Cleanupable, CurrentObjectsContainer, ClcWorkbenchPlugin
{

	/**
	 * Holds the current objects.
	 */
	private ClcObject[] currentObjects;


	/**
	 * An array of the types of the current objects. 
	 */
	private Class<?>[] currentObjectTypes;
	/**
	 * A list of NavigatorListeners, in the same order as they were added to the Navigator. 
	 */
	private Collection<NavigatorListener> navigatorListeners = new ArrayList<NavigatorListener>();
	/**
	 * Manager for the parent navigator task. 
	 */
	protected WorkbenchManager manager;
	/**
	 * This flag indicates if the navigator is supposed to set itself as the current container (default true). 
	 */
	private boolean curObjEnabled = true;

	/**
	 * Usual help plugin stuff. 
	 */
	private HelpBroker pluginHelpBroker = null;

	/**
	 * Usual help plugin stuff. 
	 */
	private String pluginHelpId = null;

	protected NavigatorObjectLauncher objectLauncher;
	
	private TypeRestrictor typeRestrictor = TypeRestrictors.ALL;

	private ActionGroup customGroupActionGroup;
	
	public ClcObject[] getCurrentObjects() {
		return currentObjects;
	}
	
	private NavigatorToolbar toolbar;

	private boolean dialogContext = false;

	private boolean saveContext = false; ;   
	
	/**
	 * 
	 * @return The help ID of the content viewer.
	 */
	public String getClcHelpId() {
		// Placeholder help ID returned unless a subclass overrides it.
		return "void";
	}

	/**
	 * 
	 * @return the persistence structures currently selected in this navigator
	 */
	public abstract PersistenceStructure[] getCurrentPersistenceStructures();

	/**
	 * Check if this navigator can delete the current selection.
	 */
	public boolean canDeleteSelection() {
		return true;
	}

	/**
	 * Refresh the navigator.
	 */
	public void refresh(){
	}

	
	public int getPreferredLocation(){
	  return 100;
	}
	
	private ActionGroup restrictorGroup;
	
	/**
	 * Enables or disables the delete action depending on whether
	 * this navigator can delete its current selection.
	 */
	protected final void updateDeleteOperation(  ){
		manager.getActionManager().getDeleteAction().setEnabled(canDeleteSelection());
	}

	public final boolean isDialogContext() {
		return dialogContext;
	}

	public final void setDialogContext(boolean dialogContext) {
		this.dialogContext = dialogContext;
	}

	/**
	 * Signal that the navigator was used to export transfer stuff to
	 * e.g. a cut or copy was performed.
	 */
	public void transferExportDone(){
	}

	/**
	 * 
	 * @param restrictor
	 */
	public void setTypeRestrictor(TypeRestrictor restrictor) {
		// A null restrictor shows the "all elements" tooltip and the filter icon. Each
		// getRestrictorGroup call below rebuilds the group's actions. refresh then reapplies the
		// filter to the view.
		this.typeRestrictor = restrictor;
		if(restrictor==null){
			getRestrictorGroup(this).setToolTip("All elements are shown with the current filter");
			getRestrictorGroup(this).setCloseIcon(new DefaultClcIcon("restrictors/filter"));
		}else{
			getRestrictorGroup(this).setToolTip("Currently showing "+restrictor.getRestrictionDescription());
			getRestrictorGroup(this).setCloseIcon(restrictor.getIcon());
		}
		refresh();
	}
	public TypeRestrictor getTypeRestrictor() {
		return this.typeRestrictor;
	}

	// ----------- NavigatorListener for the outside -----------

	public final void setCurrentObjects(ClcObject[] currentObjects)
	{
		// The previous array is kept so listeners can receive both the old and the new selection.
		ClcObject[] oldObjs = this.currentObjects;

		// Set the objects and update the active area.
		this.currentObjects = currentObjects;
		// Listeners see the new objects first. The types are then recomputed, which also updates
		// the delete action and fires a second, type-change event.
		fireCurrentObjectsChanged(oldObjs);
		// The navigator only becomes the workspace's current container when
		// enableCurrentObjectManager has not turned this off.
		if(curObjEnabled)
			manager.getWorkspaceManager().getCurrentWorkspace().getCurrentContainerManager().setCurrentContainer(this);
	}
	public final void setObjectLauncher(NavigatorObjectLauncher oLauncher) {
		objectLauncher = oLauncher;
	}
	public final void launchCurrentObjects() {
		launchObjects(getCurrentObjects());
	}

	public boolean canLaunchObjects(JComponent sourceComponent, ClcObject[] objs){
		return true; // override this to prevent launching objects... 
	}

	public final void launchObjects(ClcObject[] objects) {
		if(canLaunchObjects(getComponent(),objects)){
			// The launcher must have been set through setObjectLauncher before any launch gets
			// past canLaunchObjects.
			objectLauncher.launchObjects(objects);
		}

	}

	public final void setCurrentObjectTypes(Class<?>[] types) {
		Class<?>[] old = currentObjectTypes;
		currentObjectTypes = types;
		// The delete action is updated before listeners hear of the type change. This needs
		// manager, so init must already have run.
		updateDeleteOperation();
		fireCurrentObjectTypesChanged(old, types);
	}

	public final Class<?>[] getCurrentObjectTypes() {
		return currentObjectTypes;
	}

	private void updateCurrentObjectTypes() {
		if (currentObjects != null) {
			// Holds one entry per object, in the same order, with repeated classes kept. Elements
			// must be non-null; a null selection array gives null types.
			Class<?>[] types = new Class[currentObjects.length];
			for (int i = 0; i < currentObjects.length; i++) {
				ClcObject currentObject = currentObjects[i];
				types[i] = currentObject.getClass();
			}
			setCurrentObjectTypes(types);
		}
		else {
			setCurrentObjectTypes(null);
		}
	}

	public final void enableCurrentObjectManager(boolean enable) {
		curObjEnabled = enable;
	}

	// ------------ Notification ------------

	/**
	 * Inform all NavigatorListeners that the selection has changed.
	 * The listeners are notified from a copy of the listener list.
	 */
	private void fireCurrentObjectsChanged(ClcObject[] oldCurObjs)
	{
		// Listeners are notified from a copy, so a listener may add or remove listeners during the
		// callback without disturbing the loop.
		List<NavigatorListener> cl = new ArrayList<NavigatorListener>(navigatorListeners);
		for (NavigatorListener navigatorListener : cl) {
			navigatorListener.currentObjectsChanged(oldCurObjs, currentObjects);					
		}

		updateCurrentObjectTypes();	
	}

	private void fireCurrentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes) {
		List<NavigatorListener> cl = new ArrayList<NavigatorListener>(navigatorListeners);
		for (NavigatorListener navigatorListener : cl) {
			navigatorListener.currentObjectTypesChanged(oldTypes, newTypes);
		}		
	}
	
	
	/**
	 * This method fires a call to the NavigatorListeners, this can be done if a Navigator
	 * wishes anyone to know that the contents of the navigator structure has changed.
	 * @param eventSource PersistenceStructure that initiated the source of this event.
	 */
	public void persistenceStructureChanged(PersistenceStructure eventSource){
		
		List<NavigatorListener> listeners = new ArrayList<NavigatorListener>(navigatorListeners); 
		for (NavigatorListener navigator : listeners) {
			navigator.persistenceStructureChanged(eventSource);
		}
		
	}

	// ---------- Listener Management ----------
	/**
	 * Add a navigator listener.
	 */
	public final void addNavigatorListener(NavigatorListener navigatorListener) {
		navigatorListeners.add(navigatorListener);
	}
	/**
	 * Remove a navigator listener.
	 */
	public final void removeNavigatorListener(NavigatorListener navigatorListener) {
		navigatorListeners.remove(navigatorListener);
	}
	/**
	 * Remove all the navigator listeners.
	 */
	public final void removeAllNavigatorListeners() {
		// The list is replaced, not cleared, so any notification already running keeps iterating
		// its own copy.
		navigatorListeners = new ArrayList<NavigatorListener>();
	}

	/**
	 * By default, the navigator state is retrieved from the class key.
	 */
	public Serializable getUserStateKey() {
		return getClassKey();
	}

	/**
	 * This must run before setTypeRestrictor, getRestrictorGroup, cleanup, getNavigatorToolbar or
	 * any delete-action update, since those use the fields set here.
	 */
	public void init(WorkbenchManager manager) {
		this.manager = manager;
		customGroupActionGroup = new ActionGroup(manager, "custom_navigator_group", "Other", ActionGroup.AREATYPE, null );
		toolbar = new NavigatorToolbar();
		
		// The restrictor group is built on the shared workbench instance, not on the manager
		// passed in.
		restrictorGroup = new ActionGroup(WorkbenchManager.getSharedInstance(), "restrictorstuff", "Set filter to", ActionGroup.SUBMENUTYPE, null);
		restrictorGroup.setToolTip("All elements are shown with the current filter");
		restrictorGroup.setCloseIcon(new DefaultClcIcon("restrictors/filter"));
		
	}

	public void initToolbar() {

	}
	
	public void setSelectedStructure(PersistenceStructure selectStructure) {

	}

	public final NavigatorToolbar getNavigatorToolbar(){
		return this.toolbar;
	}

	public abstract String getName();

	public ActionGroup getCustomActionGroup(){
		return customGroupActionGroup;
	}

	public abstract JComponent getComponent();

	/**
	 * This resets the restrictor to ALL without calling refresh. The toolbar detaches its
	 * listeners and notifiers here.
	 */
	public void cleanup() {
		typeRestrictor = TypeRestrictors.ALL;
		toolbar.cleanup();
		restrictorGroup.clearActions();
	}

	protected final void edit() {
		launchCurrentObjects();
	}

	public final  WorkbenchManager getManager() {
		return manager;
	}

	/**
	 * Navigators themselves determines what is shown if selected.
	 */
	public void setSelected(boolean selected) {
		// Both states use a 3 pixel top border, so the component does not shift when selection
		// toggles; only the colour appears or disappears.
		JComponent c = getComponent();
		if (selected) {
			c.setBorder(BorderFactory.createMatteBorder(3, 0, 0, 0, ClcThemeColor
													.getThemeColor()));
		} else {
			c.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		}


	}

	public void setNavigatorSelected(boolean selected) {
		// does nothing by default

	}

	public Icon getIcon(){
		return null;
	}
	
	public boolean isCleanedUp() {
		return false;
	}

	/**
	 * Specifies the help resources for the plugin.
	 * 
	 * @param helpBroker
	 *                The help broker. 
	 * @param helpID
	 */
	public final void setPluginHelp(HelpBroker helpBroker, String helpID) {
		this.pluginHelpBroker	= helpBroker;
		this.pluginHelpId		= helpID;
	}

	/**
	 * @return The help broker 
	 */
	public final HelpBroker getPluginHelpBroker() {
		return pluginHelpBroker;
	}	

	/**
	 * @return The help ID.
	 */
	public final String getPluginHelpId() {
		return pluginHelpId;
	}

	public boolean isUseInContext(NavigatorUsageContext usageContext) {
		return true;
	}

	/**
	 * This clears and rebuilds one RestrictorAction per known restrictor on every call. Their menu
	 * locations are 0, 1, 2… in getRestrictors order, and choosing one applies it to nav.
	 */
	public ActionGroup getRestrictorGroup(Navigator nav) {
		
		restrictorGroup.clearActions();
		int loc=0;;
		for (TypeRestrictor typeRestrictor : TypeRestrictors.getRestrictors()) {
			RestrictorAction action = new RestrictorAction(nav, typeRestrictor, loc);
			action.init(WorkbenchManager.getSharedInstance());
			restrictorGroup.addAction( action);
			loc++;
		}
		return restrictorGroup;
		
		
	}

	/**
	 * Navigators that offer the type restrictor filter in their toolbar and menus return true.
	 */
	protected boolean useTypeRestrictors() {
		return false;
	}

	public boolean isSaveContext() {
		return this.saveContext;
	}
	
	public void setSaveContext(boolean save) {
		 this.saveContext = save;
	}  
}
