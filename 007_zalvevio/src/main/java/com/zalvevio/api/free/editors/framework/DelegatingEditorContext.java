/*
 * Forwards each EditorContext call unchanged to a wrapped inner context and returns its result as
 * is. It holds no state beyond that reference, so behaviour changes only where a subclass
 * overrides a method; every other call still reaches the inner context.
 */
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
 * An editor context delegating to an implementation of the editor context.
 * 
 */
public class DelegatingEditorContext implements EditorContext {

	private final EditorContext inner;

	/**
	 * The inner context is stored without a null check; with null, the first forwarded call throws
	 * a NullPointerException.
	 */
	public DelegatingEditorContext(EditorContext inner) {
		this.inner = inner;
	}

	public boolean applyDefaultSettings() {
		return inner.applyDefaultSettings();
	}
	
	public void registerUsage(Editor editor, ClcObject[] models) {
		inner.registerUsage(editor, models);
	}

	public ActionGroup findActionGroup(String id) {
		return inner.findActionGroup(id);
	}
	
	public boolean showSidePanel() {
		return inner.showSidePanel();
	}

	public void addEditorListener(EditorListener listener) {
		inner.addEditorListener(listener);
	}

	public void removeEditorListener(EditorListener listener) {
		inner.removeEditorListener(listener);
	}

	public void addPreferenceSubscriber(PreferenceSubscriber subscriber) {
		inner.addPreferenceSubscriber(subscriber);
	}

	public void removePreferenceSubscriber(PreferenceSubscriber subscriber) {
		inner.removePreferenceSubscriber(subscriber);
	}

	/**
	 * Registration and both deregistration overloads, by component or by editor, go straight to
	 * the inner context, so isCurrentObjectsContainer reflects whatever the inner context records.
	 */
	public void registerCurrentObjectsContainer(JComponent comp, Editor editor) {
		inner.registerCurrentObjectsContainer(comp, editor);
	}

	public void deRegisterCurrentObjectsContainer(JComponent comp) {
		inner.deRegisterCurrentObjectsContainer(comp);
	}

	public void deRegisterCurrentObjectsContainer(Editor editor) {
		inner.deRegisterCurrentObjectsContainer(editor);
	}

	public boolean isCurrentObjectsContainer(Editor editor) {
		return inner.isCurrentObjectsContainer(editor);
	}

	public boolean isCurrentEditor(Editor editor) {
		return inner.isCurrentEditor(editor);
	}

	/**
	 * Declared to return JFrame; the inner context's frame is passed through as is.
	 */
	public JFrame getFrame() {
		return inner.getFrame();
	}

	public JFrame getFrame(Editor editor) {
		return inner.getFrame(editor);
	}

	public void postMessage(String message, Object owner) {
		inner.postMessage(message, owner);
	}

	public void clearMessage(Object owner) {
		inner.clearMessage(owner);
	}

	/**
	 * The exception is passed on unchanged, so the inner context alone chooses the handler.
	 */
	public GuiExceptionHandler getExceptionHandler(Exception cause) {
		return inner.getExceptionHandler(cause);
	}

	public HelpBroker getHelpBroker() {
		return inner.getHelpBroker();
	}

	public ActionGroup getContextActionGroup() {
		return inner.getContextActionGroup();
	}

	public void updateClipBoardActions() {
		inner.updateClipBoardActions();
	}

	public void logAction(String command) {
		inner.logAction(command);
	}

	/**
	 * Default settings and their name are looked up per editor by the inner context on each call;
	 * nothing is cached here.
	 */
	public State getDefaultSettings(Editor editor) {
		return inner.getDefaultSettings(editor);
	}

	public String getDefaultSettingsName(Editor editor) {
		return inner.getDefaultSettingsName(editor);
	}

	public SidePanelContext createSidePanelContext(Editor editor) {
		return inner.createSidePanelContext(editor);
	}

	/**
	 * Workspace and manager come from the inner context on every call, so a change there is seen
	 * at once.
	 */
	public Workspace getWorkspace() {
		return inner.getWorkspace();
	}

	public WorkbenchManager getManager() {
		return inner.getManager();
	}

}
