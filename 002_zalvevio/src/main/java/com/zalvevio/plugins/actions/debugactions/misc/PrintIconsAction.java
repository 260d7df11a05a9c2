/*
 * Debug menu entry that asks the editor manager and the action manager to print the icons they
 * hold. It prints editor icons first, then action group icons, then action icons. execute casts
 * both managers to their concrete framework classes, so it depends on exactly those
 * implementations being installed.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.framework.action.DefaultActionManager;
import com.zalvevio.framework.editor.EditorManagerImpl;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class PrintIconsAction extends ClcAction {
	public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = 5505276881998323221L;

	public PrintIconsAction() {
		super();
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Usage context
	 */

	public boolean appliesTo( Class<?>[] classes ) {
		// Always true, so the entry is offered whatever is selected. The argument is never read.
		return true;
	}
	
	public void init( WorkbenchManager mgr ) {
		super.init( mgr );
		StaticActionGroupDefinitions.DEBUG_MISC_GROUP.addAction( this );
	}
	
	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Basic properties
	 */

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public String getName() {
		return "Print icons";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "print_icons";
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Location
	 */

	public int getPreferredMenuLocation() {
		return 11;
	}

	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Execution
	 */
	
	protected void execute( ActionEvent arg0 ) {
		( ( EditorManagerImpl )manager.getEditorManager() ).printEditorIcons();
		
		// As with the editor manager cast, the action manager must be a DefaultActionManager. Any
		// other implementation makes this cast throw ClassCastException after the editor icons
		// have already been printed.
		DefaultActionManager actionManager = ( DefaultActionManager ) manager.getActionManager();
		actionManager.printActionGroupIcons();
		actionManager.printActionIcons();
	}

	/**
	 * null means the action supplies no custom toolbar component, which is consistent with
	 * isInToolBar returning false.
	 */
	public JComponent getToolbarComponent() {
		return null;
	}

}
