/*
 * Implements every EditorContext method as a no-op: void methods have empty bodies, boolean
 * queries return false and every object-returning method returns null. No state is kept, so
 * nothing registered, added or posted through one call can be seen by a later call; the class can
 * be used directly or subclassed to override only the methods a caller needs.
 */
package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelContext;
import com.zalvevio.api.free.framework.preferences.PreferenceSubscriber;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.GuiExceptionHandler;
import com.zalvevio.api.free.workbench.MainFrame;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import javax.help.HelpBroker;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * A default editor context.
 */
public class AbstractEditorContext implements EditorContext{

	public AbstractEditorContext() {
	}

	public boolean applyDefaultSettings() {
		return false;
	}
	public void registerUsage(Editor editor, ClcObject[] models) {
	}
	public boolean showSidePanel() {
		return false;
	}
	/**
	 * The listener is not stored, so it is never notified and the matching remove has nothing to
	 * take away.
	 */
	public void addEditorListener(EditorListener listener) {
	}

	public void removeEditorListener(EditorListener listener) {
	}

	public void addPreferenceSubscriber(PreferenceSubscriber subscriber) {

	}

	public void removePreferenceSubscriber(PreferenceSubscriber subscriber) {

	}

	/**
	 * Registration records nothing, so isCurrentObjectsContainer stays false for this editor
	 * afterwards.
	 */
	public void registerCurrentObjectsContainer(JComponent comp, Editor editor) {

	}

	public void deRegisterCurrentObjectsContainer(JComponent comp) {

	}

	public void deRegisterCurrentObjectsContainer(Editor editor) {

	}

	public boolean isCurrentObjectsContainer(Editor editor) {
		return false;
	}

	/**
	 * Both frame lookups return null, so code that uses the result as a dialog parent gets a null
	 * parent.
	 */
	public MainFrame getFrame() {
		return null;
	}

	public JFrame getFrame(Editor editor) {
		return null;
	}

	public boolean isCurrentEditor(Editor editor) {
		return false;
	}

	public void postMessage(String message, Object owner) {

	}

	public void clearMessage(Object owner) {

	}

	public GuiExceptionHandler getExceptionHandler(Exception exception) {
		return null;
	}

	public HelpBroker getHelpBroker() {
		return null;
	}

	public ActionGroup getContextActionGroup() {
		return null;
	}

	@Override
	public ActionGroup findActionGroup(String id) {
		return null;
	}
	public void updateClipBoardActions() {

	}

	public void logAction(String command) {
	}

	/**
	 * No default settings exist here: getDefaultSettings and getDefaultSettingsName give null and
	 * applyDefaultSettings reports false.
	 */
	public State getDefaultSettings(Editor editor) {
		return null;
	}

	public String getDefaultSettingsName(Editor editor) {
		return null;
	}

	public SidePanelContext createSidePanelContext(Editor editor) {
		return null;
	}

	public Workspace getWorkspace() {
		return null;
	}

	public WorkbenchManager getManager() {
		return null;
	}

}
