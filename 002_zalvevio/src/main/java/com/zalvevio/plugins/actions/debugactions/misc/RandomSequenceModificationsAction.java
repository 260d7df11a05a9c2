/*
 * Debug toggle that keeps changing the selected sequence at random until it is chosen again. The
 * first execute registers this object as a permission controller on the sequence, then starts a
 * worker thread that, every 200 ms, replaces a random short stretch of residues on the event
 * dispatch thread. The next execute interrupts the worker, removes the controller and restores the
 * menu name. The fields worker and sequence carry the running state between the two calls, and a
 * non-null worker means modification is running.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.RandomTools;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.util.Random;

import org.slf4j.Logger;

public class RandomSequenceModificationsAction extends ClcAction implements PermissionController {
	private static final Logger logger =
		ClcLogger.getLogger( ClcLogger.Core, RandomSequenceModificationsAction.class.getSimpleName() );
	private static final long serialVersionUID = 1990707495849462688L;
	
	/**
	 * Stored in init. execute reads the current selection and the main frame through it.
	 */
	private WorkbenchManager workbenchManager;
	/**
	 * The sequence being modified while worker runs. It is set together with worker and cleared
	 * together with it.
	 */
	private Sequence sequence;
	
	private Thread worker;

	public RandomSequenceModificationsAction() {
		super();
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Permission controller methods
	 */
	
	public Permissions getDeniedPermissions( ClcObject sequence, Object o ) {
		return Permissions.SEQUENCE_INSERT_DELETE_RESIDUES;
	}

	public Permissions getNotifyPermissions( ClcObject sequence, Object o ) {
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		return "Modifying sequence randomly";
	}

	public Permissions getReservedPermissions( ClcObject sequence, Object o ) {
		return Permissions.union( Permissions.SEQUENCE_CHANGE_RESIDUES, Permissions.SEQUENCE_INSERT_DELETE_RESIDUES );
	}

	public Permissions getWarnPermissions( ClcObject sequence, Object o ) {
		return Permissions.NO_PERMISSIONS;
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Usage context
	 */

	public boolean appliesTo( Class<?>[] classes ) {
		return classes != null && classes.length == 1 && classes[0] != null 
			&& Sequence.class.isAssignableFrom( classes[0] );
	}
	
	public void init( WorkbenchManager mgr ) {
		super.init( mgr );
		workbenchManager = mgr;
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
		return "Start performing random sequence modifications";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "longRunningAlgorithm";
	}

	/*
	 * -----------------------------------------------------------------------------------------------------------------
	 * Location
	 */

	@Override
	public int getPreferredMenuLocation() {
		return 20;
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
		// Second press, which stops the run. The worker leaves its loop at the latest when it next
		// sleeps. The controller is then removed and both fields are cleared, so the following
		// press starts afresh.
		if( worker != null ) {
			worker.interrupt();
			sequence.removePermissionController( this );
			worker = null;
			sequence = null;
			putValue( NAME, "Start performing random sequence modifications" );
			return;
		}
		
		// Assumes appliesTo allowed exactly one Sequence as the current object.
		sequence = 
			( Sequence )workbenchManager.getWorkspaceManager().getCurrentObjectsContainer().getCurrentObjects()[0];
		StringBuffer msg = new StringBuffer();
		// If the sequence refuses the controller, msg holds the reason shown to the user. No
		// worker is started and worker stays null.
		boolean ok = PermissionToolsBasic.addPermissionControllerIfAllowed( sequence, this, msg );
		if( !ok ) {
			ClcMessages.showError( workbenchManager.getCurrentMainFrame(), 
					"Permission violation", msg.toString() );
			return;
		}
		
		worker = new Thread( new Runnable() {
			public void run() {
				try {
					Random random = RandomTools.getRandom();
					while( true ) {
						// For an empty sequence, nextInt(0) throws IllegalArgumentException. It is
						// not caught here and ends the worker.
						int from = random.nextInt( sequence.getLength() );						
						// to is from plus 0 to 9, capped at the length. For example, length 5,
						// from 3 and offset 7 give to 5.
						int to = Math.min( sequence.getLength(), from + random.nextInt( 10 ) );
						// Final copies so the anonymous Runnable below can capture them.
						final int FROM = from;
						final int TO = to;
						// Between 0 and 9 replacement symbols are generated, chosen independently
						// of to - from. Each symbol is a random index below the alphabet's full
						// size.
						final byte[] SYMBOLS = new byte[random.nextInt( 10)];
						for( int i = 0; i < SYMBOLS.length; i++ ) {
							SYMBOLS[i] = ( byte )random.nextInt( sequence.getAlphabet().sizeFull() ); 
						}
						// The edit runs on the event dispatch thread and the worker waits for it
						// to finish, so edits never overlap. A failing replacement is logged and
						// the loop continues.
						Edt.executeAndWait( new Runnable() {
							public void run() {
								try {
									sequence.replaceSymbols( SYMBOLS, FROM, TO );
								} catch( Exception e ) {
									logger.error( "", e );
								}								
							}
						} );
						Thread.sleep( 200 );
					}
				} catch( InterruptedException e ) {
					return;
				}
			}
		} );
		worker.start();
		// The name flips so that the same menu entry reads as a stop command while the worker
		// runs.
		putValue( NAME, "Stop performing random sequence modifications" );
	}
}
