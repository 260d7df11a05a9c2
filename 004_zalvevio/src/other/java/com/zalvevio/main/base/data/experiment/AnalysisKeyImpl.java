/*
 * Identifies one custom analysis on an experiment by an analysis enum value, an ordered list of
 * experimental elements and extra parameters. Only the enum, the elements' local ids and the
 * parameters are persisted; the experiment, the live elements and the combined format array are
 * transient. A key that is restored or built by createObject must get its experiment through
 * setExperiment, which resolves the ids against the experiment's factors, groups and samples.
 * getName and getDescription fill the enum's message templates with the elements first and the
 * parameters after, so both throw until an experiment is attached.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.MappedCollections;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.CustomAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.Experimental;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.AnalysisKeyImplValue;
import com.zalvevio.plugins.microarray.object.value.AnalysisKeyImplValue2;

import java.io.ObjectStreamException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AnalysisKeyImpl implements AnalysisKey, Replaceable {

	private transient Experiment experiment;
	private CustomAnalysisEnum analysisEnum;
	/**
	 * Persisted identity of the experimentals, kept in the same order as the experimentals list;
	 * equals and hashCode rely on it.
	 */
	private List<String> experimentalIds;
	private Object[] parameters;
	private transient List<Experimental> experimentals;
	/**
	 * Experimentals followed by parameters, so two experimentals and one parameter give a length-3
	 * array: {0} and {1} are elements and {2} is the parameter in the templates. It stays null
	 * until copyParameters runs.
	 */
	private transient Object[] allParameters;

	public AnalysisKeyImpl(Experiment experiment, CustomAnalysisEnum analysisEnum,
			List<? extends Experimental> experimentals,
			Object... parameters) {
		this.experiment = experiment;
		this.analysisEnum = analysisEnum;
		// Elements are compared to the experiment by identity, because setExperiment later
		// resolves their ids only inside this one experiment.
		for (Experimental e : experimentals) {
			if (e.getExperiment() != experiment)
				throw new IllegalArgumentException("Experimental "+e+" is not associated with Experiment "+experiment);
		}
		this.experimentals = new ArrayList<Experimental>(experimentals);
		this.experimentalIds = new ArrayList<String>(this.experimentals.size());
		for (Experimental e : this.experimentals)
			experimentalIds.add(e.getLocalId());
		
		// Cloning the varargs array means later changes to the caller's array cannot alter this
		// key's equality or hash.
		this.parameters = parameters.clone();
		copyParameters();
	}

	/**
	 * Leaves experiment, experimentals and allParameters null so that setExperiment can still be
	 * called exactly once.
	 */
	private AnalysisKeyImpl(CustomAnalysisEnum analysisEnum, List<String> experimentalIds, Object... parameters) {
		this.analysisEnum = analysisEnum;
		this.experimentalIds = new ArrayList<String>(experimentalIds);
		this.parameters = parameters.clone();
	}
	
	/**
	 * Builds a key for another experiment: the stored ids are mapped through remap, then the new
	 * experiment is attached, which resolves them.
	 */
	AnalysisKey createObject(Experiment experiment, Map<String,String> remap) {
		AnalysisKey result = new AnalysisKeyImpl(analysisEnum, MappedCollections.map(experimentalIds, remap), parameters);
		result.setExperiment(experiment);
		return result;
	}
	
	@Override
	public Experiment getExperiment() {
		return experiment;
	}

	@Override
	public CustomAnalysisEnum getAnalysisEnum() {
		return analysisEnum;
	}

	/**
	 * Set the Experiment for this AnalysisKey.
	 */
	@Override
	public void setExperiment(Experiment experiment) {
		// A key can be attached only once; keys built by the public constructor already have an
		// experiment.
		if (this.experiment != null)
			throw new IllegalStateException("Experiment already set");
		this.experiment = experiment;
		Map<String,Experimental> child = new HashMap<String, Experimental>();
		fillChildMap(experiment, child);
		experimentals = new ArrayList<Experimental>(experimentalIds.size());
		for (String id : experimentalIds) {
			// An id that is not in the experiment's tree yields a null entry, which then flows
			// into allParameters.
			Experimental e = child.get(id);
			experimentals.add(e);
		}
		copyParameters();
	}
	
	private void copyParameters() {
		allParameters = new Object[experimentals.size()+parameters.length];
		// The array is longer than the list, so toArray fills the leading slots and writes null
		// just after them; arraycopy then overwrites that slot when there are parameters.
		experimentals.toArray(allParameters);
		System.arraycopy(parameters, 0, allParameters, experimentals.size(), parameters.length);
	}
	
	/**
	 * Flattens the factor, group and sample tree into one id map; an id that occurs twice keeps
	 * the element put last.
	 */
	private void fillChildMap(Experiment experiment, Map<String,Experimental> child) {
		for (ExperimentalFactor factor : experiment.getFactors()) {
			child.put(factor.getLocalId(), factor);
			for (ExperimentalGroup group : factor.getGroups()) {
				child.put(group.getLocalId(), group);
				for (ExperimentalSample sample : group.getSamples()) {
					child.put(sample.getLocalId(), sample);
				}
			}
		}
	}

	@Override
	public String getName() {
		if (allParameters == null)
			throw new IllegalStateException("Experiment not set");
		// MessageFormat replaces {n} in the enum's name with allParameters[n].
		return MessageFormat.format(analysisEnum.getName(), allParameters);
	}

	public String getDescription() {
		if (allParameters == null)
			throw new IllegalStateException("Experiment not set");
		return MessageFormat.format(analysisEnum.getDescription(), allParameters);
	}

	public Class<Void> getType() {
		return Void.class;
	}
	
	@Override
	public String toString() {
		// Falls back to the raw enum, ids and parameters instead of throwing while no experiment
		// is attached.
		if (allParameters == null)
			return "AnalysisKey["+analysisEnum+", "+experimentalIds+", "+Arrays.toString(parameters)+"]";
		return MessageFormat.format(analysisEnum.getName(), allParameters);
	}

	@Override
	public boolean equals(Object otherObj) {
		if (otherObj == this) return true;
		if (!(otherObj instanceof AnalysisKeyImpl)) return false;
		AnalysisKeyImpl other = (AnalysisKeyImpl)otherObj;
		// The experiment is not compared, so keys with the same enum, ids and parameters are equal
		// across experiments.
		return analysisEnum == other.analysisEnum &&
				experimentalIds.equals(other.experimentalIds) &&
				Arrays.equals(parameters, other.parameters);
	}

	@Override
	public int hashCode() {
		int result = 19;
		result = 31*result+analysisEnum.hashCode();
		result = 31*result+experimentalIds.hashCode();
		result = 31*result+Arrays.hashCode(parameters);
		return result;
	}

	// Serialization
	AnalysisKeyImpl() {
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		String analysisString;
		if (value instanceof AnalysisKeyImplValue) {
			AnalysisKeyImplValue v = (AnalysisKeyImplValue)value;
			analysisString = v.analysisEnum;
			analysisEnum = CustomAnalysisEnum.fromString(analysisString);
			experimentalIds = v.experimentals;
			parameters = v.parameters;
			// This is needed for backwards compatibility
			if (parameters != null && 
				parameters.length == 1 &&
				parameters[0] instanceof List &&
				((List<?>)parameters[0]).isEmpty()) {
				// A single empty list collapses to no parameters, so the key equals and hashes
				// like one created without parameters.
				parameters = new Object[0];
			}
		} else {
			// Any value other than the older format is cast to the newer one; a value of any other
			// type throws ClassCastException.
			AnalysisKeyImplValue2 v2 = (AnalysisKeyImplValue2)value;
			analysisString = v2.analysisEnum;
			analysisEnum = CustomAnalysisEnum.fromString(analysisString);
			experimentalIds = v2.experimentals;
			parameters = v2.parameters;
		}
		// An enum string that fromString cannot map leaves analysisEnum null, and the key is
		// rejected here.
		if (analysisEnum == null)
			throw new IllegalStateException("Could not restore AnalysisKey. The value '"+
		analysisString+"' is unknown. This could be caused by a missing plugin.");
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Always writes the newer format, with the enum as its string, so the older format is only
		// ever read.
		AnalysisKeyImplValue2 result = new AnalysisKeyImplValue2();
		result.analysisEnum = analysisEnum.toString();
		result.experimentals = experimentalIds;
		result.parameters = parameters;
		return result;
	}

}
