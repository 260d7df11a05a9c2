/*
 * Builds a side-panel view whose checkbox and combo box edit a LayoutSidePanelModel. A user toggle
 * of the checkbox is sent to the model's setLockHeaders, and updateUI copies isLockHeaders back
 * into the checkbox. The updating flag keeps that copy from being sent back to the model as if the
 * user had made it. The combo box is built on the model's formatter model, so it needs no listener
 * here.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public final class PairwiseComparisonView extends SidePanelView {

	private static final String[] strings;
	private static final long serialVersionUID = 1128741125730758765L;

	private final StandardLayout layout;
	
	private final JCheckBox checkBox;
	
	public PairwiseComparisonView( final LayoutSidePanelModel m ) {
		
		super( m );
		
		layout = new StandardLayout();
		
		checkBox = new JCheckBox( strings[1] );
		checkBox.addItemListener( new ItemListener() {

            // Only changes made by the user are passed on to the model

            @Override
			public void itemStateChanged( final ItemEvent ie ) {
		        
		        if( updating ) return;
		        
		        m.setLockHeaders( checkBox.isSelected() );
			}}
		);
		layout.addComp( checkBox );
		
		layout.addComp( new JLabel( strings[0] ) );
		layout.addComp( new JComboBox( m.getFormatterModel() ), StandardLayout.FILL_ACROSS );
	}
	
	@Override
	public JComponent getComponent() { return layout; }
	
	/**
	 * True only while updateUI calls setSelected; Swing fires the item event inside that call, so
	 * the listener sees the flag and skips the model write.
	 */
	boolean updating = false;
	
	@Override
	public void updateUI( final SidePanelModel sm ) {
	    
	    final LayoutSidePanelModel m = ( LayoutSidePanelModel )sm;
		
		updating = true;
		
		checkBox.setSelected( m.isLockHeaders() );
		// Cleared straight away so that later clicks by the user reach the model again.
		updating = false;
	}
	
	/** Reverses the XOR encoding of the string table. */
	private static String decode( final String encoded ) {
		
		final char[] chars = encoded.toCharArray();
		
		for( int i = 0; i < chars.length; i++ ) {
			final int key;
			// The key cycles with the character's position, so index 7 uses the same key as index
			// 2.
			switch( i % 5 ) {
				case 0: key = 115; break;
				case 1: key = 33; break;
				case 2: key = 80; break;
				case 3: key = 85; break;
				default: key = 96; break;
			}
			chars[i] = ( char )( chars[i] ^ key );
		}
		
		return new String( chars );
	}
	
	static {
		
		// Slot 0 labels the combo box and slot 1 labels the checkbox.
		final String[] s = new String[2];

		s[0] = decode( "" ).intern();
		s[1] = decode( "" ).intern();
		
		strings = s;
	}
}
