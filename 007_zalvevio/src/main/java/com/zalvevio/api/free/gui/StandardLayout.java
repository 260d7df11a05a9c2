package com.zalvevio.api.free.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The standard panel for window layout, built on a GridBagLayout with one or two components per line.
 * @clcm
 */
public final class StandardLayout extends JPanel {
    private static final long serialVersionUID = -7888512134187682665L;
    /**
     * The three constraints are changed in place for each line and reset afterwards. GridBagLayout
     * keeps its own copy of the constraints given to add, so later changes do not move components
     * already added.
     */
    private GridBagConstraints left;
    private GridBagConstraints right;
    private GridBagConstraints wholewidth;

    /**
     * Going through id keeps FILL_TO_FIT and FILL_ACROSS from being compile-time constants, so
     * other classes read their values at run time. They equal GridBagConstraints.NONE and
     * HORIZONTAL.
     */
    private static int id(int x) {
        return x;
    }

    public static final int FILL_TO_FIT = id(GridBagConstraints.NONE);
    public static final int FILL_ACROSS = id(GridBagConstraints.HORIZONTAL);

    public StandardLayout() {
        setLayout(new GridBagLayout());
        clear();
    }

    /**
     * Only the left column and whole-width lines are anchored to the top, and the right column
     * keeps WEST. clear() brings back the default anchors.
     */
    public StandardLayout(boolean alignNorth) {
        this();
        if (alignNorth) {
            left.anchor = GridBagConstraints.NORTHWEST;
            wholewidth.anchor = GridBagConstraints.NORTHWEST;
        }
    }

    public void setTitledBorder(String title) {
        this.setBorder(BorderFactory.createTitledBorder(title));

    }

    /**
     * Adds new line with a single component across the whole width of the window
     */
    public void addComp(JComponent jc){
        add(jc,wholewidth);
        incY();
    }

    /**
     * Adds new line with a single component across the whole width of the window with
     * rubber available as wanted. Default it will either be HORIZONTAL or BOTH if set
     */
    public void addRubberComp(JComponent jc, boolean extendVertically){
        addRubberComp(jc, extendVertically, 0);
    }

    /**
     * Adds new line with a single component across the whole width of the window with
     * rubber available as wanted. Default it will either be HORIZONTAL or BOTH if set
     * @param jc               the component to add
     * @param extendVertically if true will set extend also vertically. Otherwise horizontally
     * @param indent           The indentation, in steps of 15 pixels
     */
    public void addRubberComp(JComponent jc, boolean extendVertically, int indent){
        wholewidth.weightx=1;
        if(extendVertically){
            wholewidth.weighty=1;
            wholewidth.fill = GridBagConstraints.BOTH;
        }
        // Each indent step adds 15 pixels to the left inset, so indent 2 turns the default inset
        // of 2 into 32. The same amount is subtracted right after the add.
        wholewidth.insets.left += indent * 15;
        add(jc,wholewidth);
        wholewidth.insets.left -= indent *15;
        // Weights and fill go back to the defaults set in clear(), not to earlier values, so the
        // rubber applies to this line only.
        wholewidth.weightx=0;
        if(extendVertically) {
            wholewidth.weighty=0;
            wholewidth.fill = GridBagConstraints.HORIZONTAL;
        }
        incY();
    }

    /**
     * Adds new line with a single component across the whole width of the window
     */
    public void addComp(final JComponent jc, int fill) {
        // The fill is reset to HORIZONTAL afterwards, whatever it was before the call.
        wholewidth.fill = fill;
        add(jc, wholewidth);
        incY();
        wholewidth.fill = GridBagConstraints.HORIZONTAL;
    }

    /**
     * Adds a new line with two components to add
     */
    public void addComps(JComponent jc1, JComponent jc2, int fill) {
        add(jc1, left);
        right.fill = fill;
        // Only FILL_ACROSS gives the right component the spare width. Other fill values keep
        // weight 0.
        if (fill == FILL_ACROSS)
            right.weightx = 1;
        add(jc2, right);
        right.fill = GridBagConstraints.NONE;
        right.weightx = 0;
        incY();
    }

    /**
     * Adds a new line with two components to add
     */
    public void addComps(JComponent jc1, JComponent jc2) {
        addComps(jc1, jc2, GridBagConstraints.NONE);
    }

    /**
     * Adds new line with a single component across the whole width of the window with special
     * indentation
     */
    public void addCompWithIndent(JComponent jc, int indent) {
        wholewidth.insets.left += indent * 15;
        addComp(jc);
        wholewidth.insets.left -= indent * 15;
    }

    /**
     * Adds new line with a single component across the whole width of the window with special
     * indentation
     */
    public void addCompWithIndent(JComponent jc, int fill, int indent) {
        wholewidth.fill = fill;
        addCompWithIndent(jc, indent);
        wholewidth.fill = GridBagConstraints.HORIZONTAL;
    }

    /**
     * Adds a new line with two components to add with special indentation
     */
    public void addCompsWithIndent(JComponent jc1, JComponent jc2, int indent) {
        addCompsWithIndent(jc1, jc2, GridBagConstraints.NONE, indent);
    }

    /**
     * Adds a new line with two components to add with special indentation
     */
    public void addCompsWithIndent(JComponent jc1, JComponent jc2, int fill, int indent) {
        // The indent is applied to the left component only.
        left.insets.left += indent * 15;
        addComps(jc1, jc2, fill);
        left.insets.left -= indent * 15;
    }

    /**
     * Add a filler that should extend to the rubbered area as selected.
     * It will take all available area.
     */
    public void addFiller() {
        wholewidth.weightx = 1;
        wholewidth.weighty = 1;
        wholewidth.fill = GridBagConstraints.BOTH;
        add(new JLabel(), wholewidth);
    }

    /**
     * All three constraints move down together, so every line starts on a fresh row.
     */
    private void incY() {
        ++left.gridy;
        ++right.gridy;
        ++wholewidth.gridy;
    }

    /**
     * Starts again at row 0 with default anchors, fill and insets, which drops alignNorth and
     * setLeftAlignWest.
     */
    public void clear() {
        removeAll();
        left = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 2, 00, 0), 0, 0);
        right = new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 2, 0, 2), 0, 0);
        wholewidth = new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 2), 0, 0);
    }

    /**
     * Set the alignment on the left side to WEST instead of the default EAST
     * @see GridBagConstraints
     */
    public void setLeftAlignWest() {
        this.left.anchor = GridBagConstraints.WEST;
    }
}
