/*
 * Panel shown when no editor is open. It paints a logo image, chosen by whether the license is
 * limited, and lays out a button for each desktop action. Each button swaps between its normal and
 * hot icons on hover and runs its action when the mouse is released over it. For two specific
 * product ids, a further button that opens a web page is added below the row.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class EmptyPanel
		extends JPanel
{
	private static final long serialVersionUID = -2781185164270258530L;

	private Image logoImage;
	private JPanel actionPanel;

	/**
	 * A label used as a button: hovering shows the hot icon, and releasing the mouse inside the
	 * label resets the icon and fires the action.
	 */
	private class HoverIconLabel
			extends JLabel
	{
		private static final long serialVersionUID = 2641145843181553663L;

		public HoverIconLabel( final Icon normal, final Icon hot, final ClcAction action )
		{
			super( normal );
			addMouseListener( new MouseAdapter()
			{
				public void mouseReleased( MouseEvent e )
				{
					// The contains check means a press that is dragged off the label and released
					// there does nothing.
					if( action != null && contains( e.getPoint() ) )
					{
						setIcon( normal );
						action.actionPerformed( new ActionEvent( HoverIconLabel.this, 0, "" ) );
					}
				}

				public void mouseEntered( MouseEvent e )
				{
					setIcon( hot );
				}

				public void mouseExited( MouseEvent e )
				{
					setIcon( normal );
				}
			} );
		}
	}

	EmptyPanel( final WorkbenchManager manager )
	{
		setLayout( new GridBagLayout() );

		ImageIcon icon;
		if( manager.getLicenseManager().isLimited() )
		{
			icon = IconLoader.loadIcon( ProgramInfo.getCanvasImageLimitedPath() );
		}
		else
		{
			icon = IconLoader.loadIcon( ProgramInfo.getCanvasImagePath() );
		}
		logoImage = icon.getImage();

		// Empty spacer label above the button assembly
		add( new JLabel(), new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );

		actionPanel = new JPanel();
		actionPanel.setOpaque( false );

		add( actionPanel, new GridBagConstraints( 0, 1, 1, 1, 0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		actionPanel.setLayout( new GridBagLayout() );

		JLabel label;

		label = new JLabel( IconLoader.loadIcon( "empty_canvas/quickstart_256x64.png" ) );
		actionPanel.add( label, new GridBagConstraints( 0, 0, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		// The buttons are filled in later on the event thread, after the constructor has returned.
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				int n = 0;
				Iterator it = manager.getActionManager().getDesktopActions();
				while( it.hasNext() )
				{
					ClcAction action = (ClcAction)it.next();

					HoverIconLabel btn = new HoverIconLabel(
							action.getNormalDesktopIcon(),
							action.getHotDesktopIcon(),
							action );

					// n is the next free column, so the buttons form one row of cells 0 to n-1 in
					// row 1.
					actionPanel.add( btn, new GridBagConstraints( n, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
					n++;
				}

				if( ProgramInfo.getProductId().equals( "clcseqview" ) )
				{
					final HoverIconLabel btn = new HoverIconLabel( IconLoader.loadIcon( "more-features_d.png" ),
							IconLoader.loadIcon( "more-features_h.png" ),
							new DefaultClcAction()
							{
								private static final long serialVersionUID = 3065301811649425282L;

								@Override
								public String getName()
								{
									return "Jump to Example Labs";
								}

								@Override
								public String getClassKey()
								{
									return "jump";
								}

								protected void execute( ActionEvent e ) throws IOException
								{
									BrowserLauncher.openURL( "http://www.vendor-site.example/morefeatures" );
								}
							} );

					// Spanning n columns centres this button under the whole row; revalidate is
					// needed because the panel has already been laid out.
					actionPanel.add( btn, new GridBagConstraints( 0, 2, n, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
					actionPanel.revalidate();
				}
				else
				if( ProgramInfo.getProductId().equals( "clcdeveloperkit" ) )
				{
					final HoverIconLabel btn = new HoverIconLabel( IconLoader.loadIcon( "devconnection_d.png" ),
							IconLoader.loadIcon( "devconnection_h.png" ),
							new DefaultClcAction()
							{
								private static final long serialVersionUID = -1644345916175747894L;

								@Override
								public String getName()
								{
									return "Jump to Example Labs";
								}

								@Override
								public String getClassKey()
								{
									return "jump";
								}

								protected void execute( ActionEvent e ) throws IOException
								{
									BrowserLauncher.openURL( "http://connection.devkit-portal.example/" );
								}
							} );

					actionPanel.add( btn, new GridBagConstraints( 0, 2, n, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
					actionPanel.revalidate();
				}
			}
		} );

	}

	protected void paintComponent( Graphics g )
	{
		super.paintComponent( g );
		int yOff = 0;
		// For a panel 800 pixels high and a logo 200 pixels high, free is 350 and the logo is
		// drawn 175 pixels down. If free is 1 or less, the logo is drawn at the top.
		int free = getHeight() - logoImage.getHeight( null ) - 250;
		if( free > 1 )
			yOff = free / 2;
		g.drawImage( logoImage, ( getWidth() - logoImage.getWidth( null )) / 2, yOff, null );
	}
}
