package com.zalvevio.api.clc.gui.framework;

import com.zalvevio.api.free.gui.focus.ClcFocusPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * ParameterPanel makes it possible to describe the layout of a <code>ParameterPair</code>
 * in a <code>JPanel</code>.
 * <P>
 * With a ParameterPanel you can create a <code>JPanel</code> which will contain a
 * set of ParameterPairs. Each pair added is placed on its own row below the
 * previously added ones and is stretched horizontally.
 * <P>
 * @see ParameterPair
 *
 * @see java.awt.GridBagLayout
 * @deprecated
 */
@Deprecated
public class ParameterPanel extends ClcFocusPanel {
	private static final long serialVersionUID = -420902034053830631L;

    /**
     * Constructs a parameter panel.
     */
    public ParameterPanel() {
        setLayout(new GridBagLayout());
    }

    /**
     * Constructs a parameter panel in a titled border.
     * <P>
     * @param title the title for the border. 'null' and the empty string means to have no border.
     */
    public ParameterPanel(String title) {
        this();
        // A null or empty title leaves the panel without any border.
        if (title != null && !title.equals(""))
            setBorder(BorderFactory.createTitledBorder(title));
    }

    /**
     * Add a pair to the panel.
     * <P>
     * @param comp the component to add.
     * @param indent appended to the left insets of the component.
     * @param addSpace true to put a vertical space above the component.
     */
    private void addPair(JComponent comp, int indent, boolean addSpace) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1;
        gc.anchor = GridBagConstraints.WEST;
        // Using the child count as the row puts each pair on a new row below all earlier ones.
        // This holds only while every child is added through addPair.
        gc.gridy = getComponentCount();
        // Top inset is 3 when spacing is asked for, else 0. Left inset is 3 plus 15 per indent
        // level, so indent 2 gives 33. Right inset is 3.
        gc.insets = new Insets(addSpace ? 3 : 0, 3 + indent*15, 0, 3);
        add(comp, gc);
    }

    /**
     * Add a pair to the panel.
     * <P>
     * @param comp the component to add.
     * @param indent appended to the left insets of the component.
     */
    public void addPair(JComponent comp, int indent) {
        addPair(comp, indent, true);
    }

    /**
     * Add a pair to the panel.
     * <P>
     * @param comp the component to add.
     */
    public void addPair(JComponent comp) {
        addPair(comp, 0, true);
    }

    /**
     * Add a pair to the panel on the row below the previously added one,
     * without a vertical spacing above it.
     * <P>
     * @param comp the component to add.
     * @param indent appended to the left insets of the component.
     */
    public void addPairNoSpace(JComponent comp, int indent) {
        addPair(comp, indent, false);
    }

    /**
     * Add a pair to the panel on the row below the previously added one,
     * without a vertical spacing above it.
     * <P>
     * @param comp the component to add.
     */
    public void addPairNoSpace(JComponent comp) {
        addPair(comp, 0, false);
    }

    /**
     * Removes the last added pair from the panel.
     */
    public void removeLastPair() {
        // Removing the last child lowers the count, so the next addPair reuses that row. On an
        // empty panel the index is -1 and Container.remove throws.
        remove(getComponentCount()-1);
    }

    /**
     * Synchronized add a mouse listener to this component.
     * <P>
     * @param ml
     *            the new mouse listener
     */
    @Override
    public synchronized void addMouseListener(MouseListener ml) {
        // Only adds locking on this panel; the listener is registered by the superclass.
        super.addMouseListener(ml);
    }
}
