/*
 * Keeps one dialog per floater, created on first show and disposed when its editor is cleaned up.
 * show registers a floater lazily: it records the floater under its editor and creates a handle
 * that builds the dialog and listens for editor changes. A cleanup hook is added for an editor
 * only when its first floater arrives. Each handle remembers whether the user wants the floater
 * shown, so switching editors hides the dialog and switching back shows it again. The two static
 * maps are shared by all callers.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.floaters;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorListener;

import java.util.HashMap;
import java.util.Map;

public enum Floaters {

	INSTANCE;



	private static final class FloaterHandle implements EditorListener, Cleanupable {

		private final Floater floater;
		private final FloaterDialog dialog;
		/**
		 * Records what the user asked for; the dialog's actual visibility also depends on which
		 * editor is current.
		 */
		private boolean visible;
		private boolean hasBeenVisible;


		FloaterHandle( Floater floater ) {
			this.floater = floater;
			this.dialog = floater.createDialog();
			floater.getEditor().getContext().addEditorListener( this );
		}

		void show() {
			visible = true;
			if ( !dialog.isVisible() ) {
				// Only the first show positions the dialog, so later shows keep any place the user
				// moved it to.
				if ( !hasBeenVisible ) {
					dialog.setLocation();
					hasBeenVisible = true;
				}
				dialog.setVisible( true );
			}
			dialog.requestFocus();
		}

		void hide() {
			visible = false;
			dialog.setVisible( false );
		}
		
		@Override
		public void cleanup() {
			floater.getEditor().getContext().removeEditorListener( this );
			dialog.dispose();			
		}

		public void currentObjectTypes( Class<?>[] currentObjectTypes ) {
			// nothing...
		}

		public void currentObject( ClcObject[] objs ) {
			// nothing...
		}

		/**
		 * Shows the dialog only while it is wanted and its editor is current; hide clears visible,
		 * so switching back does not reopen it.
		 */
		@Override
		public void currentEditor( Editor editor ) {
			dialog.setVisible( visible
				&& editor == floater.getEditor() );
		}
	}

	
	private static final MapOfLists<Editor, Floater> FLOATERS = MapOfLists.createEmpty();
	private static final Map<Floater, FloaterHandle> HANDLES = new HashMap<Floater, FloaterHandle>();



	public static void show( Floater floater ) {
		FloaterHandle handle = HANDLES.get( floater );
		if ( handle == null ) {
			handle = register( floater );
		}
		handle.show();
	}

	public static void hide( Floater floater ) {
		FloaterHandle handle = HANDLES.get( floater );
		if ( handle == null ) {
			// not shown...
			return;
		}
		handle.hide();
	}



	private static FloaterHandle register( final Floater floater ) {
		Editor editor = floater.getEditor();
		// One hook per editor is enough, because deregister cleans up every floater listed for
		// that editor.
		if ( FLOATERS.isEmpty( editor ) ) {
			editor.addCleanupHook( new Runnable() {
				@Override
				public void run() {
					deregister( floater.getEditor() );
				}
			} );
		}
		FLOATERS.add( editor, floater );
		FloaterHandle handle = new FloaterHandle( floater );
		HANDLES.put( floater, handle );
		return handle;
	}

	public static void deregister( Editor editor ) {
		for ( Floater f : FLOATERS.get( editor ) ) {
			HANDLES.remove( f ).cleanup();
		}
		FLOATERS.remove( editor );
	}
}
