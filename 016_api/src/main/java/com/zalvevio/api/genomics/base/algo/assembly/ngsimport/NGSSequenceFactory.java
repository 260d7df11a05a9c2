/*
 * Builds DNA BasicSequence objects from parsed read data for the FASTA, FASTQ and 454 readers.
 * Options are fixed at construction: dropping quality scores, dropping names, applying 454 clip
 * bounds, an optional trimmer and the FASTQ quality encoding. The static factory methods choose
 * which options apply to which format. Each create method cleans or narrows the read, creates the
 * sequence through the session's SequenceFactory and attaches quality scores when they are kept.
 */
package com.zalvevio.api.genomics.base.algo.assembly.ngsimport;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.genomics.base.algo.trim.Trimmer;

public final class NGSSequenceFactory {

	private final boolean removeQuals;
	private final boolean anonymize;
	private final boolean useClippingInfo;
	private final SequenceFactory factory;
	/**
	 * Read only by createIlluminaSequence; the FASTA and 454 factories leave it null, so they need
	 * removeQuals set before building Illumina sequences.
	 */
	private final FastQTools.QualityScoreType qtype;
	private final Trimmer trimmer;

	public static NGSSequenceFactory create454Factory(boolean removeQuals,
			boolean anonymize, boolean useClippingInfo, Trimmer trimmer) {
		return new NGSSequenceFactory(removeQuals, anonymize, useClippingInfo,
				trimmer, null);
	}

	public static NGSSequenceFactory createIlluminaFactory(boolean removeQuals,
			boolean anonymize, FastQTools.QualityScoreType qtype) {
		return new NGSSequenceFactory(removeQuals, anonymize, false, null,
				qtype);
	}

	public static NGSSequenceFactory createFastaFactory(boolean anonymize) {
		// FASTA factories keep quality scores, so any supplied quality text is attached.
		return new NGSSequenceFactory(false, anonymize, false, null, null);
	}

	private NGSSequenceFactory(boolean removeQuals, boolean anonymize,
			boolean useClippingInfo, Trimmer trimmer,
			FastQTools.QualityScoreType qtype) {
		factory = FactoryManager.getInstance().getSequenceFactory();

		this.removeQuals = removeQuals;
		this.anonymize = anonymize;
		this.useClippingInfo = useClippingInfo;
		this.qtype = qtype;
		this.trimmer = trimmer;
	}

	public boolean isAnonymize() {
		return anonymize;
	}

	public boolean isRemoveQualityScores() {
		return removeQuals;
	}

	public BasicSequence createFastaSequence(CharSequence name, CharSequence seq) {
		return createFastaSequence(name, seq, null);
	}

	public BasicSequence createFastaSequence(CharSequence name,
			CharSequence seq, CharSequence qual) {
		String newSeq = seq.toString();
		// '.', '~' and '-' all become 'N', so "AC.-G" gives "ACNNG".
		newSeq = newSeq.replace('.', 'N');
		newSeq = newSeq.replace('~', 'N');
		newSeq = newSeq.replace('-', 'N');

		BasicSequence bs = factory.createBasicSequence(anonymize ? null : name
				.toString(), newSeq, AlphabetTools.DNATYPE);

		// Scores are read as space-separated numbers into an array sized to the sequence length,
		// not to the number of values given.
		if (qual != null && qual.length() > 0) {
			final byte[] q = getByteArrayFromQualityScoresString(qual
					.toString(), bs.getLength());
			QualityScores qs = new QualityScores(q);
			TraceDataTools.addQualityScores(bs, qs);
		}
		return bs;
	}

	public BasicSequence create454Sequence(char[] readName,
			char[] readBases, byte[] readQualityScores, int clipLeft,
			int clipRight) {
		final String name = anonymize ? null : new String(readName);
		final String seq = new String(readBases);

		BasicSequence bs = factory.createBasicSequence(name, seq,
				AlphabetTools.DNATYPE);

		// Bounds of good part of sequence
		DoubleInt b = new DoubleInt(0, bs.getLength());

		if (trimmer != null)
			b = trimmer.getGoodRegionBounds(bs);

		// Clipping can only shrink the region: with length 100, trimmer bounds [5, 90], clipLeft
		// 10 and clipRight 95, the result is [10, 90].
		if (useClippingInfo) {
			b.n1 = Math.max(b.n1, clipLeft);
			b.n2 = Math.min(b.n2, clipRight);
		}

		// Add quality scores (before reducing seq length)
		if (!removeQuals) {
			QualityScores qs = new QualityScores(readQualityScores);
			TraceDataTools.addQualityScores(bs, qs);
		}

		// A subsequence is built only when the bounds are narrower than the whole read; otherwise
		// the full sequence is returned.
		if (b.n1 > 0 || b.n2 < bs.getLength()) {
			BasicSequence tmp = factory.createSubSequence(bs, b.n1, b.n2);
			if (bs instanceof ClcObject) {
				((ClcObject) bs).increaseUsage();
				((ClcObject) bs).decreaseUsage();
			}
			bs = tmp;
		}

		return bs;
	}

	public BasicSequence createIlluminaSequence(CharSequence name,
			CharSequence seq, CharSequence quals) {
		String newSeq = seq.toString();
		// Unlike the FASTA path, '-' is kept here; only '.' and '~' become 'N'.
		newSeq = newSeq.replace('.', 'N');
		newSeq = newSeq.replace('~', 'N');

		BasicSequence bs = factory.createBasicSequence(anonymize ? null : name
				.toString(), newSeq, AlphabetTools.DNATYPE);

		if (!removeQuals) {
			// The factory's QualityScoreType decides how the quality text is decoded.
			QualityScores qs = qtype.parse(quals);
			TraceDataTools.addQualityScores(bs, qs);
		}
		return bs;
	}

	/*
	 * Converts an input string of numbers separated by spaces to a byte array
	 * of the given length.
	 */
	public static final byte[] getByteArrayFromQualityScoresString(
			String array, final int lenByteArray) {
		int c = 0;
		byte[] bytes = new byte[lenByteArray];

		int i = 0;
		int charIndex = i + c;

		// Each pass fills one slot: skip spaces, then accumulate decimal digits until a space or
		// the end of the string. For "20 30" with length 2, slot 0 reads '2' and '0' to give 20,
		// and slot 1 reads '3' and '0' to give 30. Once the string is used up, tmp stays a space,
		// the digit loop is skipped and the remaining slots stay 0; values beyond lenByteArray are
		// ignored.
		while (i < lenByteArray) {
			byte read = 0;
			char tmp = ' ';
			if (charIndex < array.length())
				tmp = array.charAt(charIndex++);
			while (tmp == ' ') {
				if (charIndex < array.length())
					tmp = array.charAt(charIndex++);
				else
					break;
			}
			while (tmp != ' ') {
				read = (byte) ((read) * 10);
				tmp -= 48; // convert digit to its value
				read += tmp;
				// Stops after the last character so the index never passes the end of the string.
				if (charIndex > array.length() - 1)
					break;
				tmp = array.charAt(charIndex++);
			}
			bytes[i] = read;
			i++;
		}
		return bytes;
	}

}
