/*
 * Builds java.awt.GridBagConstraints from a required grid position plus optional fields, each
 * paired with a FieldState that records whether and how it was set. Setting a locked field a
 * second time for the same cell throws IllegalStateException, and bad values throw
 * IllegalArgumentException. build() copies only fields that were set and leaves the
 * GridBagConstraints defaults for the rest. reuseAt, reuseIncrX, reuseIncrY and reuse move on to
 * another cell and unlock the fields, so earlier values carry into later builds until they are
 * overwritten. Insets are never locked.
 */
package com.zalvevio.api.clc.gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class GridBagConstraintsBuilder {

    // required fields
    private int gridx;
    /**
     * Both coordinates are either >= 0 or GridBagConstraints.RELATIVE, as enforced by
     * setGridPosition; validateThatGridCoordinateIncrementIsAllowed relies on that.
     */
    private int gridy;

    // optional fields
    private enum FieldState {
        NOT_SET, // not set; build() keeps the GridBagConstraints default
        SET_AND_LOCKED, // set; setting it again throws until the builder is reused
        /**
         * The field keeps its value from an earlier cell, build() still applies it, and the next
         * setter may overwrite it without throwing.
         */
        ALLOWED_TO_BE_SET_AGAIN
    }
    /**
     * Each optional value below is read by build() only when its state is not NOT_SET.
     */
    private FieldState gridwidthState = FieldState.NOT_SET;
    private int gridwidth;
    private FieldState gridheightState = FieldState.NOT_SET;
    private int gridheight;
    private FieldState fillState = FieldState.NOT_SET;
    private int fill;
    private FieldState ipadxState = FieldState.NOT_SET;
    private int ipadx;
    private FieldState ipadyState = FieldState.NOT_SET;
    private int ipady;
    private FieldState insetsState = FieldState.NOT_SET;
    /**
     * build() assigns this same Insets object to every constraint it produces until insets(...) is
     * called again, so those constraints share one instance.
     */
    private Insets insets;
    private FieldState anchorState = FieldState.NOT_SET;
    private int anchor;
    private FieldState weightxState = FieldState.NOT_SET;
    private double weightx;
    private FieldState weightyState = FieldState.NOT_SET;
    private double weighty;

    /**
     * Create a new GridBagConstraintsBuilder using the specified grid position.
     * @param gridx the x-position of this grid cell
     * @param gridy the y-position of this grid cell
     */
    public GridBagConstraintsBuilder(int gridx, int gridy) {
        // Delegates to setGridPosition, so a negative coordinate other than RELATIVE throws
        // IllegalArgumentException before the builder exists.
        setGridPosition(gridx, gridy);
    }

    /**
     * Set the width of this grid cell.
     * @param gridwidth the width of this grid cell
     * @return this builder
     * @throws IllegalStateException if the grid width has already been set for this grid cell
     * @throws IllegalArgumentException if this grid width is not > 0, {@link GridBagConstraints#RELATIVE} or {@link GridBagConstraints#REMAINDER}
     */
    public GridBagConstraintsBuilder width(final int gridwidth) {
        // Validation runs before the lock check, so an invalid value reports
        // IllegalArgumentException even when gridwidth is already locked.
        validateDimension("gridwidth", gridwidth);
        if (gridwidthState == FieldState.SET_AND_LOCKED) {
            throw new IllegalStateException("gridwidth already set to " + this.gridwidth);
        }
        this.gridwidth = gridwidth;
        this.gridwidthState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder height(final int gridheight) {
        validateDimension("gridheight", gridheight);
        if (gridheightState == FieldState.SET_AND_LOCKED) {
            throw new IllegalStateException("gridheight already set to " + this.gridheight);
        }
        this.gridheight = gridheight;
        this.gridheightState = FieldState.SET_AND_LOCKED;
        return this;
    }

    /**
     * Both values are validated and both locks checked before anything is assigned, so a failing
     * call leaves width and height unchanged; the message names whichever is already set, or both.
     */
    public GridBagConstraintsBuilder size(final int gridwidth, final int gridheight) {
        validateDimension("gridwidth", gridwidth);
        validateDimension("gridheight", gridheight);
        if (gridwidthState == FieldState.SET_AND_LOCKED) {
            if (gridheightState == FieldState.SET_AND_LOCKED) {
                throw new IllegalStateException("Size already set to ("
                    + this.gridwidth + ", " + this.gridheight + ")"
                );
            } else {
                throw new IllegalStateException("gridwidth already set to " + this.gridwidth);
            }
        } else if (gridheightState == FieldState.SET_AND_LOCKED) {
            throw new IllegalStateException("gridheight already set to " + this.gridheight);
        }
        this.gridwidth = gridwidth;
        this.gridwidthState = FieldState.SET_AND_LOCKED;
        this.gridheight = gridheight;
        this.gridheightState = FieldState.SET_AND_LOCKED;
        return this;
    }

    /**
     * Accepts positive values and the two GridBagConstraints constants: width(0) passes because
     * GridBagConstraints.REMAINDER is 0, width(-1) passes as RELATIVE, and width(-2) throws.
     */
    private static void validateDimension(final String name, final int dimension) {
        if (!(
            dimension > 0
            || dimension == GridBagConstraints.RELATIVE
            || dimension == GridBagConstraints.REMAINDER)
        ) {
            throw new IllegalArgumentException(
                name
                + " must be > 0 (or equal to GridBagConstraints.REMAINDER or GridBagConstraints.RELATIVE)"
            );
        }
    }

    /**
     * Only one fill choice is allowed per cell; for example fillBoth() after fillNone() on the
     * same cell throws, and the message shows the stored numeric constant.
     */
    public GridBagConstraintsBuilder fillNone() {
        requireFillNotSet();
        this.fill = GridBagConstraints.NONE;
        this.fillState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder fillHorizontal() {
        requireFillNotSet();
        this.fill = GridBagConstraints.HORIZONTAL;
        this.fillState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder fillVertical() {
        requireFillNotSet();
        this.fill = GridBagConstraints.VERTICAL;
        this.fillState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder fillBoth() {
        requireFillNotSet();
        this.fill = GridBagConstraints.BOTH;
        this.fillState = FieldState.SET_AND_LOCKED;
        return this;
    }

    /**
     * Only SET_AND_LOCKED blocks the call; NOT_SET and ALLOWED_TO_BE_SET_AGAIN both let the fill
     * setters proceed.
     */
    private void requireFillNotSet() {
        if (fillState == FieldState.SET_AND_LOCKED) {
            throw new IllegalStateException("fill already set to " + fill);
        }
    }

    /**
     * Any int is accepted, including negatives, because padding gets no range check here.
     */
    public GridBagConstraintsBuilder ipadx(final int ipadx) {
        if (ipadxState == FieldState.SET_AND_LOCKED) {
            throw new IllegalStateException("ipadx already set to " + this.ipadx);
        }
        this.ipadx = ipadx;
        this.ipadxState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder ipady(final int ipady) {
        if (ipadyState == FieldState.SET_AND_LOCKED) {
            throw new IllegalStateException("ipady already set to " + this.ipady);
        }
        this.ipady = ipady;
        this.ipadyState = FieldState.SET_AND_LOCKED;
        return this;
    }

    /**
     * Both locks are checked before either value is stored, so a rejected call never leaves only
     * one of ipadx and ipady changed.
     */
    public GridBagConstraintsBuilder ipad(final int ipadx, final int ipady) {
        if (ipadxState == FieldState.SET_AND_LOCKED) {
            if (ipadyState == FieldState.SET_AND_LOCKED) {
                throw new IllegalStateException("(ipadx, ipady) already set to ("
                    + this.ipadx + ", " + this.ipady + ")"
                );
            } else {
                throw new IllegalStateException("ipadx already set to " + this.ipadx);
            }
        } else if (ipadyState == FieldState.SET_AND_LOCKED) {
            throw new IllegalStateException("ipady already set to " + this.ipady);
        }
        this.ipadx = ipadx;
        this.ipadxState = FieldState.SET_AND_LOCKED;
        this.ipady = ipady;
        this.ipadyState = FieldState.SET_AND_LOCKED;
        return this;
    }

    /**
     * Goes through the two-argument form, so both ipadx and ipady must still be unlocked.
     */
    public GridBagConstraintsBuilder ipad(final int ipad) {
        return ipad(ipad, ipad);
    }

    /**
     * Stores ALLOWED_TO_BE_SET_AGAIN directly instead of locking, so later insets calls in the
     * same cell simply replace the values; a new Insets object is created on each call and its
     * values are not checked.
     */
    public GridBagConstraintsBuilder insets(final int top, final int left, final int bottom, final int right) {
        this.insets = new Insets(top, left, bottom, right);
        this.insetsState = FieldState.ALLOWED_TO_BE_SET_AGAIN;
        return this;
    }

    public GridBagConstraintsBuilder insets(final int inset) {
        return insets(inset, inset, inset, inset);
    }

    /**
     * All anchor setters share requireAnchorNotSet, so a cell gets at most one anchor until the
     * builder is reused.
     */
    public GridBagConstraintsBuilder anchorFirstLineStart() {
        requireAnchorNotSet();
        anchor = GridBagConstraints.FIRST_LINE_START;
        anchorState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder anchorPageStart() {
        requireAnchorNotSet();
        anchor = GridBagConstraints.PAGE_START;
        anchorState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder anchorFirstLineEnd() {
        requireAnchorNotSet();
        anchor = GridBagConstraints.FIRST_LINE_END;
        anchorState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder anchorLineStart() {
        requireAnchorNotSet();
        anchor = GridBagConstraints.LINE_START;
        anchorState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder anchorCenter() {
        requireAnchorNotSet();
        anchor = GridBagConstraints.CENTER;
        anchorState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder anchorLineEnd() {
        requireAnchorNotSet();
        anchor = GridBagConstraints.LINE_END;
        anchorState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder anchorLastLineStart() {
        requireAnchorNotSet();
        anchor = GridBagConstraints.LAST_LINE_START;
        anchorState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder anchorPageEnd() {
        requireAnchorNotSet();
        anchor = GridBagConstraints.PAGE_END;
        anchorState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder anchorLastLineEnd() {
        requireAnchorNotSet();
        anchor = GridBagConstraints.LAST_LINE_END;
        anchorState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder anchorBaselineLeading() {
        requireAnchorNotSet();
        anchor = GridBagConstraints.BASELINE_LEADING;
        anchorState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder anchorBaselineTrailing() {
        requireAnchorNotSet();
        anchor = GridBagConstraints.BASELINE_TRAILING;
        anchorState = FieldState.SET_AND_LOCKED;
        return this;
    }

    /**
     * Maps to GridBagConstraints.BASELINE, the centred baseline constant.
     */
    public GridBagConstraintsBuilder anchorBaselineCenter() {
        requireAnchorNotSet();
        anchor = GridBagConstraints.BASELINE;
        anchorState = FieldState.SET_AND_LOCKED;
        return this;
    }

    private void requireAnchorNotSet() {
        if (anchorState == FieldState.SET_AND_LOCKED) {
            throw new IllegalStateException("anchor already set to " + anchor);
        }
    }

    /**
     * The range check runs first, so weightx(2.0) throws IllegalArgumentException even when
     * weightx is already locked.
     */
    public GridBagConstraintsBuilder weightx(final double weightx) {
        validateWeight("weightx", weightx);
        if (weightxState == FieldState.SET_AND_LOCKED) {
            throw new IllegalStateException("weightx already set to " + this.weightx);
        }
        this.weightx = weightx;
        weightxState = FieldState.SET_AND_LOCKED;
        return this;
    }

    public GridBagConstraintsBuilder weighty(final double weighty) {
        validateWeight("weighty", weighty);
        if (weightyState == FieldState.SET_AND_LOCKED) {
            throw new IllegalStateException("weighty already set to " + this.weighty);
        }
        this.weighty = weighty;
        weightyState = FieldState.SET_AND_LOCKED;
        return this;
    }

    /**
     * As with size and ipad, both checks finish before either weight is assigned.
     */
    public GridBagConstraintsBuilder weights(final double weightx, final double weighty) {
        validateWeight("weightx", weightx);
        validateWeight("weighty", weighty);
        if (weightxState == FieldState.SET_AND_LOCKED) {
            if (weightyState == FieldState.SET_AND_LOCKED) {
                throw new IllegalStateException("Weights already set to ("
                    + this.weightx + ", " + this.weighty + ")"
                );
            } else {
                throw new IllegalStateException("weightx already set to " + this.weightx);
            }
        } else if (weightyState == FieldState.SET_AND_LOCKED) {
            throw new IllegalStateException("weighty already set to " + this.weighty);
        }
        this.weightx = weightx;
        weightxState = FieldState.SET_AND_LOCKED;
        this.weighty = weighty;
        weightyState = FieldState.SET_AND_LOCKED;
        return this;
    }

    /**
     * The range is closed: 0.0 and 1.0 pass, while -0.1 and 1.5 throw.
     */
    private static void validateWeight(final String weightName, final double weight) {
        if (weight < 0.0 || weight > 1.0) {
            throw new IllegalArgumentException(
                weightName + " must be within 0.0..1.0"
            );
        }
    }

    /**
     * Build a {@link GridBagConstraints} object and set the fields to the value set with this builder.
     * @return a {@link GridBagConstraints} object with the settings of this builder.
     */
    public GridBagConstraints build() {
        // Each call returns a new object and leaves every state unchanged, so calling build()
        // twice without reuse yields equal constraints; for example new
        // GridBagConstraintsBuilder(1, 2).fillBoth().build() gives fill BOTH and the library
        // defaults for width, anchor, weights and insets.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = gridx;
        gbc.gridy = gridy;
        if (gridwidthState != FieldState.NOT_SET) {
            gbc.gridwidth = gridwidth;
        }
        if (gridheightState != FieldState.NOT_SET) {
            gbc.gridheight = gridheight;
        }
        if (fillState != FieldState.NOT_SET) {
            gbc.fill = fill;
        }
        if (ipadxState != FieldState.NOT_SET) {
            gbc.ipadx = ipadx;
        }
        if (ipadyState != FieldState.NOT_SET) {
            gbc.ipady = ipady;
        }
        if (insetsState != FieldState.NOT_SET) {
            gbc.insets = insets;
        }
        if (anchorState != FieldState.NOT_SET) {
            gbc.anchor = anchor;
        }
        if (weightxState != FieldState.NOT_SET) {
            gbc.weightx = weightx;
        }
        if (weightyState != FieldState.NOT_SET) {
            gbc.weighty = weighty;
        }
        return gbc;
    }

    /**
     * Change the position of this grid cell for the next {@link #build()} method.
     * @param gridx the x-position of this grid cell
     * @param gridy the y-position of this grid cell
     * @return this builder
     */
    public GridBagConstraintsBuilder reuseAt(final int gridx, final int gridy) {
        // The position is validated before unlocking, so a bad coordinate throws while the current
        // cell's locks stay in place.
        setGridPosition(gridx, gridy);
        unlockFields();
        return this;
    }

    private void setGridPosition(int gridx, int gridy) {
        if (
            gridx < 0 && gridx != GridBagConstraints.RELATIVE
        ) {
            throw new IllegalArgumentException("gridx must be >= 0 (or equal to GridBagConstraints.RELATIVE)");
        }
        if (
            gridy < 0 && gridy != GridBagConstraints.RELATIVE
        ) {
            throw new IllegalArgumentException("gridy must be >= 0 (or equal to GridBagConstraints.RELATIVE)");
        }
        this.gridx = gridx;
        this.gridy = gridy;
    }

    /**
     * Moves one cell to the right, for example from (2, 0) to (3, 0), and keeps every earlier
     * value for the next build.
     */
    public GridBagConstraintsBuilder reuseIncrX() {
        validateThatGridCoordinateIncrementIsAllowed("gridx", gridx);
        gridx++;
        unlockFields();
        return this;
    }

    public GridBagConstraintsBuilder reuseIncrY() {
        validateThatGridCoordinateIncrementIsAllowed("gridy", gridy);
        gridy++;
        unlockFields();
        return this;
    }

    /**
     * The position is left unchanged; this is accepted only when a coordinate is RELATIVE, and
     * builders with fixed coordinates must use reuseAt or the increment methods.
     */
    public GridBagConstraintsBuilder reuse() {
        if (
            gridx == GridBagConstraints.RELATIVE
            || gridy == GridBagConstraints.RELATIVE
        ) {
            unlockFields();
            return this;
        } else {
            throw new IllegalArgumentException("gridx or gridy must be equal to GridBagConstraints.RELATIVE");
        }
    }

    /**
     * setGridPosition admits no negative value except RELATIVE, which is what the assert states;
     * incrementing it would produce a different negative value with no RELATIVE meaning.
     */
    private static void validateThatGridCoordinateIncrementIsAllowed(final String coordinateName, final int gridCoordinate) {
        if (gridCoordinate < 0) {
            assert gridCoordinate == GridBagConstraints.RELATIVE : coordinateName + " " + gridCoordinate;
            throw new IllegalStateException(
                coordinateName
                + " is GridBagConstraints.RELATIVE, "
                + "it does not make sense to increment it"
            );
        }
    }

    /**
     * Turns every locked state into ALLOWED_TO_BE_SET_AGAIN and leaves NOT_SET alone, so unset
     * fields keep their library defaults. Values are kept: after width(2) followed by
     * reuseIncrX(), the next build() still has gridwidth 2, and width(3) is now accepted.
     */
    private void unlockFields() {
        if (gridwidthState == FieldState.SET_AND_LOCKED) {
            gridwidthState = FieldState.ALLOWED_TO_BE_SET_AGAIN;
        }
        if (gridheightState == FieldState.SET_AND_LOCKED) {
            gridheightState = FieldState.ALLOWED_TO_BE_SET_AGAIN;
        }
        if (fillState == FieldState.SET_AND_LOCKED) {
            fillState = FieldState.ALLOWED_TO_BE_SET_AGAIN;
        }
        if (ipadxState == FieldState.SET_AND_LOCKED) {
            ipadxState = FieldState.ALLOWED_TO_BE_SET_AGAIN;
        }
        if (ipadyState == FieldState.SET_AND_LOCKED) {
            ipadyState = FieldState.ALLOWED_TO_BE_SET_AGAIN;
        }
        if (insetsState == FieldState.SET_AND_LOCKED) {
            insetsState = FieldState.ALLOWED_TO_BE_SET_AGAIN;
        }
        if (anchorState == FieldState.SET_AND_LOCKED) {
            anchorState = FieldState.ALLOWED_TO_BE_SET_AGAIN;
        }
        if (weightxState == FieldState.SET_AND_LOCKED) {
            weightxState = FieldState.ALLOWED_TO_BE_SET_AGAIN;
        }
        if (weightyState == FieldState.SET_AND_LOCKED) {
            weightyState = FieldState.ALLOWED_TO_BE_SET_AGAIN;
        }
    }

}
