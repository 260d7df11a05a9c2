/*
 * Non-modal dialog owned by the editor's frame that holds one floater's component and places
 * itself by a FloaterLocation.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.floaters;

import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class FloaterDialog extends JDialog {
	
	private static final long	serialVersionUID	= 1L;
	
	
	private FloaterLocation defaultLocation;
	
	
	public FloaterDialog( final Floater floater, FloaterLocation defaultLocation ) {
		super( floater.getEditor().getContext().getFrame( floater.getEditor() ), false );
		this.defaultLocation = defaultLocation;
		// The dialog does not take keyboard focus, which stays with the editor window.
		setFocusableWindowState( false );
		setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );
		// Closing goes through Floaters.hide, so the handle records the floater as hidden and does
		// not reopen it on the next editor switch.
		addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				Floaters.hide( floater );
			};
		} );
	}
	
	public void setLocation() {
		this.defaultLocation.setLocation( this );
	}
	
	public void setComponent( JComponent component ) {
		Container cp = this.getContentPane();
		cp.removeAll();
		cp.add( component );
	}
}
