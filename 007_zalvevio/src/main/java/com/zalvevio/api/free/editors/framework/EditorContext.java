package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelContext;
import com.zalvevio.api.free.framework.preferences.PreferenceSubscriber;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.help.HelpBroker;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * The dependencies of the editor on the current container.
 * <p>
 * For an editor these are the services it currently has the right to make the aware of.
 * 
 * @see EditorContextFactory
 */
public interface EditorContext {

	/**
	 * Should new editors have their default settings applied.
	 * 
	 * @return {@code true} if they should be applied.
	 */
	public boolean applyDefaultSettings();

	/**
	 * Registers with WorkbenchHistoryPanel usage of object(s)
	 */
	public void registerUsage(Editor editor, ClcObject[] objectsSet);

	/**
	 * Returns a group that has the actions for a particular editor that is associated with the workbench.
	 * 
	 * @param id
	 *            The id of the group.
	 */
	public ActionGroup findActionGroup(String id);

	/**
	 * Should the side panel be visible.
	 * 
	 * @return {@code true} if it should.
	 */

	public boolean showSidePanel();

	/**
	 * Add a listener for when actions take place.
	 * 
	 * @param listener
	 */

	public void addEditorListener(EditorListener listener);

	/**
	 * Remove a previously registered listener.
	 * 
	 * @param listener
	 */

	public void removeEditorListener(EditorListener listener);

	/**
	 * Add an observer of changes to the preferences.
	 * 
	 * @param subscriber
	 */

	public void addPreferenceSubscriber(PreferenceSubscriber subscriber);

	/**
	 * Remove a previously registered preference subscriber.
	 * 
	 * @param subscriber
	 */
	public void removePreferenceSubscriber(PreferenceSubscriber subscriber);

	/**
	 * Make a current objects container the "current" objects container.
	 * 
	 * @param component
	 * @param editor
	 */
	public void registerCurrentObjectsContainer(JComponent component, Editor editor);

	/**
	 * De-register the current objects container in this context.
	 * 
	 * @param component
	 */
	public void deRegisterCurrentObjectsContainer(JComponent component);

	/**
	 * Removal keyed by editor, not by component. registerCurrentObjectsContainer takes both, so a
	 * registration can be cleared by either key.
	 */
	public void deRegisterCurrentObjectsContainer(Editor editor);

	/**
	 * Is a given editor the current objects container in this context.
	 * 
	 * @param editor
	 * @return Is a given editor the current objects container
	 */
	public boolean isCurrentObjectsContainer(Editor editor);

	/**
	 * Is a given editor the current object container in another context.
	 * 
	 * @param editor
	 * @return Is a given editor the current editor in another context container
	 */
	public boolean isCurrentEditor(Editor editor);

	/**
	 * Then main GUI of the container this editor is is internal to.
	 * 
	 * @return The GUI
	 */
	public JFrame getFrame();

	/**
	 * Frame for a given editor, as opposed to the context's main frame. AbstractEditorContext
	 * returns null here and DelegatingEditorContext forwards the call, so callers must handle a
	 * null frame.
	 */
	public JFrame getFrame(Editor editor);

	/**
	 * Post a message to the message panel for the workbench.
	 * 
	 * @param message
	 * @param id
	 */
	public void postMessage(String message, Object id);

	/**
	 * Clear a message for the message pannel of the workbench.
	 * 
	 * @param id
	 */
	public void clearMessage(Object id);

	/**
	 * Get a fine tuned GUI exception handler for this context.
	 * 
	 * @param e
	 * @return The exception handler
	 */
	public GuiExceptionHandler getExceptionHandler(Exception e);

	/**
	 * Get the main help broker for this context.
	 * 
	 * @return The help broker
	 */
	public HelpBroker getHelpBroker();

	/**
	 * Get a group of actions for this context. E.g. for contributing to popup menus.
	 * 
	 * @return
	 */
	public ActionGroup getContextActionGroup();

	/**
	 * Update the clip board actions.
	 * 
	 * TODO: Can we make this STRICTMODE independent?
	 */
	public void updateClipBoardActions();

	/**
	 * Make an entry in the log for the current workflow.
	 * <p>
	 * Note: This is used to give editor context information from editor to workflow editor. As long as they are part of the same package this
	 * cludge is livable. But if we want them to be separate packages we have to do something about it.
	 * 
	 * @param entry
	 */
	public void logAction(String entry);

	/**
	 * Ask if the default settings should be used for a particular editor.
	 * 
	 * @param editor
	 *            The editor in question
	 * @return The default editor settings used. This is a state like user state. In addition it is decorated as marking the name of it. I.e. the
	 *         structure looks like:
	 *         <p>
	 *         
	 *         <pre>
	 *         <State>
	 *         {@link EditorSettingAdapter.STATE_KEY}:"name-of-setting"
	 *         (the rest of the objects part of the state)
	 *         }
	 * </State>
	 */

	public State getDefaultSettings(Editor editor);

	/**
	 * Returns the name of the default settings that is used by a particular editor. This corresponds to the value registered in the State map for
	 * the editor key:
	 * 
	 * <pre>
	 * <State>
	 * {@link EditorSettingAdapter.STATE_KEY}:"name-of-setting"
	 * (the rest of the objects part of the state)
	 * }
	 * </State>
	 * of the object returned by {@link getDefaultSettings(Editor)}
	 * 
	 * @param editor
	 * @return the name of the app side default settings or {@code null} if no such settings exist.
	 */
	public String getDefaultSettingsName(Editor editor);

	/**
	 * AbstractEditorContext returns null here, so callers cannot assume a side panel context
	 * exists for every editor.
	 */
	public SidePanelContext createSidePanelContext(Editor editor);

	/**
	 * The workspace of the context, which EditorContextFactory receives when it creates the
	 * context. Editor declares its own getWorkspace separately, and the two are separate calls.
	 * The base context returns null here.
	 */
	public Workspace getWorkspace();

	/**
	 * The manager of the context, also given to EditorContextFactory.createContext. Editor
	 * declares getManager separately. AbstractEditorContext returns null, so do not rely on a
	 * manager being present.
	 */
	public WorkbenchManager getManager();

}
