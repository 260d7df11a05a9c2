/*
 * Shows one checkbox per object of an ObjectVisibiltyControllerModel, in the model's order in a
 * single column, followed by Select All and Deselect All buttons. Clicking a box writes its state
 * to the model, and the buttons set every object through setAllVisible. A listener on the model
 * ticks or unticks the box with a matching id key after any change, including changes made
 * elsewhere, and the model only notifies when a visibility really changes. cleanup removes that
 * listener from the model.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.misc.Cleanupable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Displays a checkbox for each structure in {@link ObjectVisibiltyControllerModel}, as well as two
 * buttons for selecting or deselecting every structure.
 */

public class ObjectVisibilityControllerCheckBoxView extends JPanel implements Cleanupable
{

	private static final long serialVersionUID = 1356470486410008688L;
	/**
	 * Same order as model.getObjectList(); searched by id key when the model reports a change.
	 */
	private List<ObjectBox> boxList;
    private ObjectVisibiltyControllerModel model;
    /**
     * Kept so cleanup can remove the same listener instance.
     */
    private ObjectVisibiltyControllerModel.ObjectVisibilityListener listener;


    /**
     * Constructor.
     * @param model The model.
     */
    public ObjectVisibilityControllerCheckBoxView ( final ObjectVisibiltyControllerModel model )
    {
        super(new GridBagLayout());
        this.model = model;
        // One constraints object reused for every row: column 0, anchored WEST with 2-pixel side
        // insets; gridy is increased after each add.
        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 2), 0, 0);

        // Selectall deselectall
        final JButton deSelectAllButton = new JButton("Deselect All");
        deSelectAllButton.addActionListener(new ActionListener()
            {
                public void actionPerformed ( final ActionEvent e )
                {
                    // The model skips objects already hidden, so only boxes that actually change
                    // are notified.
                    ObjectVisibilityControllerCheckBoxView.this.model.setAllVisible(false);
                }
            });
        // Reports the Deselect All button's preferred size, so both buttons get the same width.
        JButton selectAllButton = new JButton("Select All")
        {
			private static final long serialVersionUID = -7013149333149263064L;

			@Override
            public Dimension getPreferredSize()
            {
                return deSelectAllButton.getPreferredSize();
            }
        };
        selectAllButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) {
                    ObjectVisibilityControllerCheckBoxView.this.model.setAllVisible(true);
                }
            });

        // Checkboxes start at row 1, and the buttons follow the last checkbox.
        constraints.gridy++;
        /// add checkbox for each structure from the model
        boxList = new ArrayList<ObjectBox>();
        List<ObjectVisibiltyControllerModel.VisibilityObject> objectList = model.getObjectList();
        Iterator<ObjectVisibiltyControllerModel.VisibilityObject> iterator = objectList.iterator();
        while (iterator.hasNext()) {
            ObjectVisibiltyControllerModel.VisibilityObject o = iterator.next();
            ObjectBox oBox = new ObjectBox(o);
            boxList.add(oBox);
            add(oBox, constraints);
            constraints.gridy++;
        }
        add(selectAllButton, constraints);
        constraints.gridy++;
        add(deSelectAllButton, constraints);
        constraints.gridy++;
        
        listener = new ObjectVisibiltyControllerModel.ObjectVisibilityListener()
            {
                /// select or deselect corresponding checkbox based on visibility change
                protected void visibilityChanged(ObjectVisibiltyControllerModel.VisibilityObject object, boolean visibility) {
                    // Matches by id key rather than identity; setSelected fires no action event,
                    // so this update does not write back to the model.
                    Iterator<ObjectBox> iterator = boxList.iterator();
                    while (iterator.hasNext()) {
                        ObjectBox objectBox = iterator.next();
                        if (objectBox.getObject().getIdKey().equals(object.getIdKey())) {
                            objectBox.setSelected(visibility);
                        }
                    }
                }
            };
        // Registered after every box exists, so any change it reports finds its box.
        model.addListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void cleanup() {
        // Detaches from the model; without it the model keeps calling a discarded view.
        model.removeListener(listener);
    }
    
    /**
     * A checkbox which holds a reference to a structure.
     */
    private class ObjectBox extends JCheckBox {
		private static final long serialVersionUID = -8895844428709039228L;
		private ObjectVisibiltyControllerModel.VisibilityObject object;
        
        /**
         * Constructor.
         * @param o The structure to be held by the checkbox.
         */
        public ObjectBox(ObjectVisibiltyControllerModel.VisibilityObject o) {
            super(o.getName());
            object = o;
            
            // add listener for user action
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Passes the box's new checked state; the model's notification then sets the
                    // same state on this box again.
                    ObjectVisibilityControllerCheckBoxView.this.model.setObjectVisibility(object, isSelected());
                }
            });
            // Starts from the model's current visibility; every object starts visible when the
            // model is constructed.
            setSelected(ObjectVisibilityControllerCheckBoxView.this.model.getObjectVisibility(o));
        }
        
        /** Gets the object held by this checkbox.
         * @return Object.
         */
        public ObjectVisibiltyControllerModel.VisibilityObject getObject() {
            return object;
        }
    }
}
