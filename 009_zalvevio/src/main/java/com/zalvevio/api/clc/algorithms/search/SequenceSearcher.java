/*
 * Extends Searcher for a single BasicSequence set through setSequence; sequence and annotation
 * searches return a Region or a Feature, and overloads take an extra int maxScore, while the
 * one-argument forms redeclare those inherited from Searcher.
 */
package com.zalvevio.api.clc.algorithms.search;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public interface SequenceSearcher extends Searcher
{

	public void setSequence(BasicSequence sequence);

	public Region searchSequenceFor(String query);

	public Feature searchAnnotationsFor(String query);

	public Region searchSequenceFor(String query, int maxScore);

	public Feature searchAnnotationsFor(String query, int maxScore);

}
