/*
 * Puts an ObjectMoveable, if it is a Swing component, on the left spanning two rows, with an up
 * arrow and a down arrow stacked on the right that call its moveSelectedUp and moveSelectedDown.
 * Each arrow is an action initialised with the WorkbenchManager and shown through an
 * ActionIconLabel. cleanup and setEnabled pass to both labels.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ActionIconLabel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A component which displays an object moveable.
 */
public final class ObjectMoveableComponent extends JPanel implements Cleanupable
{
	private static final long serialVersionUID = -1129866288287830773L;
	/**
	 * The same object the arrow actions act on, returned by getMoveable.
	 */
	private ObjectMoveable moveable;
    private ActionIconLabel upLabel;
    private ActionIconLabel downLabel;

    /**
     * Constructor.
     * @param manager WorkbenchManager.
     * @param moveable Object moveable.
     */
    public ObjectMoveableComponent( final WorkbenchManager manager, final ObjectMoveable moveable )
    {
        this.moveable = moveable;

        setLayout ( new GridBagLayout() );
        // A moveable that is not a JComponent is not displayed, though the arrows still act on it.
        if ( moveable instanceof JComponent )
        {
            // Column 0, row 0, two rows high so it sits beside both arrows; weights of 1 give it
            // all extra space and a 2-pixel right gap separates it from the arrows.
            this.add ( ( JComponent ) moveable, new GridBagConstraints ( 0, 0, 1, 2, 1., 1., GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets ( 0, 0, 0, 2 ), 0, 0 ) );
        }

        // Its execute calls moveSelectedUp; the class key "up" and name "Move Up" identify the
        // action.
        ClcAction moveUp = new DefaultClcAction()
        {
			private static final long serialVersionUID = 588139334412752329L;

			public String getName()
            {
                return "Move Up";
            }

            public String getClassKey()
            {
                return "up";
            }

            public double getVersion()
            {
                return 1.;
            }

            public ClcIcon createIcon()
            {
                return new DefaultClcIcon ( "buttons/real_blue_arrow_up" );
            }

            protected void execute ( ActionEvent e )
            {
                moveable.moveSelectedUp();
            }
        };
        // Initialised with the manager before an ActionIconLabel wraps it.
        moveUp.init( manager );

        // Mirror of the up action: key "down", calls moveSelectedDown.
        ClcAction moveDown = new DefaultClcAction()
        {
			private static final long serialVersionUID = 2063611519922676776L;

			public String getName()
            {
                return "Move Down";
            }

            public String getClassKey()
            {
                return "down";
            }

            public double getVersion()
            {
                return 1.;
            }

            public ClcIcon createIcon()
            {
                return new DefaultClcIcon( "buttons/real_blue_arrow_down" );
            }

            protected void execute ( ActionEvent e )
            {
                moveable.moveSelectedDown();
            }
        };
        moveDown.init( manager );

        upLabel = new ActionIconLabel( moveUp );
        downLabel = new ActionIconLabel( moveDown );

        upLabel.setSize( ClcIconSize.size16 );
        downLabel.setSize( ClcIconSize.size16 );

        // Both arrows are in column 1 with vertical weight .5 each; up is anchored SOUTH in row 0
        // and down NORTH in row 1, so they meet at the vertical middle.
        this.add ( upLabel, new GridBagConstraints ( 1, 0, 1, 1, 0., .5, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets ( 0, 0, 0, 2 ), 0, 0 ) );
        this.add ( downLabel, new GridBagConstraints ( 1, 1, 1, 1, 0., .5, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets ( 0, 0, 0, 2 ), 0, 0 ) );
    }

    /**
     * {@inheritDoc}
     */
    public void cleanup()
    {
        // Releases only the two labels; the moveable is not cleaned up here.
        upLabel.cleanup();
        downLabel.cleanup();
    }

    /**
     * {@inheritDoc}
     */
    public void setEnabled( final boolean enabled )
    {
        // The arrows are disabled together with the panel, so no move can be started while it is
        // disabled.
        upLabel.setEnabled( enabled );
        downLabel.setEnabled( enabled );
        super.setEnabled( enabled );
    }

    /**
     * Gets the object moveable.
     * @return Object moveable.
     */
    public ObjectMoveable getMoveable()
    {
        return moveable;
    }
}
