/*
 * Imports one sequencing trace file as a DNA sequence that carries its trace data and, when they
 * fit, its quality scores. The trace data factory loads a pair of trace data and quality scores
 * from the stream and the absolute file path. The sequence is built from the trace's base calls.
 * The description then gets a summary: the length, the count of ambiguous residues and, when
 * confidence values exist, the counts of bases in the quality bands set by CONFIDENCE_THRESHOLDS
 * and QUALITY_LABELS. Those two arrays' lengths must differ by one.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceData;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

/**
 * Trace plugin
 */
public class TraceImportPlugin extends ImportPlugin {

	/** Thresholds used to categorize the quality of the bases, listed in ascending order */
	private static final int CONFIDENCE_THRESHOLDS[] = { 20, 40 };
	/** Strings used to describe the level corresponding to the threshold with the same index */
	private static final String[] QUALITY_LABELS = { "low", "medium", "high" };

	public ClcFileFilter createFileFilter() {
		return new TraceFileFilter();
	}

	@Override
	public ClcObject[] doImport(BufferedInputStream practicalStream, String practicalFileName, Map<String, ? extends Object> metaData, Activity activity) throws IOException, ParseException, PersistenceException {
		// The absolute path comes from the "file" metadata entry, not from practicalFileName,
		// which only names the sequence.
		File file = (File) metaData.get("file");
		if (file == null) {
			throw new PersistenceException("File name must be supplied for project import");
		}
		String realFileName = file.getAbsolutePath();
		// A null pair means the stream was not recognised as a trace and ends the import with an
		// IllegalArgumentException.
		Pair pair = FactoryManager.getInstance().getTraceDataFactory().loadFile(practicalStream, realFileName);
		if (pair == null) {
			throw new IllegalArgumentException("No data was import. File not a trace file. ");
		}
		TraceData traceData = (TraceData) pair.left();
		QualityScores qualityScores = (QualityScores) pair.right();
		String traceSequence = traceData.getSequence();
		// Gaps and ':' are replaced by 'N'
		traceSequence = traceSequence.replaceAll("-|:", "N");
		// Create the sequence object
		Sequence sequence = FactoryManager.getInstance().getSequenceFactory().createSequence(practicalFileName, traceSequence, AlphabetTools.DNATYPE);
		try {
			sequence.setDescription("Trace of " + realFileName);
			sequence.setLatinName("");
			sequence.setCommonName("");
			sequence.setTaxonomy("");
			TraceDataTools.addTraceData(sequence, traceData);
			// Trace data is always attached, but quality scores only when isValidFor accepts them
			// for this sequence.
			if (qualityScores.isValidFor(sequence)) {
				TraceDataTools.addQualityScores(sequence, qualityScores);
			}
		} catch (IOException e) {
			throw e;
		}
		HistoryEntry historyEntry = new HistoryEntry("Imported trace file", getApplicationContext());
		sequence.addHistory(historyEntry);
		StringBuffer description = new StringBuffer();
		description.append("; length: " + sequence.getLength());
		int amb = 0;
		Alphabet alphabet = sequence.getAlphabet();
		ByteIterator it = sequence.getResidueIterator();
		while (it.hasNext()) {
			// Residue codes at or above the alphabet size are counted as ambiguous.
			if (it.next() >= alphabet.size()) {
				amb++;
			}
		}
		if (amb > 0) {
			description.append("; ambiguous " + amb);
		}
		if (qualityScores.getConfidence() != null) {
			int[] categoriesCount = new int[QUALITY_LABELS.length];
			int nrOfBases = traceData.getNrOfBases();
			// Loops over the trace's base count, not the sequence length, reading one confidence
			// byte per base.
			for (int i = 0; i < nrOfBases; i++) {
				byte confidenceValue = qualityScores.getConfidence(i);
				// Find the highest threshold that the confidence value reaches
				int category = 0;
				// Scanning thresholds from the top picks the highest one reached: a confidence of
				// 35 fails 40, passes 20 and gives category 1, medium; 19 gives low, and 40 or
				// more gives high.
				for (int j = CONFIDENCE_THRESHOLDS.length - 1; j >= 0; j--) {
					if (confidenceValue >= CONFIDENCE_THRESHOLDS[j]) {
						category = j + 1;
						break;
					}
				}
				categoriesCount[category]++;
			}
			// Create the quality summary in the case we have also confidence score
			for (int i = 0; i < QUALITY_LABELS.length; i++) {
				description.append("; " + QUALITY_LABELS[i] + " quality " + categoriesCount[i]);
			}
		}
		// The summary is appended to the earlier description, giving for example Trace of <path>;
		// length: 500; ambiguous 2; low quality 30; medium quality 70; high quality 400.
		sequence.setDescription(sequence.getDescription() + description.toString());
		return new ClcObject[] { sequence };
	}

	@Override
	public String getClassKey() {
		return "trace";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getName() {
		return "Trace Importer";
	}

	@Override
	public boolean isHidden() {
		// The importer is hidden whenever ProgramInfo.isDrugDiscoveryProduct reports true.
		return ProgramInfo.isDrugDiscoveryProduct();
	}
}
