/*
 * Extends the track restriction with a TrackSpec: a candidate object must also satisfy the spec. A
 * selected persistence structure must pass the parent check and, when the spec is a TypeTrackSpec
 * and the structure a ClcObjectHolder, the spec's check on that holder as well.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;

public class MultiSelectTrackSpecRestrictor extends MultiSelectTrackRestrictor {
    
    private TrackSpec spec;
    
    public MultiSelectTrackSpecRestrictor(TrackSpec spec, Genome genome){
        // The spec supplies the restrictor's description; the genome may be null, in which case
        // the first selected track decides.
        super(genome, spec.getDescription());
        this.spec = spec;
    }
    
    @Override
    public boolean canAddObject(ClcObject[] currentSelectedObjects, ClcObject candidateObject) {
        return super.canAddObject(currentSelectedObjects, candidateObject) && spec.isSatisfied((Track)candidateObject);
    }

    @Override
    public boolean persistenceStructureSelected(PersistenceStructure persistenceStructure) {
        if (!super.persistenceStructureSelected(persistenceStructure)){
            return false;
        }
        // Any other combination of spec and structure is accepted once the parent check passes.
        if (spec instanceof TypeTrackSpec && persistenceStructure instanceof ClcObjectHolder){
            if (!((TypeTrackSpec)spec).isSatisfied((ClcObjectHolder)persistenceStructure)){
                return false;
            }
        }
        return true;
    }
}
