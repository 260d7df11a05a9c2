/*
 * Lays out toolbar components left to right in one GridBagLayout row, each add taking the next
 * column. Buttons made from actions are kept in a list. The toolbar preference, read once on the
 * event thread after construction and again whenever "pref_toolbar" is applied, resizes those
 * buttons and toggles their titles. Consecutive separators collapse into one, a single filler can
 * take spare width, and paint draws an edge image at the right chosen by the toolbar's height.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.HtmlTools;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.ClcModeAction;
import com.zalvevio.api.free.actions.framework.toolbar.ClcToolbar;
import com.zalvevio.api.free.actions.framework.toolbar.ToolbarButton;
import com.zalvevio.api.free.framework.preferences.PreferenceSubscriber;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.preferences.ToolbarPreference;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The main toolbar of the workbench, laid out with a GridBagLayout.
 */

public class WorkbenchToolbar extends ClcToolbar {

	private static final long serialVersionUID = -1350032396215822825L;

	private final Logger log = Logger.getLogger("com.zalvevio.api.free.action.toolbar.CLCToolbar");


	/**
	 * Next free gridx, and every addComponent and addSeparator advances it by one.
	 */
	private int nextColumn = 0;

	/**
	 * Holds only buttons from add(ClcAction), so components from add(JComponent) are never resized
	 * or retitled.
	 */
	private final ArrayList<ToolbarButton> buttons = new ArrayList<ToolbarButton>();
	/**
	 * Only the first action button gets a 4 px left inset.
	 */
	private boolean firstAction = true;

	/**
	 * Set by addSeparator and cleared by every addComponent, so back-to-back addSeparator calls
	 * yield one separator.
	 */
	private boolean separatorAdded = false;

	/**
	 * paintComponent picks one of these three images by toolbar height.
	 */
	private static final ImageIcon largeIcon = IconLoader.loadIcon("top_menu_right_large.png");

	private static final ImageIcon mediumIcon = IconLoader.loadIcon("top_menu_right_medium.png");

	private static final ImageIcon smallIcon = IconLoader.loadIcon("top_menu_right_small.png");

	/**
	 * Whether the filler component that takes up the remaining width has been added
	 */
	private boolean fillerAdded = false;

	private static final Color transparentColor = new Color(0, 0, 0, 0);

	public WorkbenchToolbar(final WorkbenchManager manager) {
		this.setName("toolbar");
		this.setLayout(new GridBagLayout());

		// Apply the toolbar preferences whenever they change

		manager.getPreferenceManager().addPreferenceSubscriber(
				new PreferenceSubscriber("pref_toolbar") {

					// Loads the preference class through the plugin manager and applies its size
					// and title settings. If the class is not found, the error is logged and shown
					// in a dialog, and the buttons keep their state.
					public void preferencesApplied() {
						ToolbarPreference toolbarPref = null;
						try {
							toolbarPref = ( ToolbarPreference )
									manager.getPreferenceManager().getPreferenceSet( manager.getPluginManager().getClass(
																							   "com.zalvevio.plugins.preferences.ToolbarPreference" ) );
							setButtonSize( toolbarPref.getToolbarSize() );
							setTitlesVisible( toolbarPref.isTitlesVisible() );
						} catch ( final ClassNotFoundException e ) {
							log.log( Level.SEVERE, "Couldn't find toolbar preference", e );
							ClcMessages.showError( manager.getCurrentMainFrame(),
												   "Toolbar Error", "Couldn't find toolbar preference", e,
												   BugSubmission.CLC_URL );
						}

					}

				} );

		// Deferred, so buttons added before the event queue reaches this are in the list. Buttons
		// added afterwards get the settings only on the next preferencesApplied.
		SwingUtilities.invokeLater( new Runnable() {

			@Override
			public void run() {

				ToolbarPreference toolbarPref = null;
				try {
					toolbarPref = ( ToolbarPreference )
							manager.getPreferenceManager().getPreferenceSet( manager.getPluginManager().getClass(
																							   "com.zalvevio.plugins.preferences.ToolbarPreference" ) );
					setButtonSize( toolbarPref.getToolbarSize() );
					setTitlesVisible( toolbarPref.isTitlesVisible() );

				} catch ( final ClassNotFoundException e ) {
					log.log( Level.SEVERE, "Couldn't load toolbar preferences", e );
					ClcMessages.showError( manager.getCurrentMainFrame(),
										   "Toolbar Error", "Couldn't load toolbar preferences", e,
										   BugSubmission.CLC_URL );
				}
			}
		} );
	}

	/**
	 * Only 16, 24, 32 and 48 map to an icon size. E.g. 20 leaves iconSize null, so sizes stay as
	 * they were and every button's icon is hidden.
	 */
	private void setButtonSize( final int sizeInPixels ) {

		ClcIconSize iconSize = null;
		if ( sizeInPixels == 16 ) {
			iconSize = ClcIconSize.size16;
		}

		if ( sizeInPixels == 24 ) {
			iconSize = ClcIconSize.size24;
		}

		if ( sizeInPixels == 32 ) {
			iconSize = ClcIconSize.size32;
		}

		if ( sizeInPixels == 48 ) {
			iconSize = ClcIconSize.size48;
		}

		if ( iconSize != null ) {
			for ( final ToolbarButton button : buttons ) {
				button.setSize( iconSize );
			}
		}

		// the button icons are hidden when the size is not one of the supported ones
		for (final ToolbarButton button : buttons) {
			button.setIconVisiblity(iconSize != null);
		}
	}

	public void add( final ClcAction action ) {

		final String description = action.getToolbarDescription();
		final String accelerator = getAcceleratorText( ( KeyStroke ) action.getValue( Action.ACCELERATOR_KEY ) );

		final ToolbarButton button = new ToolbarButton( action );
		// Tooltip is the description plus accelerator, padded with non-breaking spaces, e.g.
		// "<html>&nbsp;Save&nbsp;(Ctrl+S)&nbsp;</html>".
		button.setToolTipText( "<html>&nbsp;" + description + accelerator + "&nbsp;</html>" );
		// Must follow setToolTipText, since on Mac it strips the markup just set.
		removeTooltipHtml( button );

		int leftInset = 0;
		if ( firstAction ) {
			leftInset = 4;
		}
		firstAction = false;

		// Zero weight with horizontal fill means buttons get no spare width but fill their cell.
		addComponent( button, GridBagConstraints.CENTER, 0, GridBagConstraints.HORIZONTAL, leftInset );

		buttons.add( button );
		// The mode action is given the button as one of its action mode components.
		if ( ( Object ) action instanceof ClcModeAction ) {
			( ( ClcModeAction ) ( Object ) action ).addActionModeComponent( button );
		}
	}

	private void setTitlesVisible( final boolean visible ) {
		for ( final ToolbarButton button : buttons ) {
			button.setTitleVisibility( visible );
		}
		// Title visibility changes button sizes, so the layout is recomputed.
		revalidate();
	}

	public void add( final JComponent component ) {
		removeTooltipHtml( component );

		// No fill and no weight, so the component keeps its preferred size, and it is not tracked
		// in buttons.
		addComponent( component, GridBagConstraints.CENTER, 0, GridBagConstraints.NONE, 0 );
	}

	public void addSeparator() {
		if ( !separatorAdded ) {
			// Added directly rather than via addComponent, so separatorAdded stays set. The empty
			// label spans two rows, fills vertically and has a 4 px left inset.
			add( new JLabel(), new GridBagConstraints( nextColumn, 0, 1, 2, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 2, 4, 2, 0 ), 0, 0 ) );

			nextColumn++;
			separatorAdded = true;
		}

	}

	public void addFiller() {
		if ( !fillerAdded ) {
			// Weight 1 lets this cell take all spare width, and the flag allows just one filler.
			addComponent( new JLabel(), GridBagConstraints.CENTER, 1, GridBagConstraints.HORIZONTAL, 0 );
			fillerAdded = true;
		}
	}

	@Override
	protected void paintComponent( final Graphics g ) {
		super.paintComponent( g );

		final int height = getHeight();

		ImageIcon icon;

		// E.g. height 30 picks the medium image, and height 8 draws none.
		if ( height <= 10 ) {
			icon = null;
		} else if ( height <= 20 ) {
			icon = smallIcon;
		} else if ( height <= 50 ) {
			icon = mediumIcon;
		} else {
			icon = largeIcon;
		}

		if ( icon != null ) {
			// The image is drawn flush with the right edge at the top.
			icon.paintIcon( this, g, getWidth() - icon.getIconWidth(), 0 );
		}
	}

	private void addComponent( final JComponent component, final int anchor, final double weightX, final int fill,
							   final int leftInset ) {
		// Transparent and non-opaque so the toolbar's own painting shows through each cell.
		component.setBackground( transparentColor );
		component.setOpaque( false );

		// Each cell has 2 px top, bottom and right insets, and the caller sets the left one.
		add( component, new GridBagConstraints( nextColumn, 0, 1, 1, weightX, 1, anchor, fill, new Insets(
																												 2, leftInset, 2, 2 ), 0, 0 ) );
		nextColumn++;
		separatorAdded = false;
	}

	/**
	 * Returns "" for a null keystroke, otherwise "&nbsp;(" + modifiers + delimiter + key + ")",
	 * e.g. "&nbsp;(Ctrl+S)". Modifier text "Command" and "Command+Shift" become HTML symbol
	 * entities. Key code 0 falls back to the key character.
	 */
	private static String getAcceleratorText( final KeyStroke accelerator ) {
		// The delimiter comes from the look and feel, falling back to "+" when none is defined.
		final String delim = UIManager.getString( "MenuItem.acceleratorDelimiter" );
		final String DEFAULT_DELIMITER = "+";
		String delimiter = DEFAULT_DELIMITER;
		if ( delim != null ) {
			delimiter = delim;
		}

		String resultString = "&nbsp;(";
		String result;

		if ( accelerator != null ) {
			final int modifiers = accelerator.getModifiers();
			// A delimiter follows only when there are modifiers, so a bare F5 gives "&nbsp;(F5)".
			if ( modifiers > 0 ) {
				if ( KeyEvent.getKeyModifiersText( modifiers ).equals( "Command" ) ) {
					resultString = resultString + "&#8984;";
				} else if ( KeyEvent.getKeyModifiersText( modifiers ).equals( "Command+Shift" ) ) {
					resultString = resultString + "&#8679;&#8984;";
				} else {
					resultString = resultString + KeyEvent.getKeyModifiersText( modifiers );
				}

				resultString = resultString + delimiter;
			}
			final int keyCode = accelerator.getKeyCode();
			if ( keyCode != 0 ) {
				resultString = resultString + KeyEvent.getKeyText( keyCode );
			} else {
				resultString = resultString + accelerator.getKeyChar();
			}
			result = resultString + ")";
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * On Mac only, replaces the tooltip with its HtmlTools.removeHtml result, and a null tooltip
	 * is left as is.
	 */
	private void removeTooltipHtml( final JComponent component ) {
		if ( Platform.getCurrentPlatform() == Platform.MAC ) {
			final String currentText = component.getToolTipText();
			if ( currentText != null ) {
				component.setToolTipText( HtmlTools.removeHtml( currentText ) );
			}
		}
	}



}
