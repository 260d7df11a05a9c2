/*
 * Defines a check that runs when an object is about to join a selection, with five shared
 * ready-made rules as constants.
 */
package com.zalvevio.api.base.algorithm.selection;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;

public interface SelectionAddConstraint {

    public static final SelectionAddConstraint SINGLE_ELEMENT = new SingleElementAddConstraint();
    public static final SelectionAddConstraint SAME_GENOME = new SameGenomeAddConstraint();
    public static final SelectionAddConstraint SINGLE_SEQUENCE = new SingleSequenceAddConstraint();
    public static final SelectionAddConstraint UNIQUE_TYPE = new UniqueTypeAddConstraint();
    public static final SelectionAddConstraint FEATURE_VARIATION_SUBTYPE = new FeatureVariationSubTypeConstraint();

    /**
     * Returns nothing, so any result of the check is passed back through the output target.
     */
    public abstract void check(ClcObject[] all, ClcObject[] selected, ClcObject newObject, Target<String> output);

}
