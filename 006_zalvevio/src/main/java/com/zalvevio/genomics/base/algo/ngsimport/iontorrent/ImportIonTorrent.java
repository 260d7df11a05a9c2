package com.zalvevio.genomics.base.algo.ngsimport.iontorrent;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.io.InputStreamUtils;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

import javax.swing.filechooser.FileFilter;

public final class ImportIonTorrent {
	private static final SequenceFactory FACTORY = FactoryManager
			.getInstance().getSequenceFactory();

	private ImportIonTorrent() {
	}

	/**
	 * Parses a big-endian SFF stream. byteCounter tracks the stream offset by hand, so every read
	 * or skip must add its byte count, or the alignment and index checks drift.
	 */
	public static void getSequencesSFF(final BufferedInputStream stream,
	                             final String seqName, final SequenceListBuilder consumer,
	                             final Activity childMeasurer, final Activity parentMeasurer,
	                             final boolean useClippingInformation, final boolean discardName,
	                             final boolean discardQuals
	)
			throws
			IOException, ParseException, InterruptedException {

		final NumberFormat formatter = NumberFormat.getIntegerInstance();

		try {

			//HEADER
			long byteCounter = 0;

			//read magic number
			final String magicNumber = InputStreamUtils.readString(stream, 4);
			byteCounter += 4;

			//CHECK MAGIC NUMBER .sff
			if (!magicNumber.equals(".sff")) {
				throw new ParseException(seqName + " could not be recognized " +
						"as standard Flowgram file (.sff)", 0);
			}

			//version
			InputStreamUtils.skipBytes(stream, 4);
			byteCounter += 4;

			//offset of the index
			long indexOffset = InputStreamUtils.BIG_ENDIAN.readEightByteLong(stream);
			byteCounter += 8;

			//length of index
			int indexLength = InputStreamUtils.BIG_ENDIAN.readFourByteInt(stream);
			byteCounter += 4;

			//number of reads
			int numberOfReads = InputStreamUtils.BIG_ENDIAN.readFourByteInt(stream);
			byteCounter += 4;

			//length of common header
			short headerLength = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
			byteCounter += 2;

			//Key sequence length
			short keyLength = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
			checkLength(keyLength, "key length", seqName);
			byteCounter += 2;

			//number of flows for each read
			short numberOfFlowsPerRead = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
			checkLength(numberOfFlowsPerRead, "number of flows per read", seqName);
			byteCounter += 2;

			//format code
			InputStreamUtils.skipBytes(stream, 1);
			byteCounter += 1;

			//skip flowgram code sequence
			InputStreamUtils.skipBytes(stream, numberOfFlowsPerRead);
			byteCounter += numberOfFlowsPerRead;

			//skip keys
			InputStreamUtils.skipBytes(stream, keyLength);
			byteCounter += keyLength;

			//PAD BYTES
			//round up to an 8-byte boundary for the next read header
			int numPb = 8 - ((int) byteCounter & 7);

			// When the offset is already aligned, numPb is 8 and nothing may be skipped.
			if ((numPb > 0) && (numPb < 8)) {
				InputStreamUtils.skipBytes(stream, numPb);
				byteCounter += numPb;
			}

			if (headerLength != byteCounter) {
				throw new ParseException("Common header is corrupt. The given header length (" + headerLength + " bytes) does not match the actual size (" + byteCounter + " bytes).", 0);
			}

			//READ HEADER
			for (int c = 0; c < numberOfReads; ++c) {

				//Update progress
				if ((c & 0x3ff) == 0) {
					childMeasurer.checkStop();
					childMeasurer.setProgress((double) c / (double) numberOfReads);
					final String shortName = StringTools.truncate(seqName, 10);
					childMeasurer.setCurrentActivity("Sequence " + formatter.format(c) + " / " + formatter.format(numberOfReads)
							+ "   (" + shortName + ")");
				}

				//skip the index if it is placed here
				if (indexOffset == byteCounter) {
					// The index may sit between reads. It is detected only when the running offset
					// equals indexOffset exactly, and only before a read header.
					InputStreamUtils.skipBytes(stream, checkLength(indexLength, "index length", seqName));
					byteCounter += indexLength;
				}

				// The start offset is kept so the parsed size can be checked against
				// readHeaderLength.
				final long byteCounterReadHeaderStart = byteCounter;

				//length of read header
				final short readHeaderLength = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);

				//length of name
				final short nameLength = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);
				checkLength(nameLength, "name length", seqName);

				//number of bases in read
				final int numberOfBases = InputStreamUtils.BIG_ENDIAN.readFourByteInt(stream);
				checkLength(numberOfBases, "number of bases", seqName);

				//left clip quality
				final short clipQualLeft = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);

				//right clip quality
				final short clipQualRight = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);

				//left clip adapter
				final short clipAdapterLeft = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);

				//right clip adapter
				final short clipAdapterRight = InputStreamUtils.BIG_ENDIAN.readTwoByteShort(stream);

				// 16 = name length (2) + base count (4) + four clip fields (2 each), with the
				// header length (2) counted as well.
				byteCounter += 16;

				//Name of whole read
				final String name = InputStreamUtils.readString(stream, nameLength);
				byteCounter += nameLength;

				//pad to 8-byte boundary
				numPb = 8 - (nameLength & 7);
				if ((numPb > 0) && (numPb < 8)) {
					InputStreamUtils.skipBytes(stream, numPb);
					byteCounter += numPb;
				}

				//Make sure the header size matched the length of the header read
				if (readHeaderLength != byteCounter - byteCounterReadHeaderStart) {
					throw new ParseException("Read header of sequence " + (c + 1) + " named " + name + " is corrupt. The given header length (" + readHeaderLength + " bytes) does not match the actual size (" + (byteCounter - byteCounterReadHeaderStart) + " bytes)." +
							" Bytes read: " + byteCounter, 0);
				}

				//READ DATA
				final long byteCounterBeforeDataSection = byteCounter;

				//skip over flowgram values
				InputStreamUtils.skipBytes(stream, numberOfFlowsPerRead * 2);
				// Each flowgram value takes 2 bytes.
				byteCounter += numberOfFlowsPerRead * 2;

				//skip over flow index per base
				InputStreamUtils.skipBytes(stream, numberOfBases);
				byteCounter += numberOfBases;

				//read bases
				String bases = InputStreamUtils.readString(stream, numberOfBases);
				byteCounter += numberOfBases;

				//read Quality scores
				byte[] qualityScores = InputStreamUtils.readBytes(stream, numberOfBases);
				byteCounter += numberOfBases;

				//Clipping
				if (useClippingInformation) {
					int leftClipPosition = 1;       // Initialize to base 1
					int rightClipPosition = numberOfBases;  // Initialize to length of sequence

					//Read left clips (adapter and quality) and right clips.
					//A right clip of 0 means it is not set; the other value
					//or the sequence length is used instead
					leftClipPosition = Math.max(leftClipPosition, Math.max(clipAdapterLeft, clipQualLeft));
					// Clip positions are 1-based and inclusive. With left clips 5 and 0, right
					// clips 0 and 90, and 100 bases, the result is left 5 and right 90.
					rightClipPosition = Math.min(clipAdapterRight == 0 ? numberOfBases : clipAdapterRight, clipQualRight == 0 ? numberOfBases : clipQualRight);

					// A right clip equal to left - 1 yields an empty read; anything smaller would
					// give a negative length.
					if (rightClipPosition > bases.length() || rightClipPosition < leftClipPosition - 1) {
						throw new ParseException("Clipping information of sequence " + (c + 1) + " named " + name
								+ " in " + seqName + " is out of range.", 0);
					}

					// The pre-decrement makes the left clip 0-based, so substring(4, 90) keeps
					// bases 5 to 90 (86 bases). Strings and qualities are copied only when
					// something is actually trimmed.
					if (--leftClipPosition > 0 || rightClipPosition < bases.length()) {
						bases = bases.substring(leftClipPosition, rightClipPosition);
						//We have to change the qualities as well
						final byte[] tmp = new byte[rightClipPosition - leftClipPosition];
						System.arraycopy(qualityScores, leftClipPosition, tmp, 0, tmp.length);
						qualityScores = tmp;
					}
				}


				//skip pad bytes
				numPb = 8 - ((int) (byteCounter - byteCounterBeforeDataSection) & 7);
				if ((numPb > 0) && (numPb < 8)) {
					InputStreamUtils.skipBytes(stream, numPb);
					byteCounter += numPb;
				}


				// A null score object makes createSequence skip attaching qualities.
				final QualityScores qs = discardQuals ? null : new QualityScores(qualityScores);

				//Create sequence based on basic data
				final BasicSequence bs = createSequence(
						discardName ? null : name, bases, qs);

				consumer.addSequence(bs);

			}


			//skip the index if it is placed after the reads
			if (indexOffset == byteCounter) {
				InputStreamUtils.skipBytes(stream, checkLength(indexLength, "index length", seqName));
				byteCounter += indexLength;
			}

		} catch (final IndexOutOfBoundsException iobe) {
			throw new ParseException("A sequence could not be parsed in "
					+ seqName
					+ ". This might be the case due to an "
					+ "invalid character in the sequence." + //$NON-NLS-1$
					Platform.getLineSeparator()
					+ Platform.getLineSeparator()
					+ "Error message:" + //$NON-NLS-1$
					Platform.getLineSeparator() + iobe.getMessage(), 0);
		}
	}

	/**
	 * Signed shorts above 32767 come back negative, so negative sizes mark corrupt input. The
	 * length is returned so it can be used inline.
	 */
	private static int checkLength(final int length, final String field, final String seqName)
			throws ParseException {
		if (length < 0) {
			throw new ParseException(seqName + " is corrupt. The " + field + " (" + length + ") is invalid.", 0);
		}
		return length;
	}

	/**
	 * Sequences are always built as DNA; quality scores are attached only when given.
	 */
	private static BasicSequence createSequence(
			final String name, final String bases, final QualityScores qs) {

		final BasicSequence bs = FACTORY.createBasicSequence(name, bases,
				AlphabetTools.DNATYPE);

		if (qs != null) {
			TraceDataTools.addQualityScores(bs, qs);
		}

		return bs;
	}


	/**
	 * Throws a AlgoException if any of the files are not sff, sam/bam or fastq.<br>
	 *
	 * @param files           the input files
	 * @param areFilesAccessible if this is true then we can try to determine the
	 *                        file format, if it is false, then this cannot be determined
	 *                        and any sanity check is removed
	 * @throws com.zalvevio.api.base.algorithm.AlgoException if no files are given, a file is not accepted,
	 *                        or a fastq file is not valid (if files are accessible)
	 */
	public static void inputFilesPreConditionCheck(
			final List<File> files,
			final boolean areFilesAccessible) throws AlgoException {
		//Filters for checking the extension type of the files.
		final FileFilter sff =
				FileFilters.createIonTorrentSffFilter();
		final FileFilter fastq =
				FileFilters.createIonTorrentFileFilter();

		final FileFilter samOrBam = FileFilters.createSamBamFileFilter();


		//At least 1 file must be specified
		if (files == null || files.isEmpty()) {
			throw new AlgoException("Please select at least one file.");
		}


		for (final File f : files) {

			// SFF files pass without content checks and fall through to the next file.
			if (sff.accept(f)) {

				//SFF files are accepted without further checks

			} else if (samOrBam.accept(f)) {
				//Don't do checks on these
				continue;

			} else if (fastq.accept(f)) {

				// The fastq content is checked only when the file can be read.
				if (areFilesAccessible) {
					if (!NgsImportHelper.isFastQFile(f)) {
						throw new AlgoException("The file " + f.getName()
								+ " is not a valid fastq file"
						);
					}
				}
				//valid
				continue;

			} else {
				throw new AlgoException("The file " + f.getName() +
						" is not accepted by this importer."
				);
			}


		}


	}

}
