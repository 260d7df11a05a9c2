/*
 * Static helpers that show warning, confirmation and error dialogs through ClcMessages, parented
 * to the workbench's current main frame except in showContinueDialog. The two deletion checks ask
 * the user and return whether deletion may go on. The showError overloads re-post themselves to
 * the Swing event dispatch thread when called from another thread, so they can be called from any
 * thread but then return before the dialog appears.
 */
package com.zalvevio.api.structure.viewer.editors;

import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.structure.base.ProjectFacade;
import com.zalvevio.api.structure.base.datatypes.ProjectItem;
import com.zalvevio.api.structure.base.utils.Logger;

import java.awt.Component;
import java.util.List;

import javax.swing.SwingUtilities;

public final class Warnings 
{
	private Warnings()
	{
		
	}

	public static void showPermissionExceptionDialog( ProjectFacade.PermissionException e )
	{
		ClcMessages.showWarning( WorkbenchManager.getSharedInstance().getCurrentMainFrame(), e.getReason(), "Could not get permissions" );
	}

	public static void showGeneralExceptionDialog( String title, Exception e )
	{
		ClcMessages.showWarning( WorkbenchManager.getSharedInstance().getCurrentMainFrame(), e.getMessage(), title );
	}

	/**
	 * Returns true only when showConfirm answers 1.
	 */
	public static boolean showContinueDialog( final Component parentComponent, final String message, final String title )
	{
		final int showConfirm = ClcMessages.showConfirm( parentComponent, message, title, 1 );

		// an answer of 1 means the user chose to continue
		return 1 == showConfirm;
	}

	/**
	 * With no dependent items it returns true without asking. Otherwise it lists each dependent's
	 * display name on its own line and returns true for any answer other than 0. A
	 * PermissionException shows the permission warning and returns false.
	 */
	public static boolean okayToDeleteDependentObjects( ProjectFacade projectFacade, List<? extends ProjectItem> makerProjectItems )
	{
		try
		{
			List<ProjectItem> dependentProjectItems = projectFacade.getDependentProjectItems( makerProjectItems, true );
			if (dependentProjectItems.isEmpty())
				return true;
			
			StringBuilder sb = new StringBuilder();
			sb.append( "The following dependencies will be deleted:" );
			sb.append( "\n" );
			sb.append( "\n" );
			for ( ProjectItem projectItem : dependentProjectItems )
				sb.append( projectItem.getDisplayName() + "\n");
			
			int confirm = ClcMessages.showConfirm( WorkbenchManager.getSharedInstance().getCurrentMainFrame(), sb.toString(), "Confirm deletion", 1 );
			if ( 0 != confirm )
				return true;
			return false;
		}
		catch ( ProjectFacade.PermissionException e1 )
		{
			showPermissionExceptionDialog( e1 );
			return false;
		}
	}

	/**
	 * Always shows the dialog for the single item, and returns false only for answer 0.
	 */
	public static boolean okayToDeleteProjectItem( ProjectItem projectItem )
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "The following dependencies will be deleted:" );
		sb.append( "\n" );
		sb.append( "\n" );
		sb.append( projectItem.getDisplayName() + "\n" );
			
			int confirm = ClcMessages.showConfirm( WorkbenchManager.getSharedInstance().getCurrentMainFrame(), sb.toString(), "Confirm deletion", 1 );
			if ( 0 == confirm )
				return false;
			return true;
	}


	/**
	 * Off the event dispatch thread this schedules itself with invokeLater and returns at once. On
	 * that thread it logs the message as a warning and then shows the dialog.
	 */
	public static void showError( final String title, final String message )
	{
		if ( !SwingUtilities.isEventDispatchThread() )
		{
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					showError( title, message );
				}
			} );
			return;

		}
		Logger.warn(message);
		ClcMessages.showError( WorkbenchManager.getSharedInstance().getCurrentMainFrame(), title, message );
	}

	/**
	 * Logs the throwable's message rather than the given one, and passes the throwable and
	 * BugSubmission.CLC_URL on to the error dialog.
	 */
	public static void showError( final String title, final String message, final Throwable throwable )
	{
		if ( !SwingUtilities.isEventDispatchThread() )
		{
			SwingUtilities.invokeLater( new Runnable()
			{
				public void run()
				{
					showError( title, message, throwable );
				}
			} );
			return;

		}
		Logger.warn(throwable.getMessage());
		ClcMessages.showError( WorkbenchManager.getSharedInstance().getCurrentMainFrame(), title, message, throwable, BugSubmission.CLC_URL );
	}

}
