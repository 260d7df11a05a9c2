/*
 * Answers every indexer query for exactly one wrapped Sequence as if it were one child sequence
 * whose alignment positions equal its sequence positions. Each overload that takes a
 * SequenceLocator or child index ignores that argument and gives the same answer as the plain
 * form, often by delegating to it. The only state is the final sequence reference, and length is
 * read from it on every call rather than cached.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Collections;
import java.util.Iterator;

public class SequenceIndexer implements MultiIndexer, SingleIndexer, BasicIndexer {
	
	/**
	 * The one locator this indexer hands out; getSequenceLocator returns it for any argument, and
	 * column entries carry it.
	 */
	public static final SequenceLocator LOCATOR=IndexSequenceLocator.valueOf(0);
	
	private final Sequence sequence;
	
	public SequenceIndexer(Sequence sequence) {
		this.sequence=sequence;
	}
	
	@Override
	public SequenceIndexer getConcurrentInstance() {
		return this;
	}

	@Override
	public Iterator<AlignmentColumnEntry> getAlignmentColumn(int alignmentPosition) {
		// The column has a single entry whose sequence position equals the alignment position; no
		// bounds check is made here.
		return Collections.<AlignmentColumnEntry>singletonList(new DefaultAlignmentColumnEntry(alignmentPosition,LOCATOR,new int[] {alignmentPosition})).iterator();
	}

	@Override
	public int getAlignmentPosition(final int position, final boolean right) {
		if (position<0) {
			return 0;
		}
		final int l=sequence.getLength();
		return (l<position) ? l : position;
	}

	@Override
	public int getAlignmentPosition(final SequenceLocator locator, final int position, final boolean right) {
		return getAlignmentPosition(position, right);
	}

	@Override
	public Alphabet getAlphabet() {
		return sequence.getAlphabet();
	}

	@Override
	public BasicSequence getBasicSequence() {
		return sequence;
	}

	@Override
	public BasicSequence getBasicSequence(SequenceLocator locator) {
		return sequence;
	}

	@Override
	public int getChildEnd() {
		return sequence.getLength();
	}

	@Override
	public int getChildStart() {
		return 0;
	}

	@Override
	public int getLength() {
		return sequence.getLength();
	}

	@Override
	public BasicIndexer getMainIndexer() {
		throw new IllegalStateException();
	}

	@Override
	public SequenceLocator getMainLocator() {
		return null;
	}

	@Override
	public int getMinimumChildDistance(SequenceLocator locator) {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getMinimumChildDistance() {
		return Integer.MAX_VALUE;
	}

	@Override
	public Sequence getObject() {
		return sequence;
	}

	@Override
	public Region getSelection() {
		return sequence.getSelection().getRegion();
	}

	@Override
	public Region getSelection(SequenceLocator locator) {
		return sequence.getSelection().getRegion();
	}

	@Override
	public Sequence getSequence() {
		return sequence;
	}

	@Override
	public Sequence getSequence(SequenceLocator locator) {
		return sequence;
	}

	@Override
	public int getSequenceChildCount() {
		return 1;
	}

	@Override
	public int getSequenceChildCount(SequenceLocator locator) {
		return 1;
	}

	@Override
	public int getSequenceChildSeparator(int i) {
		return (i==0) ? 0 : sequence.getLength();
	}

	@Override
	public int getSequenceChildSeparator(SequenceLocator locator, int i) {
		return (i==0) ? 0 : sequence.getLength();
	}

	@Override
	public int getSequenceChildIndex(int position) {
		return 0;
	}

	@Override
	public int getSequenceChildIndex(SequenceLocator locator, int i) {
		return 0;
	}

	@Override
	public int getSequenceCount(boolean selected, boolean affiliations) {
		return affiliations ? 1 : 0;
	}

	@Override
	public int getSequenceEnd() {
		return sequence.getLength();
	}

	@Override
	public int getSequenceEnd(int i) {
		return sequence.getLength();
	}

	@Override
	public int getSequenceEnd(SequenceLocator locator) {
		return sequence.getLength();
	}

	@Override
	public int getSequenceEnd(SequenceLocator locator, int i) {
		return sequence.getLength();
	}

	@Override
	public SequenceLocator getSequenceLocator(BasicSequence sub) {
		return LOCATOR;
	}

	@Override
	public Iterator<SequenceLocator> getSequenceLocators(boolean selected, boolean affiliations) {
		return affiliations ? Collections.singletonList(LOCATOR).iterator() : Collections.<SequenceLocator>emptyList().iterator();
	}

	@Override
	public Iterator<SequenceLocator> getSequenceLocators(SequenceLocator locator1, SequenceLocator locator2) {
		if (locator1==null || locator2==LOCATOR) {
			return Collections.<SequenceLocator>emptyList().iterator();
		}
		return Collections.singletonList(LOCATOR).iterator();
	}

	@Override
	public int getSequencePosition(final int position) {
		final int l=sequence.getLength();
		return (position<l) ? position : -(l+1);
	}

	@Override
	public int getSequencePosition(final int i, final int position) {
		return getSequencePosition(position);
	}

	@Override
	public int getSequencePosition(SequenceLocator locator, int i, int position) {
		return getSequencePosition(position);
	}

	@Override
	public int getSequenceStart() {
		return 0;
	}

	@Override
	public int getSequenceStart(int i) {
		return 0;
	}

	@Override
	public int getSequenceStart(SequenceLocator locator) {
		return 0;
	}

	@Override
	public int getSequenceStart(SequenceLocator locator, int i) {
		return 0;
	}

	@Override
	public int getStep() {
		return 1;
	}

	@Override
	public int getStep(SequenceLocator locator) {
		return 1;
	}

	@Override
	public boolean isCovering(int position) {
		return true;
	}

	@Override
	public boolean isCovering(int i, int position) {
		return true;
	}

	@Override
	public boolean isCovering(SequenceLocator locator, int position) {
		return true;
	}

	@Override
	public boolean isCovering(SequenceLocator locator, int i, int position) {
		return true;
	}

	@Override
	public boolean knowsAlignmentPositions() {
		return true;
	}

	@Override
	public boolean knowsAlignmentPositions(SequenceLocator locator) {
		return true;
	}

}
