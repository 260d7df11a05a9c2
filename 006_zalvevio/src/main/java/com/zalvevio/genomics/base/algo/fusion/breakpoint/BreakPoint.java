/*
 * Holds one fusion breakpoint: gene, chromosome, position, strand, region, which end of the gene
 * it lies on, and the transcripts it matched. The constructor drops duplicate transcripts and
 * sorts them by priority, so the list starts with the lowest priority value.
 * getTranscriptWithHighestScore and the name methods rely on that order. getBreakPointKey builds a
 * key from chromosome, gene, position and position kind, leaving out strand, region, transcripts
 * and the exotic flag.
 */
package com.zalvevio.genomics.base.algo.fusion.breakpoint;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.api.genomics.genomics.base.fusion.util.BreakPointPosition;
import com.zalvevio.api.genomics.genomics.base.fusion.util.Transcript;
import com.zalvevio.genomics.base.algo.fusion.algo.TranscriptComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BreakPoint {

    private final String geneId;
    private final String chromosome;
    private final int breakPoint;
    private final Strand strand;
    private final Region region;
    private final BreakPointPosition breakPointPosition;
    private List<Transcript> transcriptsOrdered;
    private final boolean exotic;

    public BreakPoint(
        String geneId,
        String chromosome,
        int breakPoint,
        Strand strand,
        Region region,
        BreakPointPosition breakPointPosition,
        Collection<Transcript> transcripts,
        boolean exotic
    ) {
        this.geneId = geneId;
        this.chromosome = chromosome;
        this.breakPoint = breakPoint;
        this.strand = strand;
        this.region = region;
        this.breakPointPosition = breakPointPosition;
        
        // The HashSet removes duplicates by Transcript equality but discards the input order, so
        // only the priority sort decides order; transcripts with equal priority end up in hash
        // order.
        List<Transcript> transcriptsOrdered = new ArrayList<>(new HashSet<>(transcripts)); 
        Collections.sort(transcriptsOrdered, TranscriptComparator.INSTANCE);
        // Wrapped as unmodifiable so that getTranscripts can return the list itself without a
        // copy.
        this.transcriptsOrdered = Collections.unmodifiableList(transcriptsOrdered);
        this.exotic = exotic;
    }
    
    /**
     * A breakpoint at the gene's BEGINNING counts as the 3' partner, and one at its END counts as
     * the 5' partner.
     */
    public boolean isThreePrime(){
        return BreakPointPosition.BEGINNING == this.breakPointPosition;
    }
    
    public boolean isFivePrime(){
        return BreakPointPosition.END == this.breakPointPosition;
    }
    
    public String getGeneId() {
        return this.geneId;
    }

    public Region getRegion() {
        return this.region;
    }

    public String getChromosome() {
        return chromosome;
    }

    public Strand getStrand() {
        return this.strand;
    }

    public BreakPointPosition getBreakPointPosition() {
        return breakPointPosition;
    }

    public int getBreakPoint() {
        return this.breakPoint;
    }
    
    public List<String> getTranscriptNamesList(){
        
        Collection<Transcript> ordered = this.getTranscripts();
        List<String> result = new ArrayList<>(ordered.size());
        for(Transcript ts: ordered){
            result.add(ts.getTranscriptName());
        }
        return result;
        
    }
    /**
     * Names come out comma-joined in priority order; an empty transcript list gives an empty
     * string.
     */
    public String getTranscriptNames() {

        List<String> asList = getTranscriptNamesList();
        return StringUtils.join(asList, ",");
    }
    
    /**
     * The lowest priority value wins, since the list is sorted ascending; throws when a breakpoint
     * holds no transcripts.
     */
    public Transcript getTranscriptWithHighestScore(){
        List<Transcript> ordered = this.getTranscripts();
        if(ordered.isEmpty()){
            throw new IllegalStateException("Expected at least one transcript");
        }
        return ordered.get(0);
    }


    public List<Transcript> getTranscripts() {
        return this.transcriptsOrdered;
    }

    public boolean isExotic() {
        return exotic;
    }

    /**
     * Compares gene ids only, so two breakpoints on different positions or chromosomes still match
     * when their gene ids are equal.
     */
    public boolean isSameGeneAs(BreakPoint that) {
        return this.geneId.equals(that.getGeneId());
    }
    
    
    @Override
    public String toString(){
        return geneId + " at " + breakPoint + " (" + breakPointPosition +  ")";
    }

    public BreakPointKey getBreakPointKey() {
        return new BreakPointKey(
            chromosome, geneId, breakPoint, breakPointPosition
        );
    }

}
