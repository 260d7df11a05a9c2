/*
 * Offers a debug menu entry that shows the current value of the JVM system property keepTmpFiles
 * and lets the user set it to true or false through a two-button decision dialog. init registers
 * the action in the debug misc group. execute reads the property, asks the user, and writes the
 * property back only when the dialog reports a choice.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class KeepTempAssemblyFilesAction extends ClcAction {
	private static final long serialVersionUID = 1990707495849462688L;

	public KeepTempAssemblyFilesAction() {
		super();
	}

	public void init( WorkbenchManager manager ) {
		super.init( manager );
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
		return "Keep Assembly Files";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "keep assembly files";
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Location
	 */

	public int getPreferredMenuLocation() {
		return 10;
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
	 * Usage context
	 */

	public boolean appliesTo( Class<?>[] classes ) {
		return true;
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Execution
	 */

	protected void execute( ActionEvent arg0 ) throws Exception {
		// Only the exact string "true" counts as keep, so an unset property or any other value is
		// shown as Delete.
		boolean keepTmpFiles = "true".equals( System.getProperty( "keepTmpFiles" ) );
		String currentString = keepTmpFiles ? "Keep" : "Delete"; 
		int[] result = ClcMessages.showDecision( getManager().getCurrentMainFrame(), 
				"Keep assembly tmp files (current: " + currentString + " )", 
				"Keep files", 
				new String[]{ "Keep files", "Delete files" } );
		// The property is written only when result[0] is 1. In that case result[1] holds the index
		// of the chosen button: index 0 ("Keep files") stores "true" and index 1 ("Delete files")
		// stores "false". Any other outcome leaves the property unchanged.
		if( result[0] == 1 ) {
			keepTmpFiles = result[1] == 0; // First button
			System.setProperty( "keepTmpFiles", Boolean.toString( keepTmpFiles ) );
		}
	}
}
