/*
 * Links alignments to annotation: it tells whether a match is intergenic and which transcript or
 * gene indexes one match or a list of matches hits, under an exonExon flag. It also counts the
 * multi-matches of a single or paired set of alignments.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;

import java.util.List;
import java.util.Optional;
import java.util.Set;

interface MatchInfoToGeneMapper {

	boolean isIntergenic(RnaSeqMatchInfo info);

	Optional<Integer> transcriptIndex(RnaSeqMatchInfo info, boolean exonExon);

	Set<Integer> transcriptIndexes(List<? extends RnaSeqMatchInfo> matches, boolean exonExon);

	Set<Integer> geneIndex(RnaSeqMatchInfo info, boolean exonExon);

	Set<Integer> geneIndexes(List<? extends RnaSeqMatchInfo> matches, boolean exonExon);

	int getMultiMatchCount(List<? extends RnaSeqMatchInfo> matches, boolean paired);

	int getMultiMatchCount(List<? extends RnaSeqMatchInfo> matchesLeft, List<? extends RnaSeqMatchInfo> matchesRight);
}
