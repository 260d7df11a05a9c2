/*
 * A text field that offers search guides from getGuides as its helpers. Picking a guide inserts
 * its template at the caret, selects the first region and enters insertion state. In that state
 * Tab selects each later region in turn, Ctrl+Space opens a popup of allowed values for the
 * current region, and Delete, Left or Right leave the state. While the state is on, focus
 * traversal keys are disabled so Tab reaches the key listener instead of moving focus. enableUndo
 * optionally binds undo and redo shortcuts to the same field.
 */
package com.zalvevio.api.free.gui;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.framework.searching.SearchGuide;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public abstract class GuidedTextInputComponent extends HelpfulTextField<SearchGuide> {

	private static final long serialVersionUID = -5953813030676921695L;

	/**
	 * Points one past the region selected last. helpSelected leaves it at 1, so index-1 is the
	 * region the caret is in.
	 */
	private int currentGuideSelectionIndex = 0;

	private boolean isInInsertionState = false;

	private SearchGuide currentGuide = null;

	private static int insertTerminators[] = { KeyEvent.VK_DELETE, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT };

	private JTextField textField;

	public GuidedTextInputComponent( String initialString, boolean clearAtFirstUsage ) {
		// The same JTextField goes to the superclass and into the field, so key handling,
		// selection and undo all act on one component.
		this( new JTextField( initialString ), clearAtFirstUsage );
		setToolTipText( initialString );
	}

	private GuidedTextInputComponent( final JTextField textField, boolean clearAtFirstUse ) {
		super( textField, clearAtFirstUse );
		this.textField = textField;
		addComponentKeyListener( new KeyAdapter() {
			@Override
			public void keyPressed( KeyEvent e ) {
				// Handle key combination if is in insertion state:
				if ( e.isControlDown() && e.getKeyCode() == KeyEvent.VK_SPACE ) {
					if ( isInInsertionState && currentGuide != null && currentGuideSelectionIndex >= 0 ) {
						SearchGuide.GuideSelection sel = currentGuide.getGuideSelections()[ currentGuideSelectionIndex - 1 ];
						String[] valueDomains = sel.getValueDomains();
						if ( valueDomains != null && valueDomains.length > 0 ) {

							Font f = textField.getFont();

							// The popup x position is the pixel width of the text before the mark,
							// plus the left inset; the y position is the field height. For
							// example, with text 18 px wide and an inset of 2, the popup opens at
							// x=20, just below the field.
							int dot = textField.getCaret().getMark();
							String s = textField.getText().substring( 0, dot );
							int left = textField.getInsets().left;
							Graphics2D g2 = ( Graphics2D ) textField.getGraphics();
							int xpos = ( int ) f.getStringBounds( s, g2.getFontRenderContext() ).getBounds().getWidth() + left;
							Point p = new Point( xpos, textField.getHeight() );

							JPopupMenu pop = createValueDomainsPopup( valueDomains );
							pop.show( textField, p.x, p.y );

						}
					}
				}
				// If tab pressed, go to next guide selection:
				else if ( e.getKeyCode() == KeyEvent.VK_TAB ) {
					// Tab arrives here only while insertion state has disabled the focus traversal
					// keys; otherwise Swing consumes Tab for focus traversal.
					setNextSelectionAccordingToCurrentGuide();
				}
				// If terminator pressed, exit insertion state:
				else if ( isTerminator( e.getKeyCode() ) ) {
					setIsInInsertionState( false );
				}
			}
		} );
	}

	@Override
	protected JList<SearchGuide> getModifiedSelectionList( JList<SearchGuide> selectionList ) {
		final ListCellRenderer<? super SearchGuide> oldCellRenderer = selectionList.getCellRenderer();
		selectionList.setCellRenderer( new ListCellRenderer<SearchGuide>() {
			@Override
			public Component getListCellRendererComponent( JList<? extends SearchGuide> list, SearchGuide value, int index, boolean isSelected, boolean cellHasFocus ) {
				Component component = oldCellRenderer.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
				((JComponent)component).setToolTipText(value.getToolTipText());
				return component;
			}
		} );
		return selectionList;
	}

	protected abstract List<SearchGuide> getGuides();

	/**
	 * Supplies the guides as the helpers of this text field
	 */
	@Override
	protected List<SearchGuide> getHelpers() {
		return getGuides();
	}

	public final void hideTipWindow() {
		setHelpPopupVisible( false, null );
	}

	private boolean isTerminator( int key ) {
		for ( int i = 0 ; i < insertTerminators.length ; i++ ) {
			int insertTerminator = insertTerminators[ i ];
			if ( insertTerminator == key ) {
				return true;
			}
		}
		return false;
	}

	private void setIsInInsertionState( boolean state ) {
		isInInsertionState = state;
		// Traversal keys are turned off while inserting so Tab can walk through the guide regions.
		textField.setFocusTraversalKeysEnabled( !state );
	}

	private JPopupMenu createValueDomainsPopup( String[] valueDomains ) {
		JPopupMenu pop = new ClcPopupMenu();
		for ( int i = 0 ; i < valueDomains.length ; i++ ) {
			final String valueDomain = valueDomains[ i ];
			JMenuItem mi = new JMenuItem( valueDomain );
			mi.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent e ) {
					// Replaces the selected region with the chosen value, then selects the
					// inserted text. For example, region 5..8 replaced with "high" becomes
					// selection 5..9, so another pick or typing overwrites it.
					textField.replaceSelection( "" );
					int dot = textField.getCaret().getDot();
					textField.select( dot, dot );
					textField.replaceSelection( valueDomain );
					int st = dot;
					int en = valueDomain.length() + dot;
					textField.select( st, en );
				}
			} );
			pop.add( mi );
		}
		return pop;
	}

	@Override
	protected void helpSelected( SearchGuide exp, JTextField textField ) {
		if ( exp != null ) {
			// Insert first selection:
			currentGuide = exp;
			currentGuideSelectionIndex = 0;
			// Deleting the selection and collapsing it at the caret makes dot the insertion point.
			// Region offsets are relative to it: with the caret at 10 and a first region of 5..8,
			// the text selected is 15..18.
			textField.replaceSelection( "" );
			int dot = textField.getCaret().getDot();
			textField.select( dot, dot );
			textField.replaceSelection( exp.getGuide() );
			int st = exp.getFirstSelStart() + dot;
			int en = exp.getFirstSelEnd() + dot;
			textField.select( st, en );
			currentGuideSelectionIndex++;
			setIsInInsertionState( true );
		}
	}

	private void setNextSelectionAccordingToCurrentGuide() {
		// Does nothing once every region has been visited or after a terminator key.
		if ( isInInsertionState && currentGuide != null && currentGuideSelectionIndex < currentGuide.getGuideSelections().length ) {
			int dot = textField.getCaret().getDot();
			// select leaves the caret dot at the end of the previous selection, so later offsets
			// count from there. For example, after 15..18 a region of 1..4 selects 19..22.
			int st = currentGuide.getGuideSelections()[ currentGuideSelectionIndex ].getSelectionStart() + dot;
			int en = currentGuide.getGuideSelections()[ currentGuideSelectionIndex ].getSelectionEnd() + dot;
			textField.select( st, en );
			currentGuideSelectionIndex++;
			textField.requestFocus();
		}
	}

	public void addInputterKeyListener( KeyListener listener ) {
		textField.addKeyListener( listener );
	}

	public void removeInputterKeyListner( KeyListener listener ) {
		textField.removeKeyListener( listener );
	}

	public void addDocumentListener( DocumentListener listener ) {
		textField.getDocument().addDocumentListener( listener );
	}

	/**
	 * Records document edits in the manager and binds the menu shortcut key with Z and Y to the
	 * Undo and Redo actions. The canUndo and canRedo checks, together with the ignored exceptions,
	 * mean a key press with empty history does nothing.
	 */
	protected final void enableUndo( final UndoManager undo ) {

		textField.getDocument().addUndoableEditListener( undo );
		textField.getActionMap().put( "Undo", new AbstractAction( "Undo" ) {

			private static final long serialVersionUID = 1L;

			public void actionPerformed( ActionEvent evt ) {
				try {
					if ( undo.canUndo() ) {
						undo.undo();
					}
				} catch ( CannotUndoException e ) {
				}
			}
		} );

		textField.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_Z, ClcAction.MENU_SHORTCUT_KEY_MASK ), "Undo" );

		textField.getActionMap().put( "Redo", new AbstractAction( "Redo" ) {

			private static final long serialVersionUID = 1L;

			public void actionPerformed( ActionEvent evt ) {
				try {
					if ( undo.canRedo() ) {
						undo.redo();
					}
				} catch ( CannotRedoException e ) {
				}
			}
		} );

		textField.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_Y, ClcAction.MENU_SHORTCUT_KEY_MASK ), "Redo" );
	}

	public void focusOnTextField() {
		textField.requestFocusInWindow();
	}

	public JTextField getTextField() {
		return textField;
	}
}
