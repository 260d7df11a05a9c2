/*
 * Extends Primer with statistics for a primer designed on an alignment: the alignment's id,
 * template sequence indices, minimum and average melting temperature and GC content, average
 * annealing and structure scores, and a mismatch count, all numbers starting at -1. The alignment
 * is kept only by id and is looked up in the persistence model on each getTemplateAlignment call.
 * Three transient lists hold computation data and are not persisted. writeReplace fills an
 * AlignmentPrimerValue through Primer's field copy and then adds this class's persisted fields;
 * restoreState reads them back and then delegates to Primer.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.AlignmentPrimerValue;

import java.io.ObjectStreamException;
import java.util.List;

import org.slf4j.Logger;

public class AlignmentPrimer extends Primer implements Replaceable {

	// ============================================================================ STATIC FIELDS
	// ==============================//
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "AlignmentPrimer");

	// ============================================================================ FIELDS
	// ==============================//

	// persistence
	private String alignmentTemplateId = null;

	/**
	 * Held by reference: the setter stores the caller's array and writeReplace passes the same
	 * array on, so later edits to it show through.
	 */
	private int[] templateSequences = null;

	private double minMeltTemp = -1;

	private double avgMeltTemp = -1;

	private int avgSelfAnneal = -1;

	private int avgSelfEndAnneal = -1;

	private int avgSecondaryStructureScore = -1;

	private int numMismatches = -1;

	private double minGcContent = -1;

	private double avgGcContent = -1;

	// computation
	private transient List<byte[]> containedPrimers = null;

	/**
	 * These lists, like containedPrimers, are transient and are not copied by writeReplace; the
	 * getters return the live lists, which stay null until their setters are called.
	 */
	private transient List<Double> meltingTemperatures = null;

	private transient List<Double> gcContents = null;

	// ============================================================================ METHODS
	// ==============================//

	public int[] getTemplateSequences() {
		return templateSequences;
	}

	/**
	 * @param templateSequences
	 *            The templateSequences to set.
	 */
	public void setTemplateSequences(final int[] templateSequences) {
		this.templateSequences = templateSequences;
	}

	public void setTemplateAlignment(final Alignment alignment) {
		// Keeps only the id, not the alignment; passing null throws NullPointerException before
		// any state changes.
		alignmentTemplateId = alignment.getId();
	}

	public Alignment getTemplateAlignment() {

		Alignment alignment = null;
		try {
			// Looks the alignment up by the stored id on every call. A missing entry gives null,
			// and a PersistenceException is logged and also gives null; a stored object of another
			// type throws ClassCastException at the cast.
			final PersistenceStructure fetched = PersistenceModelManager.getInstance().fetch(alignmentTemplateId);
			if (fetched == null) {
				alignment = null;
			} else {
				alignment = (Alignment) fetched.getObject();
			}
		} catch (final PersistenceException e) {
			LOGGER.error("", e);
			alignment = null;
		}

		return alignment;

	}

	public double getMinMeltTemp() {
		return minMeltTemp;
	}

	public void setMinMeltTemp(final double minMeltTemp) {
		this.minMeltTemp = minMeltTemp;
	}

	public double getAvgMeltTemp() {
		return avgMeltTemp;
	}

	public void setAvgMeltTemp(final double avgMeltTemp) {
		this.avgMeltTemp = avgMeltTemp;
	}

	public int getAvgSelfEndAnneal() {
		return avgSelfEndAnneal;
	}

	public void setAvgSelfEndAnneal(final int avgEndSelfAnneal) {
		avgSelfEndAnneal = avgEndSelfAnneal;
	}

	public double getAvgGcContent() {
		return avgGcContent;
	}

	public void setAvgGcContent(final double avgGcContent) {
		this.avgGcContent = avgGcContent;
	}

	public int getAvgSelfAnneal() {
		return avgSelfAnneal;
	}

	public void setAvgSelfAnneal(final int avgSelfAnneal) {
		this.avgSelfAnneal = avgSelfAnneal;
	}

	public int getAvgSecondaryStructureScore() {
		return avgSecondaryStructureScore;
	}

	public void setAvgSecondaryStructureScore(final int avgSecondaryStructureScore) {
		this.avgSecondaryStructureScore = avgSecondaryStructureScore;
	}

	public double getMinGcContent() {
		return minGcContent;
	}

	public void setMinGcContent(final double minGcContent) {
		this.minGcContent = minGcContent;
	}

	public int getNumMismatches() {
		return numMismatches;
	}

	public void setNumMismatches(final int numMismatches) {
		this.numMismatches = numMismatches;
	}

	public List<byte[]> getContainedPrimers() {
		return containedPrimers;
	}

	public void setContainedPrimers(final List<byte[]> containedPrimers) {
		this.containedPrimers = containedPrimers;
	}

	public List<Double> getGcContents() {
		return gcContents;
	}

	public void setGcContents(final List<Double> gcContents) {
		this.gcContents = gcContents;
	}

	public List<Double> getMeltingTemperatures() {
		return meltingTemperatures;
	}

	public void setMeltingTemperatures(final List<Double> meltingTemperatures) {
		this.meltingTemperatures = meltingTemperatures;
	}

	// REPLACEABLE

	@Override
	public Object writeReplace() throws ObjectStreamException {
		final AlignmentPrimerValue val = new AlignmentPrimerValue();

		// The superclass writes its own fields into the same value object first, so one
		// AlignmentPrimerValue carries both levels.
		super.writeReplace(val);

		// Only five of this class's fields are copied; the GC content, annealing and structure
		// averages are not, so on a new instance they read -1 after restoreState.
		val.alignmentTemplateId = alignmentTemplateId;
		val.templateSequences = templateSequences;
		val.minMeltTemp = minMeltTemp;
		val.avgMeltTemp = avgMeltTemp;
		val.numMismatches = numMismatches;

		return val;
	}

	@Override
	public void restoreState(final Object val) {
		final AlignmentPrimerValue persVal = (AlignmentPrimerValue) val;

		alignmentTemplateId = persVal.alignmentTemplateId;
		templateSequences = persVal.templateSequences;
		minMeltTemp = persVal.minMeltTemp;
		avgMeltTemp = persVal.avgMeltTemp;
		numMismatches = persVal.numMismatches;

		// The superclass restores its part last, the reverse of the order used in writeReplace;
		// the two levels set separate fields, so the order does not change the result.
		super.restoreState(persVal);
	}

}
