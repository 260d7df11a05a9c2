package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.WorkingVolume;
import com.zalvevio.api.structure.base.datatypes.value.WorkingVolumeValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for WorkingVolume.
 *
 */
class WorkingVolumeResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    WorkingVolumeResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">

    /**
     * Gets a replacable working volume object.
     * @return the new replacable object for the specific class
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty WorkingVolume on every call, so each stored record is read into its
        // own instance.
        return new WorkingVolume();
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return the ValueObject class
     */
    @Override
    public Class<?> getValueObjectClass() {
        // WorkingVolume data is stored as WorkingVolumeValue, so the two classes must stay paired.
        return WorkingVolumeValue.class;
    }// </editor-fold>

}
