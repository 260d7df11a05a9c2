package com.zalvevio.genomics.base.immune.clonotype;

import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.genomics.base.immune.TemporaryReadAnnotator;
import com.zalvevio.genomics.base.immune.references.ImmuneReferencesImpl;

import java.util.Iterator;

/**
 * Walks a match list ordered by read index in step with the reads. Read indices must not decrease
 * between calls; repeating an index is allowed.
 */
public final class ClonotypeEntryBuilderIterator {

	private final ImmuneReferencesImpl references;
	private final Translator dnaToProteinTranslator;

	private final Iterator<? extends Match> matchIterator;

	private long previousIdx = -1;
	private Match match;

	/**
	 * @param matches
	 *            the iterator over these is created here
	 * @param references
	 * @param dnaToProteinTranslator
	 */
	public ClonotypeEntryBuilderIterator(IoList<? extends Match> matches, ImmuneReferencesImpl references, Translator dnaToProteinTranslator) {
		this.matchIterator = matches.iterator();
		// One match is held ahead between calls.
		this.match = matchIterator.hasNext() ? matchIterator.next() : null;

		this.references = references;
		this.dnaToProteinTranslator = dnaToProteinTranslator;
	}

	/**
	 * @param r1
	 * @param r2
	 * @param builder
	 *            must not be null, it is mutated with the matches of the read.
	 */
	public void next(BasicSequence r1, BasicSequence r2, ClonotypeEntryBuilder builder) {
		// We move along the matches, until we find a match with the same read index.
		// Each match found is added to the builder, which is finished afterwards.
		long readIdx = TemporaryReadAnnotator.getTemporaryReadIndex(r1);
		if (readIdx < previousIdx) {
			throw new IllegalArgumentException("Read identifiers should be provided in increasing order");
		}
		previousIdx = readIdx;

		while (match != null) {
			long matchIdx = match.getReadIdx();
			// A match for a later read stays held for that read. Matches whose index was never
			// passed in are consumed without use.
			if (matchIdx > readIdx) {
				// We have connected all matches connected to that read
				break;
			}
			if (matchIdx == readIdx) {
				if (builder == null) {
					throw new IllegalArgumentException("Builder cannot be null");
				}
				builder.match(r1, r2, match, references, dnaToProteinTranslator);
			}
			match = matchIterator.hasNext() ? matchIterator.next() : null;
			if (match == null) {
				// No more matches
				break;
			}
		}
		// The builder is finished even when no match fits this read. With no read recorded it is
		// then not valid.
		builder.finishClonotype();
	}

}
