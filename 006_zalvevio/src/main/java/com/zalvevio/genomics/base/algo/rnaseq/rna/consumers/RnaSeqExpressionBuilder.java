package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResultConverter;
import com.zalvevio.api.genomics.base.rnaseq.match.RnaSeqMatchInfoRemapper;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * Builder that handles all the details relating to the moving of single mapping
 * into an expression matrix.
 *
 */
public interface RnaSeqExpressionBuilder extends MatchInfoToGeneMapper {
    /**
     * Get the maximum no of isoforms this inputs contains.
     *
     * @return the maximum no of isoforms.
     */
    int getMaxTranscriptsPerGene();

    /**
     * Get collections of name of all the genes that have been resized.
     *
     * @return collections of name of all the genes that have been resized.
     */
    Collection<String> getResizedGenes();

    /**
     * Get collections of name of all the transcripts that have been resized.
     *
     * @return collections of name of all the transcripts that have been
     *         resized.
     */
    Collection<String> getResizedTranscripts();

    /**
     * Get collections of name of all the transcripts that are mark as circular
     * but have start higher than end.
     *
     * @return collections of name of all the transcripts that are mark as
     *         circular but have start higher than end.
     */
    Collection<String> getInvalidCircularTranscripts();

    /**
     * Get list with the transcripts that could not be assigned to a gene.
     *
     * @return list with the transcripts that could not be assigned to a gene.
     */
    Collection<String> getCouldNotBeAssignedGeneTranscripts();

    /**
     * Get the number of transcripts.
     *
     * @return the number of transcripts.
     */
    int numberOfTranscripts();

    /**
     * Get the number of genes that is the number of distinct transcript genes,
     * i.e. if genes names are not present there is one gene per transcript.
     *
     * @return the number of genes that is the number of distinct transcript
     *         genes plus genes without transcripts.
     */
    int numberOfGenes();

    /**
     * Update ambiguity graph for multi-hit matches.
     *
     * @param match One-to-many match to modify.
     */
    void countUpdateAmbiguityGraph(MultiAlignMatchResult match);

    /**
     * Convert match result to expression values, either for a multi-hit result
     * or for a single-hit result (in case of singleHitMatches).
     *
     * @param multi                       The multi result to convert
     * @param random                      The random generator used to decide with
     *                                    ties between Transcripts.
     * @param singleHitRemapper           Object to map matches for a one
     *                                    reference to coordinates dependent on
     *                                    the count scheme.
     * @param multiHitMatchResultConverter Object to convert multi hit matches to
     *                                    single large chromosome with multiple
     *                                    segments.
     * @return converted match.
     */
    AbstractRnaExpression.ConvertedMatchForCounting convertMatches(MultiAlignMatchResult multi, Random random,
                                                                   RnaSeqMatchInfoRemapper singleHitRemapper, MultiAlignMatchResultConverter multiHitMatchResultConverter);

    /**
     * Tell builder that initial setup is done and builder will not be used
     * anymore in the setup phase.
     */
    void doneSetup();

    /**
     * Tell builder that all matches have converted to profiles.
     */
    void doneCounting(Activity activity, int availableThreads);

    /**
     * Signals the end of the mapping phase. It sits beside doneSetup and doneCounting, and callers
     * decide its place in that sequence.
     */
    void doneMapping();

    /**
     * Gene statistics for one chromosome as they stand once setup is finished, meaning after the
     * addChromosome/startChromosome/addGene/addTranscript/endChromosome calls and doneSetup. The
     * wildcard lets an implementation return its own GeneStat subtype, but callers see only
     * GeneStat.
     */
    Iterator<? extends GeneStat> getGenesWhenSetUp(Chromosome chromosome);

    /**
     * Gene statistics for one chromosome after counting has finished, so after doneCounting.
     * Calling it before then is outside the lifecycle the other methods document.
     */
    Iterator<? extends GeneStat> getGenesWhenDone(Chromosome chromosome);

    /**
     * Transcript statistics for one chromosome as they stand after setup. Where an implementation
     * has no transcripts (hasTranscripts false), there is nothing to iterate.
     */
    Iterator<? extends TranscriptStat> getTranscriptsWhenSetUp(Chromosome chromosome);

    /**
     * Transcript statistics for one chromosome after counting is finished. This is the counterpart
     * of getGenesWhenDone.
     */
    Iterator<? extends TranscriptStat> getTranscriptsWhenDone(Chromosome chromosome);

    /**
     * Add a new chromosome
     */
    void addChromosome(Chromosome chr);

    /**
     * Tell matrix builder that features of new chromosome are going to be added
     * during next <code>addXXX/endChromosome</code> calls.
     *
     * @param chrIndex The index of this chromosome.
     * @see #addGene
     * @see #addTranscript
     * @see #endChromosome
     */
    void startChromosome(int chrIndex);

    /**
     * Add a gene to this builder. This gene will not be indexed directly, but
     * data is add as the loop through the chromosome features input. Genes will
     * only be indexed by the transcripts that link to them.
     *
     * @param gene The gene to add.
     */
    void addGene(Feature gene);

    /**
     * Tell the builder that all features of this chromosome has been added.
     *
     */
    void endChromosome();

    /**
     * Add a transcript on this form
     * <pre>
     *     gene:&lt;geneName>
     *     mRNA:&lt;mRNA>
     *     exon:&lt;list of exonRegions>
     * </pre>
     * If <code>exonRegion</code> is not empty, the transcript will be indexed
     * just before it is forwarded to the consumer and related to gene if it has
     * been added via <code>addGene</code>.
     *
     * @param transcript the transcript to add.
     * @return <code>true</code> if transcript is added, <code>false</code> if
     * the transcript for some reason was not accepted, but no exception was
     * raised.
     */
    boolean addTranscript(Feature transcript);

    /**
     * Check whether there are any Transcripts
     *
     * @return true if there are Transcripts added
     */
    boolean hasTranscripts();

    /**
     * Tell the builder that the processing is done and data can be added to the
     * report.
     *
     * @param report The report to which the data must be added.
     */
    void addDataToReport(RnaSeqReportCalculator report);

    /**
     * Get a lucky isoform from a collection of isoform indexes.
     *
     * @param candidates Set with index to isoforms to choose from.
     * @param random     The random generator.
     * @return the lucky isoform index
     */
    int getLuckyTranscript(Set<Integer> candidates, Random random);

    /**
     * Get a lucky gene from a collection of gene indexes.
     *
     * @param candidates Set with index to genes to choose from.
     * @param random     The random generator.
     * @return the lucky gene index
     */
    int getLuckyGene(Set<Integer> candidates, Random random);

    /**
     * Get the maximum number of multiple mappings collected to one read.
     *
     * @return the maximum number of multiple mappings collected to one read.
     */
    int getMaxHits();

    /**
     * Get the transcript lengths.
     *
     * @return the transcript lengths.
     */
    int[] getTranscriptLengths();

    /**
     * Return the transcript to gene mapping.
     *
     * @return the transcript to gene mapping.
     */
    int[] getTranscriptToGeneLengths();

    /**
     * Get index of the corresponding gene for the specific transcript.
     *
     * @param t index to the transcript.
     * @return index to the gene corresponding to the transcript.
     */
    int getGeneIndexForTrancriptIndex(int t);

    /**
     * Get the gene lengths.
     *
     * @return the gene lengths.
     */
    int[] getGeneLengths();


    /**
     * Calculate the expression values for a multi mapping
     *
     * @param match        The multi match to expand
     * @param hitTypeInfos The hit type information to count into
     * @throws CountMatchException if the input parameters are such that it
     *                                  requires features that are not present.
     */
    void countMatches(MultiAlignMatchResult match, AbstractRnaExpression.HitTypeInfos hitTypeInfos) throws CountMatchException;
}
