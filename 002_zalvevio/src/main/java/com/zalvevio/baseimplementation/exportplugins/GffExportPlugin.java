/*
 * Writes sequences as GFF text through GffTools, including the sequences held inside sequence
 * lists. canExport checks the classes before an export starts. doExport expands the given objects
 * with DeepObjectList, prints every Sequence it finds, and records whether any of them had
 * features. The warnings list is instance state that each doExport resets, so getWarnings reports
 * only the latest export, and it returns a copy.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ExportAlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ExportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.GffTools;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Exports a <code>Sequence</code> in GFF format.
 *
 */
public class GffExportPlugin extends ExportPlugin implements WarningAble {
	private static final ClcFileFilter gffFileFilter = new ClcFileFilter(new String[] {"gff"}, "GFF (.gff)");

	private final List<String> warnings = new ArrayList<>();

	@Override
	public boolean canExport(Class<?>[] objects) {
		// A null or empty class array is refused. Otherwise every class must be a Sequence or
		// SequenceList type, so a single other class refuses the whole set.
		if (objects==null || objects.length < 1)
			return false;

		for (Class c : objects) {
			if (!Sequence.class.isAssignableFrom(c) && !SequenceList.class.isAssignableFrom(c))
				return false;
		}

		return true;
	}
	
	@Override
	public ChannelDescription<SequenceSource> canExport() {
		return new ChannelDescription<>("Sequences", "Sequences", SequenceSource.class, "input-elements");
	}

	@Override
	public ExportAlgoParameters getParameters(AlgoParameters parent) {
		return new ExportAlgoParameters(parent, true);
	}
	
	@Override
	public ClcFileFilter createFileFilter() {
		return gffFileFilter;
	}

	@Override
	public boolean doExport(ClcObject[] objects, BufferedOutputStream outstream, Map<String, Object> arg2, Activity activity) throws IOException, PersistenceException, InterruptedException {
		// The warning is added up front and removed only after a sequence with at least one
		// feature has been seen. An export whose sequences are all featureless still writes them
		// but keeps the warning.
		warnings.clear();
		warnings.add("There are no annotations to export");
		if (objects != null) {
			DeepObjectList list = new DeepObjectList(false);

			for (ClcObject o : objects)
				list.addObject(o);

			boolean gotFeatures = false;
			int i = 0;
			for (Iterator it = list.iterator(); it.hasNext();) {
				activity.setProgress(i, objects.length);
				// Called once per expanded object, so the activity can halt the export between
				// objects.
				activity.checkStop();
				Object object = it.next();
				if (object instanceof Sequence) {
					Sequence sequence = (Sequence) object;
					// Once one sequence has features, the flag stays true and getFeatureCount is
					// not called again.
					if (!gotFeatures)
						gotFeatures = sequence.getFeatureCount() != 0;

					GffTools.printGff(sequence, "CLC", outstream);
				}
			}

			// The caller's stream is closed here, so nothing can be written to it after doExport
			// returns.
			outstream.close();
			if (gotFeatures)
				warnings.clear();
			return true;
		}
		// A null array writes nothing, leaves the warning in place and reports false.
		return false;
	}


	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getName() {
		return "GFF";
	}

	@Override
	public String getDescription() {
		return "Export sequence annotations in General Feature Format";
	}

	@Override
	public String getClassKey() {
		return "gff";
	}

	/**
	 * Returns a read-only snapshot, so a later export that clears or refills the list does not
	 * change a list already handed out.
	 */
	@Override
	public List<String> getWarnings() {
		return Collections.unmodifiableList(new ArrayList<>(warnings));
	}
}
