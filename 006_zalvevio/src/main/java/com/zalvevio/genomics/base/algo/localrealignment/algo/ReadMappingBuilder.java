/*
 * Declares per-chromosome steps for read mapping output: creating a MatchConsumer, finishing it
 * into a MatchList, updating, finalizing or cloning input, and building one ReadMappingObject;
 * cleanup comes from Cleanupable.
 */
package com.zalvevio.genomics.base.algo.localrealignment.algo;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

interface ReadMappingBuilder extends Cleanupable {
    MatchConsumer createReadMappletBuilder(Chromosome chr);

    /**
     * Takes an Activity and may throw InterruptedException, as do the other per-chromosome steps
     * after creation.
     */
    MatchList finishReadMappletBuilder(Chromosome chr, Activity activity) throws InterruptedException;

    void updateFinishedReadMappletBuilder(Chromosome chr, Activity activity) throws InterruptedException;

    void finalizeReadMappletBuilder(Chromosome chr, Activity activity) throws InterruptedException;

    void addCloneOfInputReadMapplet(Chromosome chr, Activity activity) throws InterruptedException;

    ReadMappingObject finalizeReadMapping();
}
