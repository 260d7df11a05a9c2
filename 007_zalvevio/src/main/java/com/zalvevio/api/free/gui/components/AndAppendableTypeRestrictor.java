/*
 * Combines two restrictors with a logical AND: a structure or container passes only when both
 * accept it. getLeft and getRight expose both parts, so nesting these objects builds a tree of
 * restrictors that can be walked.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.persistence.model.PersistenceContainer;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public class AndAppendableTypeRestrictor implements TypeRestrictor {

    private TypeRestrictor r1;
    private TypeRestrictor r2;

    public AndAppendableTypeRestrictor(TypeRestrictor r1, TypeRestrictor r2) {
        this.r1 = r1;
        this.r2 = r2;
    }

    /**
     * Short-circuits: r2 is not consulted once r1 rejects.
     */
    public boolean persistenceStructureSelected(PersistenceStructure ps) {
        boolean for1 = r1.persistenceStructureSelected(ps);
        if (!for1) {
            return false;
        }
        boolean for2 = r2.persistenceStructureSelected(ps);
        return for2;
    }

    /**
     * With descriptions "A" and "B" this yields "A and B"; an empty description from r2 leaves
     * just "A". An empty description from r1 is not handled the same way, so the result would
     * start with " and ".
     */
    public String getRestrictionDescription() {
        if (!r2.getRestrictionDescription().equals("")) {
            return r1.getRestrictionDescription() + " and " + r2.getRestrictionDescription();
        } else {
            return r1.getRestrictionDescription();
        }
    }

    /**
     * Only the first restrictor supplies the icon.
     */
    public ClcIcon getIcon() {
        return r1.getIcon();
    }

    public boolean showContainer(PersistenceContainer pc) {
        return r1.showContainer(pc) && r2.showContainer(pc);
    }

    /**
     * Get left child of the appendage tree
     */
    public TypeRestrictor getLeft() {
        return r1;
    }

    /**
     * Get right child of the appendage tree
     */
    public TypeRestrictor getRight() {
        return r2;
    }
}
