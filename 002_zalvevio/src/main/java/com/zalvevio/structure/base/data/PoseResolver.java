package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.Pose;
import com.zalvevio.api.structure.base.datatypes.value.PoseValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for Pose.
 *
 */
class PoseResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    PoseResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">
    /**
     * Gets a replacable pose object.
     * @return the new replacable object for the specific class
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty Pose on every call, so each stored record is read into its own
        // instance.
        return new Pose();
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return a class object for the Value Object implementation
     */
    @Override
    public Class<?> getValueObjectClass() {
        // Pose data is stored as PoseValue, so the two classes must stay paired.
        return PoseValue.class;
    }// </editor-fold>

}
