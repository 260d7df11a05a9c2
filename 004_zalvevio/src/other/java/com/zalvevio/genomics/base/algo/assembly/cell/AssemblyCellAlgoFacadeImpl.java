/*
 * Each factory method returns a new instance of the matching implementation in this package on
 * every call.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.algo.assembly.cell.AssemblyCellAlgoFacade;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasReaderAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.FastaDumperAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadGrouperAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.TrackMatchConsumerIndex;

/**
 * Creates workers to be used by assembly algorithms
 */
public class AssemblyCellAlgoFacadeImpl extends AssemblyCellAlgoFacade {
    public static final int UNOBFUSCATED = 0;

    public FastaDumperAlglet createFastaDumperAlglet() {
        return new FastaDumperImpl();
    }

    public ReadGrouperAlglet createReadGrouperAlglet() {
        return new ReadGrouperAlgletImpl();
    }

    public ReadMapperAlglet createReadMapperAlglet() {
        return new ReadMapperAlgletImpl();
    }

    /**
     * Reader without a filter: the CAS reader receives null and passes it to every MatchCasBuilder
     * it creates.
     */
    public CasReaderAlglet createCasReaderAlglet() {
        return new CasReaderImpl();
    }

    /**
     * Matches for readnumbers for which match is true will be considered
     */
    public CasReaderAlglet createCasReaderAlglet(Mapper<Integer, Boolean> readMatchFilter) {
        return new CasReaderImpl(readMatchFilter);
    }

    /**
     * Builds a ChromosomeTrackMatchConsumerIndex for the given genome; its construction may throw
     * InterruptedException.
     */
    public TrackMatchConsumerIndex createTrackMatchConsumerIndex(Genome genome) throws InterruptedException {
        return new ChromosomeTrackMatchConsumerIndex(genome);
    }

}
