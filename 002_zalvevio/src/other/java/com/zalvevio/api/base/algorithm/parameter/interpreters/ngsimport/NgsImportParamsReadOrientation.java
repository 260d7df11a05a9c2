/*
 * Adds paired-read distance bounds and read orientation to the paired import parameters. The three
 * keys are built as field initializers inside the inherited paired-read group. The constructor
 * registers them with the parameter set, and getKeysForHistory reports them with the parent's
 * history keys. Subclasses change their defaults by overriding setToDefault after calling the
 * parent.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

import java.util.Set;

public abstract class NgsImportParamsReadOrientation extends NgsImportParamsPaired {
    
    /**
     * minMax(0, null) leaves the upper end open, so any non-negative distance is accepted.
     */
    public IntegerKey minDistance = Keys.newIntegerKey(this, "minDistance")
        .withOptionKey("min-distance")
        .describedAs("minimum distance")
        .labelled("minimum distance")
        .defaultsTo(1)
        .minMax(0, null)
        .inGroup(pairedReadGroup).done();

    public IntegerKey maxDistance = Keys.newIntegerKey(this, "maxDistance")
        .withOptionKey("max-distance")
        .describedAs("maximum distance")
        .labelled("maximum distance")
        .defaultsTo(1000)
        .inGroup(pairedReadGroup).minMax(0, null).done();

    public EnumKey<PairedSequenceListTools.ReadOrientation> readOrientation = Keys.newEnumKey(this, "readOrientation", PairedSequenceListTools.ReadOrientation.class)
        .withOptionKey("read-orientation")
        .describedAs("Read orientation")
        .labelled("ReadOrientation")
        .defaultsTo(PairedSequenceListTools.ReadOrientation.FORWARD_REVERSE)
        .inGroup(pairedReadGroup).done();
        
    public NgsImportParamsReadOrientation(AlgoParameters ap) { 
        super(ap);
        // Field initializers have already run when super(ap) returns, so all three keys exist when
        // they are registered here.
        keys.addKeys( readOrientation, minDistance, maxDistance);
    }

    @Override
    public Set<String> getKeysForHistory() {
        // Extends the parent's set rather than building a new one, so inherited history keys stay
        // included.
        Set<String> strings = super.getKeysForHistory();
        strings.add(maxDistance.getKey());
        strings.add(minDistance.getKey());
        strings.add(readOrientation.getKey());
        return strings;
    }
}
