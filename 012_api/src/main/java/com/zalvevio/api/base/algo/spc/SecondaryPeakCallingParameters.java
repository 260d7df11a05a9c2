/*
 * Declares the user-settable parameters for secondary peak calling as typed keys bound to the
 * AlgoParameters store passed to the constructor, and exposes them through the
 * AlgoParametersInterpreter overrides. Each key is built with the fluent Keys builder, which gives
 * it a string key, a default, a label, a description and a display group, and all but one also get
 * an option key. All four keys are gathered in one KeyContainer. Defaulting, key listing and
 * history recording all delegate to that container, so a key declared here but left out of it is
 * skipped by those operations.
 */
package com.zalvevio.api.base.algo.spc;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class SecondaryPeakCallingParameters extends AlgoParametersInterpreter {

	/**
	 * The calling-related keys go in callingGroup, a child of this top-level group, while
	 * addFeatures is placed in the shared OUTPUT_OPTIONS group instead.
	 */
	private final ParameterGroup topGroup = ParameterGroup.topLevel("secondaryParameters", "parameters");
	private final ParameterGroup callingGroup = ParameterGroup.childOf(topGroup, "Calling parameters");
	
	/**
	 * Bounded by minMax to 0.0 through 1.0 with a default of 0.2, which by its description means a
	 * secondary peak one fifth the height of the primary peak.
	 */
	public final DoubleKey fraction = Keys.newDoubleKey(this, "fraction").withOptionKey("fraction-remove-this").minMax(0.0, true, 1.0, true).defaultsTo(0.2).labelled("Fraction of max peak height for calling").describedAs("The minimum fraction of the secondary peak height relative to the primary peak height.").inGroup(callingGroup).done();
	/**
	 * Bounded to 0.0 through 100.0 with a default of 1.0; by its description, lower values detect
	 * more peaks and higher values fewer.
	 */
	public final DoubleKey peakSlopeStringency = Keys.newDoubleKey(this, "peak-slope-stringency").minMax(0.0, true, 100.0, true).defaultsTo(1.0).labelled("Peak slope stringency").describedAs("Lower this value to detect more peaks, or raise it to detect fewer peaks.").inGroup(callingGroup).done();
	
	public final BooleanKey addFeatures = Keys.newBooleanKey(this, "addFeatures").withOptionKey("add-annotations").defaultsTo(true).labelled("Add annotations").describedAs("Add an explanatory annotation for each site that has a secondary peak.").inGroup(ParameterGroup.OUTPUT_OPTIONS).done();
	
	public final EnumKey<PeakAmbiguousMode> ambiguousMode = Keys.newEnumKey(this, "ambiguousMode", PeakAmbiguousMode.class).withOptionKey("ambiguous-mode").defaultsTo(PeakAmbiguousMode.IUPAC).labelled("Ambiguous mode").describedAs("Use N for any ambiguous sites or use e.g. R for A or G and Y for C and T").inGroup(callingGroup).done();
	

	/**
	 * setToDefault, getKeys, getKeyObjects and enrichHistoryEntryWithRelevantParameters all work
	 * only on the keys listed here.
	 */
	private final KeyContainer keys = new KeyContainer(fraction, peakSlopeStringency, addFeatures, ambiguousMode);
	
	public SecondaryPeakCallingParameters(AlgoParameters parameters) {
		super(parameters);
	}

	@Override
	public void setToDefault() {
		keys.setToDefault();

	}

	@Override
	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}

	@Override
	public String getClassKey() {
		// The fully qualified class name is used as the key, so moving or renaming this class
		// changes the value returned.
		return SecondaryPeakCallingParameters.class.getName();
	}
	
	/**
	 * Each constant carries display text and a description, and getName returns that text rather
	 * than the constant identifier: IUPAC.getName() gives "Use IUPAC code for ambiguous
	 * nucleotides", while name() still gives "IUPAC".
	 */
	public enum PeakAmbiguousMode implements Named, Described {
		IUPAC("Use IUPAC code for ambiguous nucleotides", "Use e.g. R for A or G and Y for C and T"),
		N("Use N for ambiguous nucleotides", "Use N for any ambiguous sites");
		
		private final String name;
		private final String desc;
		
		private PeakAmbiguousMode(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}

		@Override
		public String getDescription() {
			return this.desc;
		}

		@Override
		public String getName() {
			return this.name;
		}
		
	}
	
	/**
	 * Has each key from getKeyObjects write its own part of the history entry, with one call per
	 * key, so it covers exactly the keys held in the container.
	 */
	public void enrichHistoryEntryWithRelevantParameters(HistoryEntry entry) {
		for (Key<?> key : getKeyObjects()) {
			key.enrichHistoryEntry(entry);
		}
	}

}
