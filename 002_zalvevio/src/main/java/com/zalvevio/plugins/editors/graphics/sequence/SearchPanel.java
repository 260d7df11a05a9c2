/*
 * Side-panel view that gathers a query, a search type chosen by radio button, advanced sequence
 * options and, for non-protein alphabets, a translation flag, and hands them to a SearchModel.
 * Pressing Enter in the field, clicking the button or, on macOS, pressing control-or-command G all
 * run search(). That method first pushes the advanced view into its model, then calls model.set
 * and doSearch in that order. updateUI goes the other way: it fills the field, selects the model's
 * type and refreshes the advanced view. A SidePanelFocusEvent from the model moves keyboard focus
 * to the text field.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchModel;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SearchType;
import com.zalvevio.api.clc.editors.graphics.sequence.sidepanel.SidePanelFocusEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.plugins.editors.graphics.sequence.sidepanel.AdvancedSequenceSearchView;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public final class SearchPanel extends SidePanelView {

	private final StandardLayout layout;
	
	private final JTextField searchField;
	
	/**
	 * An EnumMap, so getSelectedType scans buttons in enum declaration order; only types admitted
	 * by the filter in the constructor have an entry.
	 */
	private final Map<SearchType, JRadioButton> typeButtons;
	
	private static final long serialVersionUID = 2233994868914461202L;
	
	private final AdvancedSequenceSearchView advancedSearch;
	
	private final JCheckBox translationCheckBox;
	
	public SearchPanel( final SearchModel m, final Alphabet alph ) {
		
		super( m );
		
		m.addSidePanelListener(
				
				new SidePanelListener() {

					@Override
					public void modelChanged( final SidePanelModel sm, final SidePanelEvent spe ) {
						
						final boolean b = spe instanceof SidePanelFocusEvent;
						
						if( b ) {
							SearchPanel.this.searchField.requestFocusInWindow();
						}
					}}, true
		);
		
		typeButtons = new EnumMap< SearchType, JRadioButton >( SearchType.class );
		
		// The group makes the radio buttons mutually exclusive, so at most one is selected at a
		// time.
		final ButtonGroup buttonGroup = new ButtonGroup();
		
		for( final SearchType st : SearchType.values() ) {
			
			// For a single-sequence model, a type marked multiSequenceOnly gets no button and no
			// map entry.
			if( !st.multiSequenceOnly || m.isMultiSequence() ) {
				
				final JRadioButton button = new JRadioButton( st.typeName );
				button.setToolTipText( st.htmlHelpText );
				// Because the button is not focusable, clicking it does not take keyboard focus
				// away from the search field.
				button.setFocusable( false );
				typeButtons.put( st, button );
		
				buttonGroup.add( button );
			}
		}
		
		advancedSearch = new AdvancedSequenceSearchView( m.getAdvancedSequenceSearchModel(), alph );
		// An ItemListener fires on both selection and deselection, so the advanced options are
		// enabled exactly while the sequence button is selected.
		typeButtons.get( SearchType.SEQUENCE_TYPE ).addItemListener( new ItemListener() {

			@Override
			public void itemStateChanged( final ItemEvent ie ) {
				advancedSearch.setEnabled( typeButtons.get( SearchType.SEQUENCE_TYPE ).isSelected() );
			}} );
		
		final JCheckBox cb;
		
		// For a protein alphabet no translation checkbox is built, cb stays null, and each later
		// use checks for null.
		final boolean igoreAnnotationTranslation = alph.getType().equals( AlphabetTools.PROTEINTYPE );
		
		if( igoreAnnotationTranslation ) {
			cb = null;
		} else {
		
			cb = new JCheckBox( strings[3] );
			cb.setFocusable( false );
			// The listener reads the field translationCheckBox, which is assigned from cb just
			// below, because an anonymous class cannot use the local cb before it is definitely
			// assigned.
			typeButtons.get( SearchType.ANNOTATION_TYPE ).addItemListener( new ItemListener() {

				@Override
				public void itemStateChanged( final ItemEvent ie ) {
					translationCheckBox.setEnabled( typeButtons.get( SearchType.ANNOTATION_TYPE ).isSelected() );
				}} );
		}
		
		translationCheckBox = cb;
		
		final Action search = new AbstractAction( strings[2] ) {
	
			private static final long serialVersionUID = 1L;
	
			public void actionPerformed( ActionEvent e ) {
	        	
	    		search();
	        }  
		};
		
		// The field starts with the slot 0 text and is 15 columns wide; updateUI restores the same
		// text when the model has no query.
		searchField = new JTextField( ( String )strings[0], 15 );
		
		// The keystroke is bound through the input map to the search action's value under the slot
		// 1 key, and the action map links that same key back to the action.
		if( Platform.isMacOSX() ) {
			searchField.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_G, Platform.getControlOrCommandMask() ),
					search.getValue( strings[1] ) );

			searchField.getActionMap().put( search.getValue( strings[1] ), search );
		}
		
		// Selecting everything on focus lets the first keystroke replace the previous query or the
		// initial text.
		searchField.addFocusListener( new FocusAdapter() {
			@Override
			public void focusGained( final FocusEvent fe ) {
				searchField.selectAll();
			}} );
		
		searchField.addActionListener( search );
		
		layout = new StandardLayout();
		
		layout.addComp( searchField );
		layout.addComp( typeButtons.get( SearchType.SEQUENCE_TYPE ) );
		// The advanced options sit indented under the sequence button, and the translation
		// checkbox sits indented under the annotation button.
		layout.addCompWithIndent( advancedSearch.getComponent(), 1 );
		layout.addComp( typeButtons.get( SearchType.ANNOTATION_TYPE ) );
		if (translationCheckBox!=null)
			layout.addCompWithIndent(translationCheckBox, 1);
		layout.addComp( typeButtons.get( SearchType.POSITION_TYPE ) );
		if( m.isMultiSequence() ) {
			layout.addComp( typeButtons.get( SearchType.NAME_TYPE ) );
		}
		
		final JButton button = new JButton( search );
		button.setFocusable( false );
				
		layout.addComp( button );
	}
	
	/**
	 * Returns null when no button is selected, and search() passes that null on to model.set
	 * unchanged.
	 */
	private SearchType getSelectedType() {

		for( final Map.Entry< SearchType, JRadioButton > e : typeButtons.entrySet() ) {
			
			if( e.getValue().isSelected() ) return e.getKey();
		}

		return null;
	}
	
	private void search() {
		
		final SearchModel model = ( SearchModel )getModel();

		advancedSearch.updateModelFromView(); // Bring the advanced search model in line with the panel
		
		final SearchType st = getSelectedType();

		final String query = searchField.getText();
		
		boolean translation = translationCheckBox == null ? false : translationCheckBox.isSelected();

		// The values must be set before doSearch so the search runs on them; translation is false
		// when there is no checkbox.
		model.set( st, query, translation );
		
		model.doSearch();
	}
	
	private final static String[] strings;
	
	@Override
	public JComponent getComponent() { return layout; }

	@Override
	public void updateUI( final SidePanelModel sm ) {
		
		final SearchModel sModel = ( SearchModel )sm;
		
		final String searchString = sModel.getSearchString();
		
		// For a null or empty query the field shows the slot 0 text again, so the field never
		// appears blank.
		if( searchString == null || searchString.equals( "" ) ) {
			searchField.setText( ( String )strings[0] );
		} else {
			searchField.setText( searchString );
		}
		
		final SearchType st = sModel.getSearchType();
		
		// The model's search type must have a button in typeButtons; selecting it also deselects
		// the others through the button group.
		typeButtons.get( st ).setSelected( true );
		
		advancedSearch.updateViewFromModel(); // Bring the advanced search UI in line with its model
		
		// Without a checkbox (protein alphabet) there is no translation state to show.
		if (translationCheckBox==null)
			return;
		translationCheckBox.setSelected(sModel.includeTranslation());
	}
	
	/** Reverses the XOR encoding of the string table. */
	private static String decode( final String encoded ) {
		
		final char[] chars = encoded.toCharArray();
		
		// XOR with the same key twice gives back the original character, so this loop both encodes
		// and decodes; index 6 uses the key of case 1.
		for( int i = 0; i < chars.length; i++ ) {
			final int key;
			switch( i % 5 ) {
				case 0: key = 36; break;
				case 1: key = 68; break;
				case 2: key = 82; break;
				case 3: key = 121; break;
				default: key = 76; break;
			}
			chars[i] = ( char )( chars[i] ^ key );
		}
		
		return new String( chars );
	}
	
	static {
		
		// Slot 0 is the initial field text, slot 1 the action property used as the key binding,
		// slot 2 the action's name, and slot 3 the translation checkbox label.
		final String[] s = new String[4];

		s[0] = decode( "" ).intern();
		s[1] = decode( "" ).intern();
		s[2] = decode( "" ).intern();
		s[3] = decode( "" ).intern();
		
		strings = s;
	}
}
