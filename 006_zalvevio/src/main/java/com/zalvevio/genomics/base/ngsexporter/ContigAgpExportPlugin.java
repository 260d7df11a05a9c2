/*
 * Exports sequences that carry scaffold or gap annotations as an AGP layout, plus a FASTA file of
 * the contigs between those annotations. The public doExport picks one of two modes from the
 * ExportAlgoState found in the properties. In one mode it makes two passes of the private
 * doExport, the first writing only AGP and the second only FASTA; in the other, one pass writes
 * both. Each pass names every sequence, sorts and checks its scaffold features, then alternates
 * contig (W) lines from the writeContig helpers with gap (N) lines from writeScaffold. Problems
 * collect in the errors list that getWarnings exposes, and a long run of N's inside a contig
 * aborts the pass through IllegalContigException.
 */
package com.zalvevio.genomics.base.ngsexporter;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.genomics.base.algo.assembly.DeNovoAlgorithm;
import com.zalvevio.base.algo.export.ExportAlgoState;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContigAgpExportPlugin extends ExportPlugin implements WarningAble {

	/**
	 * Longest run of consecutive N symbols a contig may contain; writeContig throws
	 * IllegalContigException on the 11th N in a row.
	 */
	private static final int CONTIG_MAX_NS = 10;

	@Override
	public double getVersion() {
		return 1.0;
	}
	public static final String PLUGIN_GROUP = "genomics";

	@Override
	public String getClassKey() {
		return "contig_agp";
	}

	@Override
	public String getName() {
		return  "AGP";
	}

	@Override
	public String getDescription() {
		return "Split scaffolded contigs with scaffold meta data in AGP format";
	}

	@SuppressWarnings("unchecked")
	@Override
	public ChannelDescription<BasicSequenceAccessible> canExport() {
		return new ChannelDescription(
				"Sequences", "Sequences", BasicSequenceAccessible.class, "input-elements");
	}

	@Override
	public boolean canExport(Class<?>[] objectTypes) {
		if( objectTypes == null || objectTypes.length < 1 ) {
			return false;
		}

		for (int i = 0; i < objectTypes.length; i++) {
			Class<?> c = objectTypes[i];

			if( !( Sequence.class.isAssignableFrom(c) ||
					SequenceList.class.isAssignableFrom(c) ||
					SequenceCluster.class.isAssignableFrom(c) ||
					SequenceClusterList.class.isAssignableFrom(c)
				) ) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected ClcFileFilter createFileFilter() {
		// Lists both the agp and fasta extensions, matching the two outputs this plugin produces.
		return new ClcFileFilter(new String[]{"agp", "fasta"}, "AGP (.agp)");
	}

	/**
	 * properties must hold an ExportAlgoState under export_algo_state, which also supplies the
	 * fasta output stream. In single-stream mode the AGP pass runs first with half the progress,
	 * and the FASTA pass runs only if the AGP pass succeeded; otherwise one pass writes both. The
	 * FASTA writer is flushed here rather than closed, while the AGP writer is closed inside the
	 * private pass.
	 */
	@Override
	public boolean doExport(ClcObject[] objects,
			BufferedOutputStream os, Map<String, Object> properties,
			Activity activity) throws IOException, PersistenceException, InterruptedException {

		BufferedWriter bw = new BufferedWriter( new OutputStreamWriter(os) );

		ExportAlgoState exportAlgoState = (ExportAlgoState) properties.get("export_algo_state");
		if( exportAlgoState.isSingleStreamFormat() ) {
			if( ! doExport(objects, bw, null, activity.getChildActivity(0.5)) ) {
				return false;
			}
			BufferedWriter bwFasta = new BufferedWriter( new OutputStreamWriter( exportAlgoState.getOutputStream("fasta") ) );
			boolean ok = doExport(objects, null, bwFasta, activity.getChildActivity(0.5));
			bwFasta.flush();
			return ok;
		}
		else {
			BufferedWriter bwFasta = new BufferedWriter( new OutputStreamWriter( exportAlgoState.getOutputStream("fasta") ) );
			boolean ok = doExport(objects, bw, bwFasta, activity);
			bwFasta.flush();
			return ok;
		}
	}

	/**
	 * @param agpWriter NULL - no AGP file
	 * @param contigWriter NULL - no contig file 
	 */
	private boolean doExport(ClcObject[] objects, BufferedWriter agpWriter, BufferedWriter contigWriter,
			Activity activity) throws IOException {
		// Starts at 1 because it is the progress index of the next sequence. The final test
		// sequencesProcessed > 1 therefore means at least one sequence, skipped consensus
		// sequences included, was reached.
		int sequencesProcessed = 1;
		try {
			if( agpWriter != null ) {
				// The header goes only to the AGP writer, so in the FASTA-only pass the output
				// starts directly with contigs.
				agpWriter.write("##agp-version   2.0");
				agpWriter.write('\n');
			}

			int additionalNameNumber = 1;

			// Names already assigned in this pass. If the underscored name is taken, the loop
			// below tries the original name plus an underscore and the next value of
			// additionalNameNumber, a counter shared by all sequences, until an unused name is
			// found.
			Set<String> usedNames = new HashSet<String>();

			long totalSequences = SequenceTools.getSequenceCount(SequenceType.SPECIAL, objects);
			for( BasicSequence bs : SequenceTools.getBasicSequenceIterable(SequenceType.SPECIAL, objects) ) {
				// Consensus sequences of clusters are skipped but still advance the progress
				// count.
				if( SequenceCluster.CONSENSUS_SEQUENCE_FILTER.doesInclude(bs) ) {
					activity.setProgress(sequencesProcessed++, totalSequences);
					continue;
				}

				//
				// Create name
				//
				String seqName = bs.getName().replace(' ', '_');
				while( usedNames.contains(seqName) ) {
					seqName = bs.getName() + "_" + additionalNameNumber++;
				}
				usedNames.add(seqName);

				//
				// Get scaffold features
				//
				List<Feature> features = IteratorTools.getList( bs.getFeatureIterator(CreateSet.of(DeNovoAlgorithm.SCAFFOLD, FeatureTypes.GAP), 0, bs.getLength()) );
				// Sorting by start position lets the checks below compare each feature only with
				// its predecessor.
				Collections.sort(features, new Comparator<Feature>() {
					public int compare(Feature o1, Feature o2) {
						return o1.getRegion().getFirstPos().getMin() - o2.getRegion().getFirstPos().getMin();
					}   
				});

				//
				// Check that the scaffolds are ok
				//
				{
					// Any failure here records a message and returns false for the whole pass
					// before anything of this sequence is written; lines of earlier sequences are
					// already in the writers.
					Feature prevFeature = null;
					for( Feature f : features ) {
						if( prevFeature != null ) {
							if( f.getRegion().isIntersecting(prevFeature.getRegion()) ) {
								errors.add("Two scaffold annotations overlap ("+ prevFeature.toUserString() +" and "+ f.toUserString() + " in "+ bs.getName() + ")");
								return false;
							}
							else if( f.getRegion().getFirstPos().getMin() == prevFeature.getRegion().getLastPos().getMax() ) {
								errors.add("Two scaffold annotations aren't allowed to be right next to one another ("
										+ prevFeature.toUserString() +" and "+ f.toUserString() + " in "+ bs.getName() + ")");								
								return false;
							}
						}
						prevFeature = f;
					}
					// Together with the checks above, these two ensure that every contig written
					// below, whether before, between or after scaffolds, has at least one base.
					if( !features.isEmpty() ) {
						Feature f = features.get(0);
						if( f.getRegion().getFirstPos().getMin() == 0 ) {
							errors.add("The first scaffold must have a distance to the start ("
									+ f.toUserString() + " in "+ bs.getName() + ")");								
							return false;
						}

						f = features.get(features.size()-1);
						if( f.getRegion().getLastPos().getMax() == bs.getLength() ) {
							errors.add("The last scaffold must have a distance to the end ("
									+ f.toUserString() + " in "+ bs.getName() + ")");								
							return false;
						}
					}
				}


				//
				// Write features
				//
				if( !features.isEmpty() ) {
					int partNumber = 1;
					int contigNumber = 1;
					Feature prevFeature = null;
					for( Feature f : features ) {

						// A scaffold over non-N symbols is reported, but the export goes on and
						// the feature is still written as a gap.
						if( ! isScaffoldWithGapSymbols(bs, f) ) {
							errors.add("The scaffold annotation did not cover a region with N's ("
									+ f.toUserString() + " in "+ bs.getName() + ")");
						}

						// Parts alternate contig, scaffold, contig. For example, a sequence of
						// length 1000 with features at 100-150 and 400-420 gives: part 1 contig
						// 1-100, part 2 gap 101-150, part 3 contig 151-400, part 4 gap 401-420 and
						// part 5 contig 421-1000, with contig IDs name_1 to name_3.
						if( prevFeature == null ) {
							writeContigBeforeScaffolds(agpWriter, contigWriter, bs, seqName, f, partNumber++, contigNumber++);
						}
						else {
							writeContigBetweenScaffolds(agpWriter, contigWriter, bs, seqName, prevFeature, f, partNumber++, contigNumber++);
						}

						writeScaffold(agpWriter, seqName, partNumber++, f);

						prevFeature = f;
					}
					// After the loop, partNumber and contigNumber already point one past the last
					// values used, so they are passed without incrementing.
					writeContigAfterScaffolds(agpWriter, contigWriter, bs, seqName, prevFeature, partNumber, contigNumber);
				}
				else {
					// A sequence without scaffold features becomes one contig spanning the whole
					// sequence, as part 1 and contig 1.
					writeContigWithNoScaffolds(agpWriter, contigWriter, bs, seqName);
				}
				activity.setProgress(sequencesProcessed++, totalSequences);

			}
			// Closed only after all sequences are done, which also flushes its buffered lines into
			// the underlying stream.
			if( agpWriter != null ) {
				agpWriter.close();
			}

		}
		catch(IllegalContigException ex) {
			// Raised by writeContig for a long run of N's; the message joins the errors list and
			// the pass reports failure.
			errors.add(ex.getMessage());
			return false;
		}

		return sequencesProcessed > 1;
		
	}

	
	/**
	 * Unchecked, so it can leave the writeContig helpers without changing their signatures; it is
	 * caught only in the private doExport.
	 */
	private static class IllegalContigException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public IllegalContigException(String problem) {
			super(problem);
		}
	}

	/**
	 * Checks that the scaffold region consists only of the most ambiguous symbol (N).
	 */
	private boolean isScaffoldWithGapSymbols(BasicSequence bs, Feature f) {
		// Compares every symbol index in the feature's region with the alphabet's most ambiguous
		// index; an empty symbol array counts as all N.
		byte[] symbols = bs.getSymbols( f.getRegion() );
		byte nSymbol = bs.getAlphabet().getMostAmbiguousSymbolIndex();
		for (byte b : symbols) {
			if( b != nSymbol ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes one AGP gap line: object name, 1-based start and end, part number, type N and gap
	 * length, followed by scaffold, linkage yes and paired-ends evidence. With a null writer
	 * nothing is written.
	 */
	private void writeScaffold(BufferedWriter bw, String seqName, int partNumber, Feature f) throws IOException {
		if( bw != null ) {
			// min is a 0-based start and max an exclusive end, so the line shows min+1 to max and
			// a gap length of max-min. A region at 100-150 becomes 101, 150, 50.
			int min = f.getRegion().getFirstPos().getMin();
			int max = f.getRegion().getLastPos().getMax();
			bw.write(seqName);
			bw.write('\t');
			bw.write(Integer.toString(min+1));
			bw.write('\t');
			bw.write(Integer.toString(max));
			bw.write('\t');
			bw.write(Integer.toString(partNumber));
			bw.write('\t');
			bw.write('N');
			bw.write('\t');
			bw.write(Integer.toString(max - min));
			bw.write('\t');
			bw.write("scaffold");
			bw.write('\t');
			bw.write("yes");
			bw.write('\t');
			bw.write("paired-ends");				
			bw.write('\n');
		}
	}

	private void writeContigWithNoScaffolds(
			BufferedWriter agpWriter, BufferedWriter contigWriter,
			BasicSequence bs, String seqName) throws IOException {
		writeContig(agpWriter, contigWriter, bs, seqName, 1, 0, bs.getLength(), 0, bs.getLength(), 1);
	}

	/**
	 * The first contig runs from the sequence start to the first feature's start, so its contig
	 * coordinates are 1 to that start.
	 */
	private void writeContigBeforeScaffolds(BufferedWriter agpWriter, BufferedWriter contigWriter,
			BasicSequence bs, String seqName, Feature f, int partNumber, int contigNumber) throws IOException {
		int min = f.getRegion().getFirstPos().getMin();
		writeContig(agpWriter, contigWriter, bs, seqName, partNumber, 
				0, min, 0, min, contigNumber);
	}

	/**
	 * The contig spans from the previous feature's exclusive end to this feature's start, with
	 * length min-prevMax.
	 */
	private void writeContigBetweenScaffolds(BufferedWriter agpWriter, BufferedWriter contigWriter, BasicSequence bs,
			String seqName, Feature prevFeature, Feature f, int partNumber, int contigNumber) throws IOException {
		int prevMax = prevFeature.getRegion().getLastPos().getMax();
		int min = f.getRegion().getFirstPos().getMin();
		writeContig(agpWriter, contigWriter, bs, seqName, partNumber, 
				prevMax, min, 0, min-prevMax, contigNumber);
	}

	/**
	 * The last contig runs from the final feature's end to the sequence length.
	 */
	private void writeContigAfterScaffolds(BufferedWriter agpWriter, BufferedWriter contigWriter, BasicSequence bs,
			String seqName, Feature prevFeature, int partNumber, int contigNumber) throws IOException {
		int max = prevFeature.getRegion().getLastPos().getMax();
		writeContig(agpWriter, contigWriter, bs, seqName, partNumber, 
				max, bs.getLength(), 0, bs.getLength() - max, contigNumber);
	}

	/**
	 * The seqSubstring bounds are a 0-based start and an exclusive end within the sequence, and
	 * the contigSubstring bounds are the same within the contig. Callers always pass a contig
	 * start of 0, so the contig coordinates run from 1 to the contig's length.
	 */
	private void writeContig(BufferedWriter agpWriter, BufferedWriter contigWriter, 
			BasicSequence bs, String seqName,
			int partNumber,
			int seqSubstringStart, int seqSubstringEnd,
			int contigSubstringStart, int contigSubstringEnd, int contigNumber) throws IOException {
		// The same ID names the component in the AGP line and in the FASTA record, which links the
		// two files.
		String componentID = seqName + "_" + contigNumber;

		if( agpWriter != null ) {
			agpWriter.write(seqName);
			agpWriter.write('\t');
			agpWriter.write(Integer.toString(seqSubstringStart+1));
			agpWriter.write('\t');
			agpWriter.write(Integer.toString(seqSubstringEnd));
			agpWriter.write('\t');
			agpWriter.write(Integer.toString(partNumber));
			agpWriter.write('\t');
			agpWriter.write('W');
			agpWriter.write('\t');
			agpWriter.write(componentID);
			agpWriter.write('\t');
			agpWriter.write(Integer.toString(contigSubstringStart+1));
			agpWriter.write('\t');
			agpWriter.write(Integer.toString(contigSubstringEnd));
			agpWriter.write('\t');
			agpWriter.write('+');
			agpWriter.write('\n');
		}
		
		// Every pass runs this check, so in single-stream mode the FASTA pass checks the contigs a
		// second time.
		SymbolSource contigSymbols = SequenceTools.getSubSequence(bs, seqSubstringStart, seqSubstringEnd);
		{
			// Reject contigs with a run of more than CONTIG_MAX_NS N symbols
			byte nSymbolIndex = bs.getAlphabet().getMostAmbiguousSymbolIndex();
			BulkByteIterator sequenceSymbols = contigSymbols.getSymbolIterator();
			// The counter persists across buffer fills, so a run split between two 60-byte chunks
			// still counts as one run; any non-N symbol resets it.
			int counter = 0;
			byte[] buffer = new byte[60];
			int len;
			while( (len = sequenceSymbols.fill(buffer)) > 0 ) {
				for (int i = 0; i < len; i++) {
					if( buffer[i] == nSymbolIndex ) {
						counter++;
						if( counter > CONTIG_MAX_NS ) {
							throw new IllegalContigException("The contig "+bs.getName()+" contains more than "+CONTIG_MAX_NS+"N's");
						}
					}
					else {
						counter = 0;
					}
				}
			}
		}
		// The FASTA record is written only after the contig passed the N check, while its AGP line
		// was already written above.
		if( contigWriter != null ) {
			FastaWriter.writeFasta(contigSymbols, componentID, contigWriter);
		}
	}

	/**
	 * Collects messages from every export run on this instance; getWarnings returns this list
	 * itself rather than a copy.
	 */
	private List<String> errors = CreateList.of();
	@Override
	public List<String> getWarnings() {
		return errors;
	}
	
	/**
	 * True because one export produces both an AGP file and a FASTA file.
	 */
	@Override
	public boolean generatesMultipleOutputs() {
		return true;
	}

}
