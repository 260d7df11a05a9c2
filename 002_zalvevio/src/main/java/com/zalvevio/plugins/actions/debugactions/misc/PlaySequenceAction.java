/*
 * Plays the single selected sequence as sound from a debug menu entry. appliesTo admits only a
 * selection of exactly one Sequence, and execute relies on that when it reads the first current
 * object. That read happens on a new thread so the caller is not blocked during playback, and any
 * failure from Sound.play is logged.
 */
package com.zalvevio.plugins.actions.debugactions.misc;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.util.sound.Sound;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.slf4j.Logger;

public class PlaySequenceAction extends ClcAction {
	private static final Logger logger =
		ClcLogger.getLogger( ClcLogger.Core, PlaySequenceAction.class.getSimpleName() );
	
	private static final long serialVersionUID = -4496218317754283297L;

		/**
		 * True only for a non-null array of length one whose element is non-null and a Sequence or
		 * subtype. Empty, multiple or null selections are rejected.
		 */
		public boolean appliesTo( Class<?>[] classes ) {
			return classes != null && classes.length == 1 && classes[0] != null 
				&& Sequence.class.isAssignableFrom( classes[0] );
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
			return "Play Sequence";
		}

		public double getVersion() {
			return 1.0;
		}

		public String getClassKey() {
			return "play sequence";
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
		 * Execution
		 */

		protected void execute( ActionEvent arg0 ) {
			(new Thread( new Runnable() {
				// The cast assumes the first current object is still a Sequence when the thread
				// runs. appliesTo guaranteed this when the action was enabled.
				public void run() {
					Sequence seq = 
						( Sequence )manager.getWorkspaceManager().getCurrentObjectsContainer().getCurrentObjects()[0];
					try {
						Sound.play( seq, 200 );
					} catch( Exception e ) {
						// Exceptions are logged with an empty message instead of being rethrown,
						// since nothing waits on this thread.
						logger.error( "", e );
					}
				}
			} ) ).start();
		}

		public JComponent getToolbarComponent() {
			return null;
		}
}
