/*
 * Provides a menu-only workbench action that splits the current editor area into side-by-side
 * panes. init registers the action in the view split group and starts it disabled. It also adds
 * listeners for current-editor, editor-area and current-container changes, each of which re-runs
 * updateEnabledState. The action is enabled only when the current objects container is an Editor
 * and the current editor area holds more than one editor. execute checks the area again, then
 * unzooms the workspace view and splits.
 */
package com.zalvevio.plugins.actions.viewactions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.editors.framework.EditorListenerAdapter;
import com.zalvevio.api.free.framework.currentobject.CurrentContainerListener;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.workspace.WorkspaceEditorAreaListener;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class SplitVerticallyAction extends ClcAction
{
	public static final String PLUGIN_GROUP = "free";

	private static final long serialVersionUID = 4639538625828681384L;

	/**
	 * Assigned in init; updateEnabledState and execute both read it, so init has to come first.
	 */
	private WorkbenchManager workbenchManager;

	/**
	 * Returns whether the action applies to the input or not.
	 *
	 * @param  objs the classes of the current objects.
	 * @return <code>true</code> if the action is currently enabled.
	 */
	@Override
	public boolean appliesTo( Class<?>[] objs)
	{
		// Ignores the object classes and reports only the enabled state kept by
		// updateEnabledState.
		return isEnabled();
	}

	@Override
	public void init(final WorkbenchManager wm)
	{
		super.init(wm);
		// The mnemonic is V, and the accelerator is J combined with the platform's menu shortcut
		// modifier from Toolkit.
		putValue(MNEMONIC_KEY, new Integer('V'));
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_J, Toolkit
				.getDefaultToolkit().getMenuShortcutKeyMask()));
		workbenchManager = wm;
		StaticActionGroupDefinitions.VIEW_SPLIT_GROUP.addAction(this);

		// The action stays disabled until one of the listeners below recomputes its state.
		setEnabled(false);

		// None of the three listeners uses its event arguments; each only calls
		// updateEnabledState.
		workbenchManager.getEditorManager().addEditorListener(
				new EditorListenerAdapter() {
					@Override
					public void currentEditor(final Editor c) {
						updateEnabledState();
					}
				});

		workbenchManager.getWorkspaceManager().addEditorAreaListener(
				new WorkspaceEditorAreaListener() {
					@Override
					public void currentEditorAreaChanged(EditorArea old,
							EditorArea nw) {
						updateEnabledState();
					}
				});

		workbenchManager.getWorkspaceManager().addCurrentContainerListener(
				new CurrentContainerListener() {
					@Override
					public void currentContainerChanged(
							CurrentObjectsContainer oldc,
							CurrentObjectsContainer newc) {
						updateEnabledState();
					}
				});
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/vertical_splitter_window");
	}

	private void updateEnabledState()
	{
		// For example, an editor in focus with two editors in its area enables the action, while
		// one editor disables it. A container that is not an Editor always disables it.
		if (workbenchManager.getWorkspaceManager().getCurrentObjectsContainer() instanceof Editor)
		{
			EditorArea eeea = workbenchManager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
			setEnabled( eeea != null && eeea.getEditorList().size() > 1);
		} else
			setEnabled( false);
	}

	/**
	 * The human-readable name of the action
	 * @return The human-readable name of the action
	 */
	@Override
	public String getName()
	{
		return "Split Vertically";
	}

	/**
	 * The version of this action.
	 * @return The version of this action.
	 */
	@Override
	public double getVersion()
	{
		return 1.0;
	}

	/**
	 * The key identifying this action.
	 * @return The key of this action.
	 */
	@Override
	public String getClassKey()
	{
		return "splitvertically_action";
	}

	@Override
	public int getPreferredMenuLocation()
	{
		// The horizontal split action returns 50, so this action is preferred after it in the
		// menu.
		return 60;
	}

	public boolean isInToolBar()
	{
		return false;
	}

	@Override
	public boolean isInMenu()
	{
		return true;
	}

	public JComponent getToolbarComponent()
	{
		return null;
	}

	/**
	 * Does nothing unless the current area exists and holds more than one editor. Otherwise it
	 * unzooms and uses JSplitPane.HORIZONTAL_SPLIT, which places the panes left and right.
	 */
	protected void execute(final ActionEvent e)
	{
		EditorArea ea = workbenchManager.getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
		if (ea != null && ea.getEditorList().size() > 1)
		{
			workbenchManager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
			ea.splitArea(javax.swing.JSplitPane.HORIZONTAL_SPLIT, true);
		}
	}
}
