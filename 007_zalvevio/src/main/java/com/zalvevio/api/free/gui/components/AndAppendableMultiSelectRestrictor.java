/*
 * Combines two multi-select restrictors so an object or a selection passes only when both accept
 * it, while the parent class combines the type checks in the same way.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.free.datatypes.ClcObject;

public class AndAppendableMultiSelectRestrictor extends AndAppendableTypeRestrictor implements MultiSelectRestrictor {

    /**
     * Kept as separate typed references because the parent class stores its copies privately as
     * plain TypeRestrictor.
     */
    private final MultiSelectRestrictor r1;
    private final MultiSelectRestrictor r2;

    public AndAppendableMultiSelectRestrictor(MultiSelectRestrictor r1, MultiSelectRestrictor r2) {
        super(r1, r2);
        this.r1 = r1;
        this.r2 = r2;
    }

    /**
     * r2 is only asked when r1 accepts.
     */
    public boolean canAddObject(ClcObject[] clcObjects, ClcObject clcObject) {
        boolean for1 = r1.canAddObject(clcObjects, clcObject);
        if (!for1) {
            return false;
        }
        boolean for2 = r2.canAddObject(clcObjects, clcObject);
        return for2;
    }

    public boolean verifySelection(ClcObject[] clcObjects) {
        return r1.verifySelection(clcObjects) && r2.verifySelection(clcObjects);
    }
}
