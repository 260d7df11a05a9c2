/*
 * Builds a two-column table that lists every action held by the action manager together with its
 * accelerator key, then opens that table in the current workspace. init registers the action in
 * the debug misc group. execute gathers the rows, finishes the table and hands it to the workspace
 * in a single pass.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.Collection;

import javax.swing.Action;

public class KeyboardShortcutsAction extends ClcAction  {
	private static final long serialVersionUID = 1590849664518722215L;
	
	public KeyboardShortcutsAction() {
		super();
	}
	
	public void init( WorkbenchManager mgr ) {
		super.init( mgr );
		StaticActionGroupDefinitions.DEBUG_MISC_GROUP.addAction( this );
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Basic properties
	 */

	public String getName() {
		return "Keyboard Shortcuts";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return KeyboardShortcutsAction.class.getName();
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Usage context
	 */

	public boolean appliesTo( Class<?>[] classes ) {
		return true;
	}
	
	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Location
	 */

	@Override
	public int getPreferredMenuLocation() {
		return 30;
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
	
	protected void execute( ActionEvent arg0 ) throws Exception {
		GeneralClcTabular.Builder tabBuilder = GeneralClcTabular.createBuilder( 
				"keyboard shortcuts", 
				"keyboard shortcuts", 
				new String[]{"Action name", "Keyboard shortcut"} );

		// The double cast only reinterprets the manager's collection as a Collection of ClcAction,
		// so nothing is copied. An element that is not a ClcAction would throw ClassCastException
		// when the loop reads it.
		Collection<ClcAction> allActions = ( Collection<ClcAction> )( Collection )getManager().getActionManager().getAllActions();
		for( ClcAction action : allActions ) {
			// Actions without a shortcut have no ACCELERATOR_KEY value. They still get a row, but
			// with null in the shortcut column rather than the text "null" that String.valueOf
			// would produce.
			Object keyVal = action.getValue( Action.ACCELERATOR_KEY );
			tabBuilder.addRow( new Serializable[]{ action.getName(), keyVal == null ? null : String.valueOf( keyVal ) } );
		}
		
		GeneralClcTabular tab = tabBuilder.finish();
			
		// The finished table is passed to edit as a one-element array, which opens it in the
		// current workspace.
		getManager().getWorkspaceManager().getCurrentWorkspace().edit( new ClcObject[]{ tab } );
	}
}
