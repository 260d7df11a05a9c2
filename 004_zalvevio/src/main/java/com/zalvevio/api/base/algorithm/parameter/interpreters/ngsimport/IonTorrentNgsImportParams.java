/*
 * Import parameters for Ion Torrent reads that accept SAM/BAM, SFF and FASTQ inputs through one
 * combined filter, and add a clipping option that is on by default.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;

public class IonTorrentNgsImportParams extends NgsImportParamsInterpreter
{
    public static final String CLASS_KEY = "IonTorrentNgsImportParams";
    /**
     * Created directly rather than through getGroupOrHidden, so subclasses cannot hide it by that
     * override.
     */
    protected final ParameterGroup ionTorrentGroup = ParameterGroup.childOf(topGroup, "Ion Torrent options");
    public final BooleanKey useClippingInformation = Keys.newBooleanKey(this, "useClippingInformation").
            withOptionKey("use-clipping-information").
            inGroup(ionTorrentGroup).
    	    labelled("Use clipping information").
            describedAs("Use clipping information").
            defaultsTo(true)
            .done();

    
    public IonTorrentNgsImportParams(AlgoParameters p)
    {
        super(p, ClcFileFilter.combine("Ion Torrent", FileFilters.createSamBamFileFilter(), FileFilters.createIonTorrentSffFilter(), FileFilters.createIonTorrentFileFilter()));
        // Registering the key is what includes it in getKeyObjects, in default resets and in the
        // key-name sets.
        keys.addKeys(useClippingInformation);
    }

    @Override
    public String getClassKey()
    {
        return CLASS_KEY;
    }
}
