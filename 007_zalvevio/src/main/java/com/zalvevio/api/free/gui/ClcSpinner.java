/*
 * Debounces spinner changes. Each change event starts or restarts one single-shot 500 ms Swing
 * timer, so delayedStateChanged runs once on the event dispatch thread only after half a second
 * passes with no further change. Subclasses override delayedStateChanged to react once to a burst
 * of clicks or typing instead of to every step.
 */
package com.zalvevio.api.free.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <p>
 * This class modifies JSpinner slightly by calling delayedStateChanged half a
 * second after the last individual change
 * 
 */

public class ClcSpinner extends JSpinner {

	private static final long serialVersionUID = 2728452777753749167L;

	Timer timer;

	Object oldValue = null;

	public ClcSpinner() {
		super();
		init();
	}

	public ClcSpinner( SpinnerModel arg0 ) {
		super( arg0 );
		init();
	}

	private void init() {
		timer = new Timer( 500, new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				delayedStateChanged();
			}
		} );
		// Without this the timer would keep firing every 500 ms after the first change.
		timer.setRepeats( false );

		addChangeListener( new ChangeListener() {
			@Override
			public void stateChanged( ChangeEvent e ) {
				// restart resets the delay. For example, changes at 0, 300 and 600 ms give a
				// single delayedStateChanged call at about 1100 ms.
				if ( !timer.isRunning() ) {
					timer.start();
				} else {
					timer.restart();
				}
			}
		} );
	}

	@Override
	public void setToolTipText( String text ) {
		// The editor must be a DefaultEditor, or the cast on the next line throws
		// ClassCastException.
		super.setToolTipText( text );
		( ( DefaultEditor ) getEditor() ).getTextField().setToolTipText( text );
		// Also applies the tip to each direct child the look and feel added, so it shows wherever
		// the pointer rests.
		Component comps[] = getComponents();
		for ( int i = 0; i < comps.length; i++ ) {
			if ( comps[ i ] instanceof JComponent ) {
				( ( JComponent ) comps[ i ] ).setToolTipText( text );
			}
		}
	}

	/**
	 * Sets the number of columns in the spinner textfield
	 * 
	 * @param columns
	 */
	public void setColumns( int columns ) {
		( ( DefaultEditor ) getEditor() ).getTextField().setColumns( columns );
	}

	protected void delayedStateChanged() {
	}
}
